package fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import fastble.callback.BleGattCallback;
import fastble.callback.BleNotifyCallback;
import fastble.callback.BleScanCallback;
import fastble.callback.BleWriteCallback;
import fastble.data.BleDevice;
import fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FastBle library's BleManager: the BLE link to the pulse pillow.
 * Bluetooth on/off and the devices a scan finds come from the host's BluetoothAdapter (its bonded
 * devices offering a service of the scan rule); callbacks answer on the main thread.
 * The pillow itself is a device and is not rebuilt: whoever plays it (the example, a test) hands
 * its notifications in with {@link #deliver(byte[])} and reads the frames written to it in
 * {@link #written}.
 */
public class BleManager {
    public static BleManager instance;

    /** Every frame written to the pillow, oldest first. */
    public final List<byte[]> written = new ArrayList<>();

    private Application context;
    private BleScanRuleConfig scanRule;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;
    private final Map<BleDevice, BluetoothGatt> gatts = new HashMap<>();
    private final Map<BleDevice, BleGattCallback> gattCallbacks = new HashMap<>();
    private BleNotifyCallback notifyCallback;

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    // Link settings the stand-in has no use for (no retries, no operation timeouts).
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        return adapter().isEnabled();
    }

    /** Apps may not switch the radio on themselves: the user is asked to. */
    public void enableBluetooth() {
        if (!isBlueEnable()) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Reports each device found at once; the scan lasts until cancelScan, which finishes it. */
    public void scan(BleScanCallback callback) {
        scanCallback = callback;
        List<BleDevice> results = scanResults = new ArrayList<>();
        post(() -> {
            callback.onScanStarted(true);
            for (BluetoothDevice device : adapter().getBondedDevices()) {
                if (offersService(device)) {
                    BleDevice found = new BleDevice(device, 0);
                    results.add(found);
                    callback.onScanning(found);
                }
            }
        });
    }

    private boolean offersService(BluetoothDevice device) {
        for (ParcelUuid offered : device.getUuids() == null ? new ParcelUuid[0] : device.getUuids()) {
            if (Arrays.asList(scanRule.serviceUuids).contains(offered.getUuid())) {
                return true;
            }
        }
        return false;
    }

    public void cancelScan() {
        BleScanCallback callback = scanCallback;
        List<BleDevice> results = scanResults;
        if (callback != null) {
            scanCallback = null;
            post(() -> callback.onScanFinished(results));
        }
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        post(() -> {
            callback.onStartConnect();
            BluetoothGatt gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            });
            gatts.put(device, gatt);
            gattCallbacks.put(device, callback);
            callback.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    public boolean isConnected(BleDevice device) {
        return gatts.containsKey(device);
    }

    public void disconnect(BleDevice device) {
        BluetoothGatt gatt = gatts.remove(device);
        BleGattCallback callback = gattCallbacks.remove(device);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            notifyCallback = null;
            post(() -> callback.onDisConnected(true, device, gatt, BluetoothGatt.GATT_SUCCESS));
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : new ArrayList<>(gatts.keySet())) {
            disconnect(device);
        }
    }

    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        written.add(data);
        post(() -> callback.onWriteSuccess(1, 1, data));
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        notifyCallback = callback;
        post(callback::onNotifySuccess);
    }

    /** Device side: the pillow sends these bytes (one BLE notification) to the registered listener. */
    public void deliver(byte[] data) {
        BleNotifyCallback callback = notifyCallback;
        post(() -> callback.onCharacteristicChanged(data));
    }
}
