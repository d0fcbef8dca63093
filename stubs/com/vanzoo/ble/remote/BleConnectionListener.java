package com.vanzoo.ble.remote;

/** Stand-in for the watch SDK's connection listener: what BleConnectHelper reports about the link. */
public interface BleConnectionListener {
    void onConnectionSuccess();

    void onConnectionFail();

    void disConnection();

    void discoveredServices();
}
