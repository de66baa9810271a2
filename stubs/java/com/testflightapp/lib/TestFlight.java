/*
 * Stand-in for the TestFlight beta-testing SDK (a service, not rebuilt here).
 */
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight {

    public static void takeOff(Application application, String appToken) {
        Log.v("TestFlight", "takeOff " + application.getPackageName());
    }
}
