package com.taobao.weex;

import android.app.Application;

/** Stand-in for the host runtime's environment: the host sets its Application here. */
public class WXEnvironment {
    public static Application sApplication;
}
