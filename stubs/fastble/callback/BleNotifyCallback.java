package fastble.callback;

import fastble.exception.BleException;

/** Stand-in for the BLE library's notify callback: failure, success, data received. */
public abstract class BleNotifyCallback {
    public abstract void onNotifyFailure(BleException exception);

    public abstract void onNotifySuccess();

    public abstract void onCharacteristicChanged(byte[] data);
}
