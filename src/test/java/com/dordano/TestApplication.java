/*
 * Application class for tests; it resets static state and sets the API base before the app's own
 * start-up runs.
 */
package com.dordano;

import apiserver.ApiServer;

/**
 * The app as the tests start it: its API server setting points at the API server stand-in on
 * this machine before MyApplication.onCreate starts the first asset precache. Each test starts
 * it in a new process, as far as the app's static state goes.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        // Runs first, so the preference write and super.onCreate both see the reset state.
        AppTest.newProcess();
        getSharedPreferences("Dordano", MODE_PRIVATE).edit()
                .putString("api_base", ApiServer.get().base).commit();
        super.onCreate();
    }
}
