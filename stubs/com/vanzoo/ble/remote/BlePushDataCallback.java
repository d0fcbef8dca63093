package com.vanzoo.ble.remote;

/** Stand-in for the watch SDK's file push callback: start, progress in percent, complete or error. */
public interface BlePushDataCallback {
    void onPushDataStart();

    void onPushDataProgress(int progress);

    void onPushDataComplete();

    void onPushDataError(String message);
}
