package b.b;

import fastble.exception.BleException;

/** Stand-in for the BLE library's (obfuscated) notify callback: failure, success, data received. */
public abstract class d {
    public abstract void a(BleException exception);

    public abstract void c();

    public abstract void a(byte[] data);
}
