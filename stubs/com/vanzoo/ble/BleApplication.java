package com.vanzoo.ble;

import android.app.Application;
import android.util.Log;

import com.vanzoo.ble.helper.BleConnectHelper;

/**
 * Stand-in for the watch SDK's entry point (a device SDK: not rebuilt). init gives a new helper
 * for the application; with debug on, every command the stand-in watch receives is logged.
 */
public class BleApplication {
    private static BleConnectHelper helper;
    private static boolean debug;

    public static void init(Application application) {
        helper = new BleConnectHelper(application);
    }

    public static void setDebugEnable(boolean enable) {
        debug = enable;
    }

    public static BleConnectHelper getBleConnectHelper() {
        return helper;
    }

    public static void log(String message) {
        if (debug) {
            Log.d("BleApplication", message);
        }
    }
}
