package fastble.callback;

import fastble.data.BleDevice;

import java.util.List;

/** Stand-in for FastBle's scan callback (called on the main thread). */
public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
