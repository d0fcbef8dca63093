/*
 * Bridges a pulse band's Bluetooth SDK into a uni-app JavaScript module. Each exposed method
 * returns a ResultVO at once, while later outcomes are pushed as global events ("pulse_scan",
 * "pulse_connect", "pulse_measure", "pulse_device_status") whose JSON payload carries a "type" key
 * naming the callback that produced it. The expected order is doInit, then scan, then connect with
 * a name seen in that scan, then startMeasure for each hand, and finally getBothHandsPulse with
 * the two measure ids; doDestroy tears the session down. bleDeviceList is the state shared by
 * scan, connect and disconnect, and the measurement and device-status listeners are installed only
 * once a connection succeeds. Apart from the device check at the top of disconnect, each public
 * method catches Throwable and reports it as USER_ERROR with the exception message, through the
 * callback in getBothHandsPulse.
 */
package com.yz365.uniplugin_pulse;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanrinex.bean.RS;
import com.lanrinex.blelib.BleController;
import com.lanrinex.blelib.IDeviceInterface;
import com.lanrinex.blelib.IMeasureListener;
import com.yz365.uniplugin_core.enums.ResultCode;
import com.yz365.uniplugin_core.model.vo.ResultVO;
import com.yz365.uniplugin_pulse.model.vo.BleDeviceVO;

