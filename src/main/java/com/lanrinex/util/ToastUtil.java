/*
 * Shows a short toast from any thread by posting its creation to the main looper; show returns
 * before the toast appears.
 */
package com.lanrinex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /**
     * 在主线程显示
     */
    public static void show(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
