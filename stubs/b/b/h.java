package b.b;

import fastble.exception.BleException;

/** Stand-in for the BLE library's (obfuscated) write callback: packet current of total written, or failure. */
public abstract class h {
    public abstract void a(int current, int total, byte[] justWrite);

    public abstract void a(BleException exception);
}
