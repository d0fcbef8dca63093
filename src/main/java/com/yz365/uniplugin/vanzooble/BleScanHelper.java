/*
 * Runs a time-limited Bluetooth LE scan with one manufacturer filter and hands each result to a
 * listener on the main thread. The constructor builds two handlers, the scan callbacks, the
 * settings and the filter list. startScanBle queues the start and a delayed stop on the ScanThread
 * handler, and stopScanBle halts the scanner and posts onFinish to the main thread. The mScanning
 * flag links the two, so a second start is ignored until a stop has run. onDestroy ends the
 * ScanThread looper, after which nothing posted to that handler runs.
 */
package com.yz365.uniplugin.vanzooble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装的蓝牙扫描工具类
 * 支持5.0/4.4版本的扫描
 */
public class BleScanHelper {
    private static final String TAG = "BleScanHelper";
    private final BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    /**
     * Set before any work is queued and cleared only by stopScanBle, so it also covers the gap
     * between a start request and the scanner actually running.
     */
    private boolean mScanning = false; // 标记是否正在扫描
    private ArrayList<ScanFilter> mScanFilterList; // 5.0扫描过滤
    private ScanCallback mScanCallback; // 5.0蓝牙扫描结果回调接口
    private BluetoothAdapter.LeScanCallback mLeScanCallback; // 老版蓝牙扫描结果回调接口
    private BluetoothLeScanner mBleScanner = null;
    private ScanSettings mScanSettings;

    private Handler mHandler; //子线程Handler
    private Handler mMainHandler; //主线程Handler

    /**
     * Read on the main thread each time a result or finish is delivered, so a listener set or
     * cleared later also applies to results already queued.
     */
    private BleScanHelper.onScanListener mListener = null;

    public interface onScanListener {
        /**
         * Called on the main thread for every matching advertisement, so one device can arrive
         * many times during a single scan.
         */
        void onNext(BleDevice bleDevice);

        /**
         * 当扫描完成调用（包括手动停止和限时扫描两种情况）
         */
        void onFinish();
    }

    public BleScanHelper(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Assigned before initScanSettings runs, because that method asks the adapter whether
        // batching is supported.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        initHandler(context);
        initBluetoothCallBack();
        initScanSettings();
        initScanFilter();
    }

    /**
     * 设置回调监听器
     * @param listener
     */
    public void setOnScanListener(BleScanHelper.onScanListener listener) {
        this.mListener = listener;
    }

    /**
     * 初始化主线程和子线程的Handler
     */
    private void initHandler(Context context) {
        // 创建 HandlerThread 实例
        HandlerThread handlerThread = new HandlerThread("ScanThread");

        // 启动线程
        handlerThread.start();

        // 通过获取 HandlerThread 的 looper 对象来创建Handler
        mHandler = new Handler(handlerThread.getLooper());
        mMainHandler = new Handler(context.getMainLooper());
    }

    //初始化回调接口
    private void initBluetoothCallBack() {
        // 蓝牙扫描结果回调接口(5.0及以上），
        // setScanSettings方法中每个result结果根据callbackType回调标识进行回调
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                //使用主线程的handler更新界面
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice bleDevice = null;
                        // A result without a scan record is dropped, so onNext only receives
                        // devices built with both the raw advertising bytes and the parsed record.
                        if (result != null && mListener != null) {
                            if (result.getScanRecord() != null) {
                                bleDevice = new BleDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes(), result.isConnectable(), result.getScanRecord());
                            }
                            if (null != bleDevice){
                                mListener.onNext(bleDevice);
                            }
                        }
                    }
                });

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Only logged; a failed start leaves mScanning true until the timed stop runs and
                // reports onFinish.
                if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    Log.e(TAG, "扫描太频繁");
                } else {
                    Log.e(TAG, errorCode + "");
                }

            }
        };
        // 蓝牙扫描结果回调接口(4.3+），之后被5.0新增回调接口取代，但使用还是比较广泛的
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                //使用主线程的handler更新界面
                mMainHandler.post(() -> {
                    if (null != device && null != scanRecord && (mListener != null)) {
                        BleDevice bleDevice = new BleDevice(device, rssi, scanRecord);
                        mListener.onNext(bleDevice);
                    }
                });
            }
        };
    }

    private void initScanFilter() {
        //初始化扫描过滤列表
        mScanFilterList = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // 根据厂商ID设置过滤  0x5848
        builder.setManufacturerData(22600, new byte[]{});
        // This one-entry list is passed to startScan, so the scanner only reports advertisements
        // that this filter on manufacturer ID 22600 lets through.
        mScanFilterList.add(builder.build());
    }

    //初始化扫描设置
    private void initScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        //设置扫描设备回调的模式
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        //设置广播包的匹配模式
        builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        // With a report delay of 0, results come one at a time through onScanResult rather than in
        // batches.
        if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
            builder.setReportDelay(0L);
        }
        //将设置好的设置类转成成员变量方便在startLEScan中设置
        mScanSettings = builder.build();

    }

    /**
     * 开始扫描可用蓝牙设备
     *
     * @param scanPeriod
     */
    public void startScanBle(int scanPeriod) {
        // With the adapter off this is a silent no-op: mScanning stays false and no onFinish is
        // ever posted.
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        if (mScanning) {
            return;
        }
        mScanning = true;
        //5.0以上的写法
        if (mBleScanner == null) {
            // Fetched once and reused; if the adapter returns null, the start below is skipped,
            // but the timed stop still fires and reports onFinish.
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        mHandler.post(() -> {
            //开始扫描
            if (mBleScanner != null) {
                mBleScanner.startScan(mScanFilterList, mScanSettings, mScanCallback);
            }
        });

        //scanPeriod时扫描结束
        mHandler.postDelayed( () -> stopScanBle(), scanPeriod);
    }

    /**
     * 4.3以上小于
     * 5.0写法
     */
    private void startLeScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Synchronized because it runs on the ScanThread when the timer fires, or on the caller's
     * thread when stopped by hand.
     */
    public synchronized void stopScanBle() {
        //判断当前状态，防止重复调用
        if (mScanning) {
            //停止扫描&清空所有消息
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;

            //停止5.0扫描
            if (mBleScanner != null) {
                mBleScanner.stopScan(mScanCallback);
            }
            // Posted behind any results already queued on the main thread, so onFinish arrives
            // after them.
            mMainHandler.post(() -> {
                if (mListener != null) mListener.onFinish();
            });
        }
    }

    //退出时需释放资源
    public void onDestroy() {
        //停止扫描
        stopScanBle();
        //移除全部消息
        mMainHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        //释放子线程资源
        mHandler.getLooper().quit();
    }
}