import fastble.BleManager;
import fastble.callback.BleGattCallback;
import fastble.callback.BleScanCallback;
import fastble.data.BleDevice;
import fastble.exception.BleException;
import fastble.scan.BleScanRuleConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PulseModule extends UniModule {
    /**
     * Passed together with the host Application to BleController.init, once per module instance,
     * in sdkInit.
     */
    private static final String LANRINEX_APP_ID = "YOUR_APP_ID";
    private static final String LANRINEX_APP_SECRET = "YOUR_APP_SECRET";

    private String TAG = "PulseModule";
    /**
     * Devices from the latest scan. It is null until scan first runs, so connect reports
     * PULSE_NOT_EXIST before any scan. Each scan starts a fresh CopyOnWriteArrayList that
     * onScanning appends to, which lets findBleDevice iterate while devices are still being added;
     * onScanFinished then replaces it with the library's final list.
     */
    private List<BleDevice> bleDeviceList;

    @UniJSMethod(uiThread = false)
    public ResultVO doInit() {
        Log.e(TAG, "init--");
        try {
            // sdk 初始化
            sdkInit();
            //启动蓝牙
            BleManager.getInstance().enableBluetooth();
            //停止扫描（为了防止重复扫描）
            tryCancelScan();
            //断开所有蓝牙
            disconnect(false, null);
            //检查蓝牙状态
            if (!BleManager.getInstance().isBlueEnable()) {
                // Checked only after the enable request, SDK init, scan cancel and disconnect have
                // run, so a failure here still leaves those steps done; calling doInit again
                // repeats everything except BleController.init.
                return ResultVO.error(ResultCode.PULSE_NOT_ENABLE);
            }

            //设置最长的测量时间
            BleController.getInstance().setMaxTimeOut(200000);

            //设置枕带的重连次数、重连时间间隔、操作超时时间
            BleController.getInstance()
                .enableLog(true)
                .setReConnectCount(3, 5000)
                .setOperateTimeout(10000);
            // Builds the rule handed to BleController.initScanRule: a filter on this single
            // service UUID, no auto-connect, and a time-out of Integer.MAX_VALUE milliseconds
            // (about 24.8 days), so no timer ends the scan in practice.
            UUID[] serviceUuids = new UUID[]{
                UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")};
            //扫描参数设置
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)      //是否自动连接
                .setScanTimeOut(Integer.MAX_VALUE)                // 扫描一直
                .setServiceUuids(serviceUuids)  //需要搜索指定的服务
                .build();
            BleController.getInstance().initScanRule(scanRuleConfig);
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "init: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }

    /**
     * 枕带蓝牙搜索
     */
    @UniJSMethod(uiThread = false)
    public ResultVO scan() {
        Log.e(TAG, "scan--");
        try {
            // Fails before the device list is reset, so a rejected call leaves the previous scan's
            // devices available to connect.
            if (!BleManager.getInstance().isBlueEnable()) {
                return ResultVO.error(ResultCode.PULSE_NOT_ENABLE);
            }
            // Reset before the new scan starts, so connect cannot match a device that only an
            // earlier scan reported; the cancel that follows stops any scan still running, so only
            // one scan is active.
            bleDeviceList = new CopyOnWriteArrayList<>();
            //停止扫描
            tryCancelScan();
            //开始扫描
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    // scan() has already returned success by the time this fires, so JS must read
                    // "data" here to learn whether scanning actually began.
                    JSONObject rs = new JSONObject();
                    rs.put("type", "onScanStarted");
                    rs.put("data", success);
                    mUniSDKInstance.fireGlobalEventCallback("pulse_scan", rs);
                }

                @Override
                public void onLeScan(BleDevice bleDevice) {
                    // Nothing is recorded here; devices are collected only in onScanning.
                    super.onLeScan(bleDevice);
                }

                @Override
                public void onScanning(BleDevice result) {
                    //每搜索到一个设备 回调一次
                    bleDeviceList.add(result);
                    // The device is appended before the event goes out, so connect can match its
                    // name as soon as JS sees it.
                    BleDeviceVO deviceVo = BleDeviceVO.from(result);
                    JSONObject rs = new JSONObject();
                    rs.put("type", "onScanning");
                    rs.put("data", deviceVo);
                    mUniSDKInstance.fireGlobalEventCallback("pulse_scan", rs);
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    //列表
                    if (scanResultList == null) scanResultList = new LinkedList<>();
                    // The library's final list replaces the one built up during the scan; a null
                    // list becomes empty, which leaves connect nothing to match. volist mirrors it
                    // as BleDeviceVOs under "data".
                    bleDeviceList = scanResultList;
                    List<BleDeviceVO> volist = new LinkedList<>();
                    for (BleDevice device : bleDeviceList) {
                        volist.add(BleDeviceVO.from(device));
                    }
                    JSONObject rs = new JSONObject();
                    rs.put("type", "onScanFinished");
                    rs.put("data", volist);
                    mUniSDKInstance.fireGlobalEventCallback("pulse_scan", rs);
                }
            });

            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "scan: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public ResultVO cancelScan() {
        // Unlike tryCancelScan, a failure here reaches JS as USER_ERROR.
        Log.e(TAG, "cancelScan--");
        try {
            //停止扫描
            BleManager.getInstance().cancelScan();
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "cancelScan: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }

    /**
     * 枕带蓝牙连接
     *
     * @param deviceName 设备名称，需与扫描到的设备名称一致
     */
    @UniJSMethod(uiThread = false)
    public ResultVO connect(String deviceName) {
        Log.e(TAG, "connect--");
        try {
            //检查蓝牙状态
            if (!BleManager.getInstance().isBlueEnable()) {
                return ResultVO.error(ResultCode.PULSE_NOT_ENABLE);
            }
            // Matches only devices from the latest scan, and the first device whose name equals
            // deviceName wins, so two bands with the same name resolve to whichever was listed
            // first.
            BleDevice device = findBleDevice(deviceName);
            if (device == null) {
                return ResultVO.error(ResultCode.PULSE_NOT_EXIST);
            }
            // Success means only that the request was issued. The outcome arrives as pulse_connect
            // events: onStartConnect, then onConnectSuccess or onConnectFail, and onDisConnected
            // later.
            BleManager.getInstance().connect(device, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    //开始连接
                    //停止扫描（为了防止重复扫描）
                    tryCancelScan();
                    //step 1.连接回调开始
                    JSONObject rs = new JSONObject();
                    // Scanning is stopped as soon as the attempt starts, so the endless scan does
                    // not keep running alongside the connection.
                    rs.put("type", "onStartConnect");
                    mUniSDKInstance.fireGlobalEventCallback("pulse_connect", rs);
                }

                @Override
                public void onConnectFail(BleDevice data, BleException exception) {
                    //连接失败
                    JSONObject rs = new JSONObject();
                    rs.put("type", "onConnectFail");
                    rs.put("device", BleDeviceVO.from(data));
                    // The failed device is converted through BleDeviceVO.from, and the exception
                    // goes out only as its description text.
                    rs.put("exception", exception.getDescription());
                    mUniSDKInstance.fireGlobalEventCallback("pulse_connect", rs);
                }

                @Override
                public void onConnectSuccess(BleDevice data, BluetoothGatt gatt, int status) {
                    //连接成功
                    BleController.getInstance().setBleDevice(data);
                    //step 2.延时主动向设备请求状态
                    new Handler().postDelayed(() -> BleController.getInstance().getStatus(), 400);
                    //设置 测量回调
                    setIMeasureListener();
                    //设置 设备状态回调
                    setDeviceStatusListener();
                    //触发
                    JSONObject rs = new JSONObject();
                    // By the time this event fires, the controller already holds the device, a
                    // status request is queued on a Handler to run 400 ms later, and both
                    // listeners are installed, so pulse_measure and pulse_device_status events for
                    // this device reach JS from here on.
                    rs.put("type", "onConnectSuccess");
                    rs.put("device", BleDeviceVO.from(data));
                    rs.put("status", status);
                    mUniSDKInstance.fireGlobalEventCallback("pulse_connect", rs);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice data, BluetoothGatt gatt, int status) {
                    //收到断开
                    BleController.getInstance().recycle();
                    //触发
                    JSONObject rs = new JSONObject();
                    // BleController.recycle runs before the event for every disconnect, whatever
                    // isActiveDisConnected says.
                    rs.put("type", "onDisConnected");
                    rs.put("device", BleDeviceVO.from(data));
                    rs.put("isActiveDisConnected", isActiveDisConnected);
                    rs.put("status", status);
                    mUniSDKInstance.fireGlobalEventCallback("pulse_connect", rs);
                }
            });
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "connect: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }

    }


    /**
     * When doDirect is true, the controller disconnects and deviceName is ignored. Otherwise a
     * non-empty deviceName drops one device, and a null or empty deviceName
     * drops all. Does nothing and reports success when the controller holds no device.
     */
    @UniJSMethod(uiThread = false)
    public ResultVO disconnect(boolean doDirect, String deviceName) {
        Log.e(TAG, "disconnect--");
        if (!BleController.getInstance().isHasDevice()) {
            return ResultVO.success();
        }
        try {
            if (doDirect) {
                // The direct path goes through BleController and never looks up the scan list.
                BleController.getInstance().disconnect();
            } else {
                if (deviceName != null && deviceName.length() > 0) {
                    // The lookup uses the current scan list, so a device still connected from an
                    // earlier scan that a new scan no longer lists is reported as PULSE_NOT_EXIST
                    // and stays connected.
                    BleDevice device = findBleDevice(deviceName);
                    if (device == null) {
                        return ResultVO.error(ResultCode.PULSE_NOT_EXIST);
                    }
                    BleManager.getInstance().disconnect(device);
                } else {
                    BleManager.getInstance().disconnectAllDevice();
                }
            }
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "disconnect: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }

    /**
     * 开始枕带测量
     *
     * @param hand 0:左手测量 其他:右手测量
     */
    @UniJSMethod(uiThread = false)
    public ResultVO startMeasure(int hand) {
        Log.e(TAG, "startMeasure-- " + hand);
        try {
            //检查蓝牙状态
            if (!BleManager.getInstance().isBlueEnable()) {
                return ResultVO.error(ResultCode.PULSE_NOT_ENABLE);
            }
            if (!BleController.getInstance().isHasDevice()) {
                return ResultVO.error(ResultCode.PULSE_NOT_ENABLE);
            }
            // Only an exact match with BleController.HAND_LEFT selects the left hand; any other
            // value, for example 5 or -1, selects HAND_RIGHT.
            if (hand == BleController.HAND_LEFT) {
                //左手
                BleController.getInstance().setHand(BleController.HAND_LEFT);
            } else {
                //右手
                BleController.getInstance().setHand(BleController.HAND_RIGHT);
            }
            //step 1.开启测量
            BleController.getInstance().startMeasure(mUniSDKInstance.getContext());
            // Success means only that the request was accepted. Start, waveforms, progress, the
            // result with its measureId, cancellation, failure or time-out arrive as pulse_measure
            // events through the listener installed on connect.
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "startMeasure: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }

    }

    /**
     * 停止枕带测量
     */
    @UniJSMethod(uiThread = false)
    public ResultVO cancelMeasure() {
        Log.e(TAG, "cancelMeasure--");
        try {
            //step 1.停止测量
            BleController.getInstance().cancelMeasure();
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "cancelMeasure: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }
    

    /**
     * 获取双手脉诊数据
     *
     * @param leftMeasureId  左手测量ID
     * @param rightMeasureId 右手测量ID
     * @param callback       返回 url 与 result
     */
    @UniJSMethod(uiThread = false)
    public void getBothHandsPulse(String leftMeasureId, String rightMeasureId, UniJSCallback callback) {
        Log.e(TAG, "getBothHandsPulse-- leftId：" + leftMeasureId + " rightId：" + rightMeasureId);
        try {
            //检查设备状态
            if (!BleController.getInstance().isHasDevice()) {
                // Every outcome of this method, including this check, is delivered through
                // callback; the method itself returns nothing.
                callback.invoke(ResultVO.error(ResultCode.PULSE_NOT_ENABLE));
                return;
            }
            // Both hands must have a measure id. An empty string is rejected the same way as null.
            if (leftMeasureId == null || leftMeasureId.length() <= 0) {
                callback.invoke(ResultVO.error(ResultVO.USER_ERROR, "左脉未测量"));
                return;
            }
            if (rightMeasureId == null || rightMeasureId.length() <= 0) {
                callback.invoke(ResultVO.error(ResultVO.USER_ERROR, "右脉未测量"));
                return;
            }
            //step 1.获取双手结果
            BleController.getInstance().getBothHandsPulse(mUniSDKInstance.getContext(), leftMeasureId, rightMeasureId, (url, result) -> {
                // A null result is the only failure checked; url is passed through as is, even
                // when null, inside a success payload holding url and result.
                if (result == null) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, "双手结果获取失败"));
                    return;
                }
                JSONObject rst = new JSONObject();
                rst.put("url", url);
                rst.put("result", result);
                callback.invoke(ResultVO.success(rst));
            });
        } catch (Throwable error) {
            // An exception thrown inside the lambda lands here only if the controller runs it
            // before getBothHandsPulse returns.
            Log.e(TAG, "getBothHandsPulse: error", error);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public ResultVO doDestroy() {
        Log.e(TAG, "destroy--");
        // Follows the same teardown order as the start of doInit, then clears the controller's
        // data. sdkInit stays true and bleDeviceList is kept, so a later doInit skips
        // BleController.init and a later connect can still match names from the last scan.
        try {
            //停止扫描
            tryCancelScan();
            //断开所有蓝牙
            disconnect(false, null);
            //清除蓝牙数据
            BleController.getInstance().clearData();
            return ResultVO.success();
        } catch (Throwable error) {
            Log.e(TAG, "destroy: error", error);
            return ResultVO.error(ResultVO.USER_ERROR, error.getMessage());
        }
    }

    // 初始化
    private volatile boolean sdkInit = false;

    /**
     * Double-checked locking: the first check avoids taking the lock once init is done, and the
     * second stops two threads that both passed the first check from initializing twice. A context
     * that is not an Activity throws ClassCastException, which doInit reports as USER_ERROR.
     */
    private void sdkInit() {
        if (sdkInit) return;
        synchronized (this) {
            if (sdkInit) return;
            Activity activity = (Activity) mWXSDKInstance.getContext();
            BleController.getInstance().init(activity.getApplication(), LANRINEX_APP_ID, LANRINEX_APP_SECRET);
            sdkInit = true;
        }
    }

    // android11 存储权限提示
    private boolean requestPermission() {
        // Returns true without prompting unless both the app's target SDK and the running device
        // are at Android 11 (R) or later. In that case it returns true only when all-files access
        // is already granted; otherwise it opens the system settings screen for that permission
        // and returns false, so the caller must check again after the user returns.
        int targetSdk = mUniSDKInstance.getContext().getApplicationInfo().targetSdkVersion;
        Log.e(TAG, "targetSdkVersion " + targetSdk);
        Log.e(TAG, "Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT);
        if (targetSdk >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.e(TAG, "Environment.isExternalStorageManager()" + Environment.isExternalStorageManager());
            if (Environment.isExternalStorageManager()) {
                return true;
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                mUniSDKInstance.getContext().startActivity(intent);
                return false;
            }
        }
        return true;
    }

    //测量回调，连接成功后设置
    private void setIMeasureListener() {
        // Each callback becomes a pulse_measure event named after it in "type"; the arrays and
        // numbers are put as they are for fastjson to serialize.
        BleController.getInstance().setIMeasureListener(new IMeasureListener() {
            @Override
            public void onMeasureStarted() {   //测量开始
                JSONObject rs = new JSONObject();
                rs.put("type", "onMeasureStarted");
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onRealTimeWaveGet(int[] cunWaveData, int[] guanWaveData, int[] chiWaveData, int heartRate) { // 实时波形与心率
                JSONObject rs = new JSONObject();
                rs.put("type", "onRealTimeWaveGet");
                rs.put("cun", cunWaveData);
                rs.put("guan", guanWaveData);
                rs.put("chi", chiWaveData);
                rs.put("heart", heartRate);
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onProgress(int progress) { //测量过程进度
                JSONObject rs = new JSONObject();
                rs.put("type", "onProgress");
                rs.put("progress", progress);
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onMeasureCancelled() { //取消（停止）测量
                JSONObject rs = new JSONObject();
                rs.put("type", "onMeasureCancelled");
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onStartDataUploadAndCalculate() { // 测量结束，开始计算
                JSONObject rs = new JSONObject();
                rs.put("type", "onStartDataUploadAndCalculate");
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onPulseResult(RS report, String heatMapUrl, String reportUrl, String pulseName, String measureId) {
                JSONObject rs = new JSONObject();
                rs.put("type", "onPulseResult");
                // The measureId sent here, one for each hand measured, is the value
                // getBothHandsPulse takes as leftMeasureId or rightMeasureId.
                rs.put("rs", report);
                rs.put("heatUrl", heatMapUrl);
                rs.put("reportUrl", reportUrl);
                rs.put("pulse", pulseName);
                rs.put("measureId", measureId);
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onMeasureFailed() {  //测量未能正确完成
                JSONObject rs = new JSONObject();
                rs.put("type", "onMeasureFailed");
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }

            @Override
            public void onTimeOut() { //超过最长测量时间，由setMaxTimeOut设置
                JSONObject rs = new JSONObject();
                rs.put("type", "onTimeOut");
                mUniSDKInstance.fireGlobalEventCallback("pulse_measure", rs);
            }
        });
    }

    //设备设置监听
    private void setDeviceStatusListener() {
        // Keys are renamed on the way out: power becomes "battery", softwareVersion becomes
        // "firmware", dataFileVersion becomes "data" and deviceType becomes "channel", so JS must
        // use these keys and not the parameter names.
        BleController.getInstance().setIBLEInterface(new IDeviceInterface() {
            @Override
            public void onStatus(int status, int power) {
                JSONObject rs = new JSONObject();
                rs.put("type", "onStatus");
                rs.put("status", status);
                rs.put("battery", power);
                mUniSDKInstance.fireGlobalEventCallback("pulse_device_status", rs);
            }

            @Override
            public void onVersion(int hardwareVersion, int softwareVersion, int dataFileVersion, int deviceType) {
                JSONObject rs = new JSONObject();
                rs.put("type", "onVersion");
                rs.put("hardware", hardwareVersion);
                rs.put("firmware", softwareVersion);
                rs.put("data", dataFileVersion);
                rs.put("channel", deviceType);
                mUniSDKInstance.fireGlobalEventCallback("pulse_device_status", rs);
            }

            @Override
            public void onLowPowerNotify(int power) {
                JSONObject rs = new JSONObject();
                rs.put("type", "onLowPowerNotify");
                rs.put("battery", power);
                mUniSDKInstance.fireGlobalEventCallback("pulse_device_status", rs);
            }

            @Override
            public void onInitSensorFailed() {
                JSONObject rs = new JSONObject();
                rs.put("type", "onInitSensorFailed");
                mUniSDKInstance.fireGlobalEventCallback("pulse_device_status", rs);
            }
        });
    }

    /**
     * Swallows every Throwable so that the steps after it in doInit, scan, onStartConnect and
     * doDestroy still run when cancelling fails; cancelScan is the variant that reports the error.
     */
    private void tryCancelScan() {
        try {
            //停止扫描
            BleManager.getInstance().cancelScan();
        } catch (Throwable error) {
        }
    }

    /**
     * Returns null when the name is null, when no scan has run, or when no device name is equal.
     * The comparison is case-sensitive, and a device whose getName is null never matches.
     */
    private BleDevice findBleDevice(String deviceName) {
        if (deviceName != null && bleDeviceList != null) {
            for (BleDevice device : bleDeviceList) {
                if (deviceName.equals(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }
}
