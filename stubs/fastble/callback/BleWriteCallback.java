package fastble.callback;

import fastble.exception.BleException;

/** Stand-in for the BLE library's write callback: packet current of total written, or failure. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
