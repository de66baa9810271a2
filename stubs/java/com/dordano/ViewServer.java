/*
 * Stand-in for the hierarchy viewer's debug server: it keeps the windows it is given and which
 * one has focus, and opens no socket.
 */
package com.dordano;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {

    private static ViewServer server;

    final List<Activity> windows = new ArrayList<Activity>();
    Activity focused;

    public static ViewServer get(Context context) {
        if (server == null) {
            server = new ViewServer();
        }
        return server;
    }

    public void addWindow(Activity activity) {
        windows.add(activity);
    }

    public void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focused == activity) {
            focused = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        focused = activity;
    }
}
