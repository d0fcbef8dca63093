/*
 * Drives one BLE pulse-measuring device and the server calls around each measurement from a
 * singleton whose state lives in shared public fields. sendCommand writes frames built by
 * ByteUtils.buildFrame and advances sequence after each successful write. The notify callback set
 * up by registerNotify buffers chunks in pendingBytes, splitFrames cuts them at frameHeader, and
 * dispatchFrame routes each valid frame by its command byte to a parser. A measurement runs
 * startMeasure, startPreparation (fetches a uuid), start, then status-driven getResult calls. The
 * 0x46 frames fill csvRows and the 0x45 frame writes and uploads the CSV, after which saveMeasure,
 * startPolling, fetchPulseResult and fetchCombinedResult end in IMeasureListener callbacks.
 */
package com.lanrinex.blelib;

import com.opencsv.CSVWriter;
import app.bean.Measurement;
import app.callback.AuthAwareCallback;
import app.callback.HttpUtil;
import app.sdk.oss.OssClient;
import app.protocol.ByteUtils;
import app.protocol.CountdownTimer;
import app.protocol.StringCallback;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lanrinex.bean.Pulsebean;
import com.lanrinex.bean.RC;
import com.lanrinex.bean.RF;
import com.lanrinex.bean.RS;
import com.lanrinex.bean.RT;
import com.lanrinex.bean.SanBuJiuHou;
import com.lanrinex.util.LogUtil;
import com.lanrinex.util.ToastUtil;

import fastble.BleManager;
import fastble.callback.BleNotifyCallback;
import fastble.callback.BleWriteCallback;
import fastble.data.BleDevice;
import fastble.exception.BleException;
import fastble.scan.BleScanRuleConfig;
import fastble.utils.HexUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds connection, measurement and result state as public mutable fields that the BLE callbacks,
 * HTTP callbacks and timers all read and write, so every setter and parser below changes state
 * seen by the whole flow.
 */
public class BleController {

    public static final String APP_DATA_BUFF_UUID = "";
    public static final String CANCEL = "";
    public static final String DEV_DATA_BUFF_UUID = "";
    public static final String DEV_SERVICE_UUID = "";

    /**
     * Built once when the class loads, from the external storage directory and the platform file
     * separator.
     */
    public static final String FIRMWARE_PATH = Environment.getExternalStorageDirectory() + File.separator + "";

    public static final String HELLO = "1";
    public static final String RESTART = "3";

    public enum ConnectState {
        IDLE, PREPARE, SEND_FILENAME, SEND_FILE
    }

    /**
     * Only NORMAL lets a successful write advance sequence in sendCommand; clearData puts the mode
     * back to NORMAL.
     */
    public enum WriteMode {
        NORMAL, UPDATE
    }

    public Application application;
    public String appId;
    public String uuid;

    /**
     * Created lazily by getInstance; fetchPulseResult also reads the uuid back through it.
     */
    public static BleController instance = null;
    public IDeviceInterface deviceListener;
    /**
     * Only changed through setConnected; none of the BLE callbacks in this class update it.
     */
    public boolean connected = false;
    public WriteMode writeMode = WriteMode.NORMAL;
    public BleDevice bleDevice;
    /**
     * -1 means no device type is known; recycle puts it back to -1.
     */
    public int connectedDeviceType = -1;

    // 左右手
    public static final int HAND_LEFT = 0;
    public static final int HAND_RIGHT = 1;

    public int targetVersion = -1;
    public Context context;

    // 帧头
    public byte[] frameHeader = new byte[]{};

    // BLE 指令
    public Integer sequence = 1;// 帧号
    /**
     * These are the command bytes put into outgoing frames; replies come back with the same values
     * at offset 7 (0x01 status, 0x04 result, 0xF0 version) and are routed by dispatchFrame.
     */
    public short statusCmd = 1;// 状态
    public short stopCmd = 2;// 停止
    public short startCmd = 3;// 开始测量
    public short resultCmd = 4;// 返回测量结果

    public short versionCmd = 0xF0;// 获取版本信息

    /**
     * Sent as four bytes from ByteUtils.intToBytes by both start and getResult.
     */
    public int measureId = 323424;
    /**
     * Read by start to choose the hand bytes and by saveCsvAndUpload to name the CSV file.
     */
    public int hand = HAND_LEFT;

    /**
     * The constructor argument is only an initial capacity, not a size; clearData empties the
     * list.
     */
    public ArrayList<SanBuJiuHou> sanBuJiuHouList = new ArrayList<>(9);
    /**
     * Filled by parseJiedai from the 0x45 frame; a new object replaces it for each measurement.
     */
    public Measurement jiedaiData;
    public IMeasureListener measureListener;
    public OnDataListener dataListener;
    public StringCallback pressureListener;

    public RC rcResult;
    public RT rtResult;
    public RF rfResult;
    public Pulsebean pulseBean;
    /**
     * The JSON text from the result frame, passed on unchanged as pulseJson in onPulseResult.
     */
    public String rawJson;
    /**
     * Bytes received but not yet consumed as complete frames; null when nothing is buffered. The
     * notify callback and splitFrames write it, and clearData drops any partial frame held here.
     */
    public byte[] pendingBytes;

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * callbacks posted through it run on that thread.
     */
    public Handler handler = new Handler();

    /**
     * Set by saveCsvAndUpload and reused by uploadCsv for the object key; clearData sets it back
     * to null.
     */
    public String csvName;
    /**
     * Polling timer made by startPolling; fetchPulseResult cancels it and sets it to null once an
     * answer arrives.
     */
    public CountDownTimer timeoutCountDown;

    /**
     * Listener given to timeoutTimer in start; it forwards each tick to onProgress and reports the
     * timeout to the measurement listener.
     */
    public CountdownTimer.TimerListener timeoutCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick(int second) {
            // Read once into a local so a listener cleared between the null check and the call
            // cannot be dereferenced as null.
            IMeasureListener listener = measureListener;
            if (listener != null) {
                listener.onProgress(second);
            }
        }

        @Override
        public void onTimeOut() {
            LogUtil.e("BleController", "------ time out ------");
            // Posted through handler so onTimeOut reaches the listener on the handler's looper
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IMeasureListener listener = measureListener;
                    if (listener != null) {
                        listener.onTimeOut();
                    }
                }
            });
        }
    };

    /**
     * Passed as the duration to timeoutTimer.start in start; setMaxTimeOut changes it for the next
     * measurement only.
     */
    public int maxTimeout = 180000;
    public CountdownTimer timeoutTimer = new CountdownTimer();

    /**
     * Latches that keep each low-battery band from being reported twice; notifyLowPower sets and
     * clears them, and disconnect and recycle reset them.
     */
    public boolean lowPower20Sent = false, lowPower10Sent = false, lowPower5Sent = false;

    /**
     * Rows collected from 0x46 frames. appendCsvRow adds to it directly, so startMeasure must have
     * created it before those frames arrive.
     */
    public List<String[]> csvRows;

    /**
     * True from start until stopMeasure, cancelMeasure, disconnect or clearData; while true,
     * handleStatus sends no low-battery notices.
     */
    public boolean measuring;
    /**
     * The second byte of the last status frame, kept as a signed byte.
     */
    public int battery;
    /**
     * The last measurement stage handled by handleStatus, used to log each stage once;
     * deviceStatus holds the raw code of the latest status frame.
     */
    public int deviceState;
    /**
     * Filled from the version frame; a yjVersion from 7022 to 7024 turns off low-battery notices
     * in handleStatus.
     */
    public int yjVersion, gjVersion, sjVersion, channel;
    public int lastCommand = 0;
    /**
     * Set by handleVersion only when a device listener is present; handleStatus needs it before
     * calling notifyLowPower.
     */
    public boolean versionReceived;
    /**
     * Appended to the context cache directory when the CSV is written.
     */
    public String csvDirectory = "/pulse/yz/csv/";
    public int deviceStatus;

    /**
     * Keep each measurement to one parsed result frame (0x04) and one 0x45 frame; handleStatus
     * keeps calling getResult until these are set, and startMeasure and clearData reset them.
     */
    public boolean resultReceived = false;
    public boolean pressureReceived = false;


    public BleController() {

    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static BleController getInstance() {
        if (instance == null) {
            synchronized (BleController.class) {
                if (instance == null) {
                    instance = new BleController();
                }
            }
        }
        return instance;
    }


    /**
     * 用于判断是否正在测量
     * @return
     */
    public boolean isMeasuring() {
        return measuring;
    }

    /**
     * 初始化蓝牙
     * @param application 上下文
     */
    public void init(Application application, String appId, String appSecret) {
        // Must run before any other BLE call because BleManager is initialised here; it also
        // applies defaults of logging on, 3 reconnect tries 5000 apart and a 5000 operate timeout,
        // which the setters below can override.
        this.application = application;
        this.appId = appId;
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(3, 5000)
                .setOperateTimeout(5000);

    }

    /**
     * Returns this so the setters can be chained after init.
     */
    public BleController enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
        return this;
    }

    public BleController setReConnectCount(int count, long interval) {
        // The count is capped at 10 and a negative interval becomes 0, so (15, -1) is passed on as
        // (10, 0).
        if (count > 10) {
            count = 10;
        }

        if (interval < 0) {
            interval = 0;
        }
        BleManager.getInstance().setReConnectCount(count, interval);
        return this;
    }

    public BleController setOperateTimeout(int timeout) {
        BleManager.getInstance().setOperateTimeout(timeout);
        return this;
    }


    /**
     * Passed straight to BleManager, so it applies to later scans started there.
     */
    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }



    /**
     * 蓝牙连接
     * @param bleDevice  ...
     */
    public void setBleDevice(BleDevice bleDevice) {
        // The notify subscription is made at once, so the device should already be connected; a
        // failure is only logged in onNotifyFailure.
        this.bleDevice = bleDevice;
        registerNotify();
    }

    /**
     * 返回当前连接的蓝牙设备
     *
     * @return 蓝牙设备
     */
    public BleDevice getBleDevice() {
        return bleDevice;
    }

    /**
     * 判断是否有连接的设备
     * @return
     */
    public boolean isHasDevice() {
        // True from setBleDevice until recycle sets bleDevice back to null.
        return bleDevice != null;
    }

    /**
     * 返回电量
     *
     * @return 电量
     */
    public int getBattery() {
        // The raw value from the last status frame; 0 until one arrives.
        return battery;
    }

    /**
     * 返回是否连接
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 返回本次测量的uuid
     *
     * @return uuid
     */
    public String getUuid() {
        // Set when fetchUuid succeeds in startPreparation; recycle sets it back to null.
        return uuid;
    }

    /**
     * 设置是否连接
     *
     * @param connected 是否连接
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public void setConnectedDeviceType(int connectedDeviceType) {
        this.connectedDeviceType = connectedDeviceType;
    }

    public int getConnectedDeviceType() {
        return connectedDeviceType;
    }

    /**
     * 持续时间
     * @param max
     */
    public void setMaxTimeOut(int max) {
        // Read only when start runs, so a measurement already in progress keeps its old limit.
        maxTimeout = max;
    }

    /**
     * 设置监听
     */
    public void setIBLEInterface(IDeviceInterface deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * 测量数据监听
     * @param listener 测量数据监听
     */
    public void setIMeasureListener(IMeasureListener listener) {
        measureListener = listener;
    }

    /**
     * 压力数据监听
     * @param listener 压力数据监听
     */
    public void setIPressureListener(StringCallback listener) {
        pressureListener = listener;
    }

    /**
     * 设置测量ID
     * @param id 测量ID
     */
    public void setMeasureId(int id) {
        // Used by the next start and getResult calls, both of which send it as four bytes.
        this.measureId = id;
    }

    /**
     * 数据监听
     * @param dataListener 数据监听
     */
    public void setOnDataGetInterface(OnDataListener dataListener) {
        this.dataListener = dataListener;
    }


    public int getHand() {
        return hand;
    }

    /**
     * 设置左右手
     * @param hand 0表示左手,1表示右手
     */
    public void setHand(int hand) {
        this.hand = hand;
    }

    public void startMeasure(Context context) {
        // Resets the per-measurement flags and the CSV buffer, then asks the server for a uuid;
        // the start command is sent only after that uuid arrives.
        resultReceived = false;
        pressureReceived =false;
        if (csvRows == null) {
            csvRows = new ArrayList<>();
        }
        if (!csvRows.isEmpty()) {
            csvRows.clear();
        }
        startPreparation(context);

    }

    /**
     * 获取版本信息
     */
    public void getVersion() {
        // The reply comes back as an 0xF0 frame and is read by handleVersion.
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, null, versionCmd));
    }

    /**
     * 获取状态
     */
    public void getStatus() {
        Log.w("BleController", "getStatus()");
        // The reply is a 0x01 frame handled by handleStatus, which may also call getResult or
        // recycle depending on the stage.
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, null, statusCmd));
    }

    /**
     * 开始测量
     */
    public void start() {
        // 开始计时
        timeoutTimer.start(timeoutCallback, maxTimeout);
        // Runs after startPreparation has a uuid, with the timeout timer just started for
        // maxTimeout; the payload is measureId as four bytes followed by the hand bytes.
        byte[] data = ByteUtils.intToBytes(measureId);

        byte[] handByte = hand == HAND_LEFT ? new byte[]{} : new byte[]{};
        LogUtil.w("BleController", HexUtil.formatHexString(handByte));
        byte[] payload = ByteUtils.concat(data, handByte);
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, payload, startCmd));
        // Set as soon as the write is handed to BleManager, before its callback reports success or
        // failure.
        measuring = true;
        LogUtil.w("BleController", "写入开始测量数据:");
        if (measureListener != null) {
            measureListener.onMeasureStarted();
        }
    }

    public void stopMeasure() {
        // Only sends stop; unlike cancelMeasure it leaves the timeout timer running and keeps the
        // parsed results.
        measuring = false;
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, new byte[]{}, stopCmd));
    }

    public void cancelMeasure() {
        // Sends stop, then cancels the timer and wipes results through clearData. The cancel
        // callback is posted, so on the handler's thread it runs only after this method, clearData
        // included, has returned.
        measuring = false;
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, new byte[]{}, stopCmd));
        if (measureListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    measureListener.onMeasureCancelled();
                }
            });
        }
        timeoutTimer.cancel();
        clearData();
    }

    public void disconnect() {
        // Rearms the low-battery notices and sends stop, but keeps the BLE link; only recycle
        // calls BleManager.disconnect.
        lowPower20Sent = false;
        lowPower10Sent = false;
        lowPower5Sent = false;

        measuring = false;
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, new byte[]{}, stopCmd));
    }

    /**
     * 获取目标版本
     *
     * @return ...
     */
    public int getTargetVersion() {
        return targetVersion;
    }

    /**
     * 设置目标版本
     *
     * @param targetVersion ...
     */
    public void setTargetVersion(int targetVersion) {
        this.targetVersion = targetVersion;
    }

    /**
     * 释放资源
     */
    public void recycle() {
        // Full reset between sessions: versions, latches, results, uuid and device type are
        // cleared, the link is dropped, and the timer cancelled. handleStatus also calls this when
        // the sensor reports failure.
        versionReceived = false;
        lowPower20Sent = false;
        lowPower10Sent = false;
        lowPower5Sent = false;
        yjVersion = 0;
        sjVersion = 0;
        gjVersion = 0;
        channel = 0;
        clearData();
        uuid = null;
        connectedDeviceType = -1;
        // Checked through BleManager first so a link that is already gone is not disconnected
        // again; bleDevice is set to null either way.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
        }
        bleDevice = null;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        context = null;
    }

    /**
     * 获取融合结果
     * @param context 上下文
     * @param leftMeasureId 左手测量ID
     * @param rightMeasureId 右手测量ID
     * @param callback 结果回调
     */
    public void getBothHandsPulse(Context context, String leftMeasureId, String rightMeasureId, ResultListener callback) {
        // Both ids are checked before any network call; an empty one shows a toast and returns
        // without calling callback at all.
        if (TextUtils.isEmpty(leftMeasureId)) {
            ToastUtil.show(application, "");
            return;
        }
        if (TextUtils.isEmpty(rightMeasureId)) {
            ToastUtil.show(application, "");
            return;
        }


        // Two chained requests: saveCombinedMeasure returns a measure id that becomes the mid of
        // the report URL, then fetchResultList fetches the combined result for that id.
        HttpUtil.getInstance().init(context).saveCombinedMeasure(leftMeasureId, rightMeasureId, new AuthAwareCallback<String>() {

            @Override
            public void onSuccess(String data) {
                handleReportUrl(data);
            }

            public void handleReportUrl(String response) {
                // The access_session value is HttpUtil.AUTH_TOKEN as it stands when this response
                // arrives.
                String reportUrl = "https://hybrid.example/report.html#/?mid=" + response + "&appId="+ getAppId() + "&access_session=" + HttpUtil.AUTH_TOKEN +"&lang=CN";
                LogUtil.w("reportUrl", "reportUrl mid:" + response);
                BleController.this.fetchResultList(context, reportUrl, response, callback);
            }

            @Override
            public void onError(String error) {
                LogUtil.w("reportUrl", "error:" + error);
                // Errors reach the caller as (null, null), so a null URL is the only failure
                // signal.
                callback.onResult(null, null);
            }

            @Override
            public void onSessionExpired() {

            }
        });
    }

    /**
     * 扫描取消
     */
    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    /**
     * 获得最新结果
     */
    public void getResult() {
        // Asks for the result of measureId. handleStatus calls this at stages 4 and 5 until
        // resultReceived and pressureReceived are set by parsePulse (0x04) and parseJiedai (0x45).
        sendCommand(ByteUtils.buildFrame(frameHeader, sequence, ByteUtils.intToBytes(measureId), resultCmd));
        LogUtil.w("BleController", "");
    }

    /**
     * 清空所有状态
     */
    public void clearData() {
        // Resets per-measurement results and framing state; connection, version and battery fields
        // stay as they are, and recycle resets those.
        measuring = false;
        pendingBytes = null;
        sequence = 0;

        sanBuJiuHouList.clear();
        writeMode = WriteMode.NORMAL;

        pulseBean = null;
        rcResult = null;
        rfResult = null;
        rtResult = null;

        rawJson = null;
        csvName = null;

        resultReceived = false;
        pressureReceived = false;
    }

    public int getYjversion() {

        return yjVersion;
    }

    public int getGjversion() {

        return gjVersion;
    }

    public int getSjversion() {
        return sjVersion;
    }

    public int getChannel() {
        return channel;
    }


    public final void fetchResultList(Context context,  String reportUrl, String measureId, ResultListener callback) {
        // Success passes the report URL and result list straight through; any error reports (null,
        // null).
        HttpUtil.getInstance().init(context).fetchCombinedResult(measureId, new AuthAwareCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> data) {
                LogUtil.w("BleController", "pulse:" + data);
                callback.onResult(reportUrl, data);
            }

            @Override
            public void onError(String error) {
                LogUtil.w("BleController", "error:" + error);
                callback.onResult(null, null);
            }

            @Override
            public void onSessionExpired() {

            }
        });
    }

    /**
     * Used in the report URLs and the RS report built after upload.
     */
    public String getAppId() {
        return appId;
    }

    public final void registerNotify() {
        // Subscribes on the same characteristic that sendCommand writes to, so replies and
        // commands share one data channel.
        BleManager.getInstance()
                .notify(bleDevice, "", DEV_DATA_BUFF_UUID,
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifyFailure(BleException exception) {

                                LogUtil.w("BleController", "DEV_DATA_BUFF_UUID:" + exception.toString());
                            }

                            @Override
                            public void onNotifySuccess() {
                                LogUtil.w("BleController", "DEV_DATA_BUFF_UUID onNotifySuccess()");
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // Each chunk goes raw to dataListener first, then into framing.
                                // With nothing buffered, a chunk that ByteUtils.isValid accepts as
                                // a whole frame is dispatched directly; otherwise it is buffered
                                // and split. With bytes already buffered, the new chunk is
                                // appended and the whole buffer is split again, so a frame cut
                                // across two notifications is rebuilt.
                                if (data != null) {
                                    if (dataListener != null) {
                                        dataListener.onData(data);
                                    }

                                    if (pendingBytes == null) {
                                        // Stored before splitting because splitFrames leaves the
                                        // field unchanged when it finds no header, so the chunk
                                        // stays buffered for the next notification.
                                        pendingBytes = data;
                                        if (ByteUtils.isValid(pendingBytes)) {
                                            dispatchFrame(pendingBytes);
                                            pendingBytes = null;
                                        } else {
                                            splitFrames(pendingBytes);
                                        }

                                    } else {
                                        pendingBytes = ByteUtils.concat(pendingBytes, data);
                                        splitFrames(pendingBytes);
                                    }

                                }
                            }
                        });
    }

    /**
     * Only a successful write in NORMAL mode advances sequence, so a command sent before the
     * previous write's callback reuses the same frame number. A failed write is only logged; the
     * caller is not told.
     */
    public final void sendCommand(byte[] data) {
        BleManager.getInstance()
                .write(bleDevice, "", DEV_DATA_BUFF_UUID, data, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (writeMode == WriteMode.NORMAL) {
                            sequence += 1;
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        LogUtil.w("BleController", "exception:" + e.toString());
                    }

                });
    }

    public final void startPreparation(Context context) {
        // The context kept here is used later for the cache directory, toasts and the HTTP and
        // upload calls, so it must stay valid for the whole measurement; recycle clears it.
        this.context = context;
        HttpUtil.getInstance().init(this.context).fetchUuid(new AuthAwareCallback<String>() {
            @Override
            public void onSuccess(String data) {
                handleUuid(data);
            }

            public void handleUuid(String uuid) {
                BleController.this.uuid = uuid;
                start();
            }

            @Override
            public void onError(String error) {
                // Called without a null check, so setIMeasureListener must have run before
                // startMeasure.
                measureListener.onMeasureFailed();
                ToastUtil.show(BleController.this.context, error);
            }
            @Override
            public void onSessionExpired() {

            }
        });
    }

    public final void dispatchFrame(byte[] frame) {
        // Frames shorter than 8 bytes are ignored because the command code sits at offset 7;
        // unknown codes fall through the switch and only update lastCommand.
        if (frame == null || frame.length < 8) {
            return;
        }
        int command = ByteUtils.toUnsigned(frame[7]);
        lastCommand = command;
        switch (command) {
            case 0x01:// 状态
                handleStatus(frame);
                break;
            case 0x08:
                LogUtil.w("BleController", "对接收到的报文的确认");
                break;
            case 0x12:// 实时波
                parseWave(frame);
                break;
            case 0x36:// 雷达图、柱状图
                LogUtil.w("BleController", "仅绘制雷达图、柱状图时使用:" + HexUtil.formatHexString(frame));
                if (frame.length < 10) {
                    break;
                }
                // Content runs from offset 8 for frame.length - 10 bytes, leaving the last 2 off;
                // a 48-byte frame gives 38 content bytes, which parseRc reads in its 18-value
                // layout.
                byte[] contentBytes = ByteUtils.copyRange(frame, 8, frame.length - 10);
                LogUtil.w("BleController", "仅绘制雷达图、柱状图时使用:" + HexUtil.formatHexString(contentBytes));
                parseRc(contentBytes);
                break;
            case 0x38:// rf
                parseRf(frame);
                LogUtil.w("BleController", "" + HexUtil.formatHexString(frame));
                break;
            case 0x3A:// rt
                parseRt(frame);
                LogUtil.w("BleController", "" + HexUtil.formatHexString(frame));
                break;
            case 0x04://结果
                // Only the first result frame of a measurement is parsed; later ones are dropped
                // until startMeasure or clearData resets the flag.
                if (!resultReceived) {
                    parsePulse(frame);
                }
                break;
            case 0x45:
                // Only the first such frame is parsed, because it also starts the CSV write and
                // upload.
                if (!pressureReceived) {
                    parseJiedai(frame);
                    LogUtil.w("BleController", "" + HexUtil.formatHexString(frame));
                }
                break;
            case 0x46:
                // Each of these frames adds one CSV row; they must arrive before the 0x45 frame
                // that writes the file.
                appendCsvRow(frame);
                break;
            case 0xF0:// 返回版本信息
                handleVersion(frame);
                break;
        }
    }

    public final void splitFrames(byte[] pendingBytes) {
        // Cuts the buffer at each occurrence of frameHeader, each piece running to the next header
        // and the last to the end. restStart moves past every valid piece, or becomes -1 when the
        // last piece is valid. Example: headers at 0, 20 and 45 in 60 bytes, with only the first
        // piece valid, keep bytes 20 to 59 buffered. When no header is found the field is left
        // untouched.
        List<Integer> indexes = ByteUtils.indexesOf(pendingBytes, frameHeader);
        int restStart = 0;
        if (indexes.size() > 0) {
            for (int i = 0; i < indexes.size(); i++) {
                byte[] frame;
                if (i != indexes.size() - 1) {
                    frame = ByteUtils.copyRange(pendingBytes, indexes.get(i), indexes.get(i + 1) - indexes.get(i));
                } else {
                    frame = ByteUtils.copyRange(pendingBytes, indexes.get(i), pendingBytes.length - indexes.get(i));
                }

                if (ByteUtils.isValid(frame)) {
                    dispatchFrame(frame);
                    if (i == indexes.size() - 1) {
                        restStart = -1;
                    } else {
                        restStart = indexes.get(i + 1);
                    }
                }
            }

            if (restStart != -1) {
                // An invalid piece that comes before a valid one is dropped with it, because
                // restStart jumps past every valid piece.
                this.pendingBytes = ByteUtils.copyRange(pendingBytes, restStart, pendingBytes.length - restStart);
            } else {
                this.pendingBytes = null;
            }
        }
    }

    public final void handleStatus(byte[] frame) {
        // Needs the status code and battery bytes at offsets 8 and 9.
        if (frame.length < 10) {
            return;
        }
        byte[] stateBytes = ByteUtils.copyRange(frame, 8, 2);
        deviceStatus = ByteUtils.toUnsigned(stateBytes[0]);
        // Taken as a signed byte, so it ranges -128 to 127; the listener receives the same byte.
        battery = stateBytes[1];
        if (deviceListener != null) {
            deviceListener.onStatus(deviceStatus, stateBytes[1]);
            // Low-battery notices are checked only with a listener set, no measurement running,
            // versions already received and yjVersion outside 7022 to 7024.
            if (!measuring && versionReceived && !(yjVersion >= 7022 && yjVersion <= 7024)) {
                notifyLowPower(battery);
            }
        }

        // deviceState remembers the last stage so repeated status frames log each stage once;
        // stages 4 and 5 still ask for the result on every frame until it arrives.
        switch (deviceStatus) {
            case 0x00:// IDLE
                deviceState = 0;
                LogUtil.w("BleController", "idle");
                break;
            case 0x01:// 已连接,当前电量
                deviceState = 1;
                LogUtil.w("BleController", "已连接,当前电量:" + battery);
                break;
            case 0x02:
                if (deviceState != 2) {
                    deviceState = 2;
                    LogUtil.w("BleController", "");
                }
                break;
            case 0x03:// 预加压完成（~5s）
                if (deviceState != 3) {
                    deviceState = 3;
                    LogUtil.w("BleController", "预加压完成（~5s）");
                }
                break;
            case 0x04:// 数据采集完成（60 ~ 80 s）
                if (deviceState != 4) {
                    deviceState = 4;
                    LogUtil.w("BleController", "数据采集完成（60 ~ 80 s）");
                }
                // Asked again on every stage-4 status until parsePulse sets resultReceived.
                if (!resultReceived) {
                    getResult();
                }
                LogUtil.w("BleController", "" + resultReceived);
                break;
            case 0x05:// 放气复位完成（~1 s）
                if (deviceState != 5) {
                    deviceState = 5;
                    LogUtil.w("BleController", "放气复位完成（~1 s）");
                }
                // Uses the same getResult command, repeated on every stage-5 status until
                // parseJiedai sets pressureReceived.
                if (!pressureReceived) {
                    getResult();
                }
                LogUtil.w("BleController", "" + pressureReceived);
                break;
            case 0xF0:// 无结果（待定，未使用）
                LogUtil.w("BleController", "无结果（待定，未使用）");
                break;
            case 0xFF:// 初始化传感器失败
                // recycle drops the device and clears state before the listener is told. recycle
                // does not touch deviceState, so further 0xFF frames are ignored until another
                // stage changes it.
                if (deviceState != 255) {
                    deviceState = 255;
                    LogUtil.w("BleController", "");
                    recycle();
                    if (deviceListener != null) {
                        deviceListener.onInitSensorFailed();
                    }
                }
                break;
        }
    }

    public final void handleVersion(byte[] frame) {
        // Needs 18 bytes: two 4-byte ints at 8 and 12 and a short at 16. The channel short at 18
        // is read only when the frame is exactly 22 bytes; otherwise channel keeps its last value,
        // 0 after recycle.
        if (frame.length < 18) {
            return;
        }
        byte[] yBytes = ByteUtils.copyRange(frame, 8, 4);
        byte[] gBytes = ByteUtils.copyRange(frame, 12, 4);
        byte[] sBytes = ByteUtils.copyRange(frame, 16, 2);
        yjVersion = ByteUtils.bytesToInt(yBytes);
        gjVersion = ByteUtils.bytesToInt(gBytes);
        sjVersion = ByteUtils.bytesToShort(sBytes);
        if (frame.length == 22) {
            channel = ByteUtils.bytesToShort(ByteUtils.copyRange(frame, 18, 2));
        }
        if (deviceListener != null) {
            deviceListener.onVersion(yjVersion, gjVersion, sjVersion, channel);
            // Set only when a listener exists, which is also the only case in which handleStatus
            // calls notifyLowPower.
            versionReceived = true;
        }
        LogUtil.w("BleController", "" + yjVersion);
        LogUtil.w("BleController", "" + gjVersion);
        LogUtil.w("BleController", "" + sjVersion);
        LogUtil.w("BleController", "" + channel);
    }

    public final void parsePulse(byte[] frame) {
        // The JSON text lies between offset 12 and the last 2 bytes, so a 100-byte frame gives 86
        // bytes of UTF-8. resultReceived is set before parsing, so a malformed result still counts
        // as received.
        if (frame.length < 14) {
            return;
        }
        resultReceived = true;
        byte[] pulseBytes = ByteUtils.copyRange(frame, 12, frame.length - 14);
        String pulse = new String(pulseBytes, StandardCharsets.UTF_8);
        LogUtil.w("BleController", "".concat(pulse));
        rawJson = pulse;
        pulseBean = new Pulsebean();
        // A JSONException only prints its trace; pulseBean keeps whatever fields were set before
        // the failure, and success keeps the value Pulsebean gives it if parsing failed before it
        // was read.
        try {
            JSONObject object = new JSONObject(pulse);
            pulseBean.success = object.getBoolean("success");
            pulseBean.desc = new Pulsebean.DescBean();
            String descString = object.getString("desc");
            JSONObject desc = new JSONObject(descString);
            pulseBean.desc.cunDesc = desc.getString("");
            pulseBean.desc.guanDesc = desc.getString("guan");
            pulseBean.desc.chiDesc = desc.getString("");
            pulseBean.desc.shuchiDesc = desc.getString("shuchi");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A false success stops the measurement timer and reports failure; the CSV upload still
        // runs if the 0x45 frame arrives afterwards.
        if (!pulseBean.success) {
            if (timeoutTimer != null && timeoutCallback != null) {
                timeoutTimer.cancel();
            }
            if (measureListener != null) {
                measureListener.onMeasureFailed();
            }
        }
    }

    /**
     * The payload is a run of 2-byte shorts. More than 36 bytes means 18 values, six per cun, guan
     * and chi including the Solid field; 30 to 36 bytes means 15 values without Solid. Shorter
     * payloads are ignored and rcResult keeps its previous value.
     */
    public final void parseRc(byte[] payload) {

        int length = payload.length;
        boolean isV2 = length > 36;
        if (length < 30) {
            return;
        }

        rcResult = new RC();

        List<Integer> datas = new ArrayList<>();
        if (isV2) {
            for (int i = 0; i < 18; i++) {
                byte[] valueBytes = ByteUtils.copyRange(payload, i * 2, 2);
                int value = ByteUtils.bytesToShort(valueBytes);
                datas.add(value);
            }
            rcResult.cunAmpMax = datas.get(0);
            rcResult.cunEmergeForce = datas.get(1);
            rcResult.cunWidth = datas.get(2);
            rcResult.cunAwRatio = datas.get(3);
            rcResult.cunVitalPres = datas.get(4);
            rcResult.cunSolid = datas.get(5);
            rcResult.guanAmpMax = datas.get(6);
            rcResult.guanEmergeForce = datas.get(7);
            rcResult.guanWidth = datas.get(8);
            rcResult.guanAwRatio = datas.get(9);
            rcResult.guanVitalPres = datas.get(10);
            rcResult.guanSolid = datas.get(11);
            rcResult.chiAmpMax = datas.get(12);
            rcResult.chiEmergeForce = datas.get(13);
            rcResult.chiWidth = datas.get(14);
            rcResult.chiAwRatio = datas.get(15);
            rcResult.chiVitalPres = datas.get(16);
            rcResult.chiSolid = datas.get(17);

        } else {
            for (int i = 0; i < 15; i++) {
                byte[] valueBytes = ByteUtils.copyRange(payload, i * 2, 2);
                int value = ByteUtils.bytesToShort(valueBytes);
                datas.add(value);
            }
            rcResult.cunAmpMax = datas.get(0);
            rcResult.cunEmergeForce = datas.get(1);
            rcResult.cunWidth = datas.get(2);
            rcResult.cunAwRatio = datas.get(3);
            rcResult.cunVitalPres = datas.get(4);
            rcResult.guanAmpMax = datas.get(5);
            rcResult.guanEmergeForce = datas.get(6);
            rcResult.guanWidth = datas.get(7);
            rcResult.guanAwRatio = datas.get(8);
            rcResult.guanVitalPres = datas.get(9);
            rcResult.chiAmpMax = datas.get(10);
            rcResult.chiEmergeForce = datas.get(11);
            rcResult.chiWidth = datas.get(12);
            rcResult.chiAwRatio = datas.get(13);
            rcResult.chiVitalPres = datas.get(14);
        }


    }

    /**
     * Frames longer than 34 bytes hold 10 samples, otherwise 8; each sample is 3 bytes from offset
     * 8, an unsigned amplitude byte then a 2-byte duration. Minimum lengths are 38 and 32, so a
     * 35- to 37-byte frame counts as extended but is ignored.
     */
    public final void parseRt(byte[] frame) {
        boolean extended = frame.length > 34;
        if (frame.length < (extended ? 38 : 32)) {
            return;
        }

        rtResult = new RT(extended);
        rtResult.samples = new ArrayList<>();
        if (extended) {
            byte[] sampleBytes = ByteUtils.copyRange(frame, 8, 3 * 10);
            for (int i = 0; i < 10; i++) {
                RT.Mai pulseSample = new RT.Mai();
                byte[] levelByte = ByteUtils.copyRange(sampleBytes, i * 3, 1);
                byte[] valueBytes = ByteUtils.copyRange(sampleBytes, 1 + i * 3, 2);
                pulseSample.amplitude = ByteUtils.toUnsigned(levelByte[0]);
                pulseSample.duration = ByteUtils.bytesToShort(valueBytes);
                rtResult.samples.add(pulseSample);

                LogUtil.w("BleController", "level:" + HexUtil.formatHexString(levelByte));
                LogUtil.w("BleController", "level:" + ByteUtils.toUnsigned(levelByte[0]));
                LogUtil.w("BleController", "value:" + HexUtil.formatHexString(valueBytes));
                LogUtil.w("BleController", "value:" + ByteUtils.bytesToShort(valueBytes));
            }
        } else {
            byte[] sampleBytes = ByteUtils.copyRange(frame, 8, 3 * 8);
            for (int i = 0; i < 8; i++) {
                RT.Mai pulseSample = new RT.Mai();
                byte[] levelByte = ByteUtils.copyRange(sampleBytes, i * 3, 1);
                byte[] valueBytes = ByteUtils.copyRange(sampleBytes, 1 + i * 3, 2);
                pulseSample.amplitude = ByteUtils.toUnsigned(levelByte[0]);
                pulseSample.duration = ByteUtils.bytesToShort(valueBytes);
                rtResult.samples.add(pulseSample);

                LogUtil.w("BleController", "level:" + HexUtil.formatHexString(levelByte));
                LogUtil.w("BleController", "level:" + ByteUtils.toUnsigned(levelByte[0]));
                LogUtil.w("BleController", "value:" + HexUtil.formatHexString(valueBytes));
                LogUtil.w("BleController", "value:" + ByteUtils.bytesToShort(valueBytes));
            }
        }
    }

    /**
     * Frames longer than 31 bytes hold four values per position (24 bytes from offset 8, shuChi at
     * 32, heart rate at 34); otherwise three (18 bytes, shuChi at 26, heart rate at 28). Frames of
     * 32 to 34 bytes are ignored.
     */
    public final void parseRf(byte[] frame) {
        boolean extended = frame.length > 31;
        if (frame.length < (extended ? 35 : 29)) {
            return;
        }
        rfResult = new RF();
        byte[] cgcBytes;
        byte[] shuChiBytes;

        rfResult.cgcs = new ArrayList<>();
        if (extended) {
            cgcBytes = ByteUtils.copyRange(frame, 8, 24);
            shuChiBytes = ByteUtils.copyRange(frame, 32, 2);
        } else {
            cgcBytes = ByteUtils.copyRange(frame, 8, 18);
            shuChiBytes = ByteUtils.copyRange(frame, 26, 2);
        }

        for (int i = 0; i < 3; i++) {
            RF.CGC position = new RF.CGC();
            byte[] xianBytes;
            byte[] huaBytes;
            byte[] fuBytes;
            byte[] kongBytes;
            if (extended) {
                xianBytes = ByteUtils.copyRange(cgcBytes, i * 8, 2);
                huaBytes = ByteUtils.copyRange(cgcBytes, i * 8 + 2, 2);
                fuBytes = ByteUtils.copyRange(cgcBytes, i * 8 + 4, 2);
                kongBytes = ByteUtils.copyRange(cgcBytes, i * 8 + 6, 2);
                // Each short is divided by 100, so a raw 1234 becomes 12.34; the single shuChi
                // value is copied into all three positions.
                position.xianRuan = (float) (ByteUtils.bytesToShort(xianBytes)) / 100;
                position.huaXi = (float) (ByteUtils.bytesToShort(huaBytes)) / 100;
                position.fuChen = (float) (ByteUtils.bytesToShort(fuBytes)) / 100;
                position.kongShi = (float) (ByteUtils.bytesToShort(kongBytes)) / 100;
                position.shuChi = (float) (ByteUtils.bytesToShort(shuChiBytes)) / 100;
            } else {
                xianBytes = ByteUtils.copyRange(cgcBytes, i * 6, 2);
                huaBytes = ByteUtils.copyRange(cgcBytes, i * 6 + 2, 2);
                fuBytes = ByteUtils.copyRange(cgcBytes, i * 6 + 4, 2);
                position.xianRuan = (float) (ByteUtils.bytesToShort(xianBytes)) / 100;
                position.huaXi = (float) (ByteUtils.bytesToShort(huaBytes)) / 100;
                position.fuChen = (float) (ByteUtils.bytesToShort(fuBytes)) / 100;
                position.shuChi = (float) (ByteUtils.bytesToShort(shuChiBytes)) / 100;
            }

            rfResult.cgcs.add(position);
        }

        // Read as an unsigned byte, so the heart rate ranges 0 to 255.
        rfResult.heartRate = ByteUtils.toUnsigned(frame[extended ? 34 : 28]);

    }

    public final void parseWave(byte[] frame) {
        LogUtil.w("BleController", "" + HexUtil.formatHexString(frame));
        // Needs at least 15 bytes: heart rate at 8, then two unsigned levels each for cun (9, 10),
        // guan (11, 12) and chi (13, 14).
        if (frame.length > 14) {
            int heartRate = ByteUtils.toUnsigned(frame[8]);
            int[] cun = new int[2];
            cun[0] = ByteUtils.toUnsigned(frame[9]);
            cun[1] = ByteUtils.toUnsigned(frame[10]);
            int[] guan = new int[2];
            guan[0] = ByteUtils.toUnsigned(frame[11]);
            guan[1] = ByteUtils.toUnsigned(frame[12]);
            int[] chi = new int[2];
            chi[0] = ByteUtils.toUnsigned(frame[13]);
            chi[1] = ByteUtils.toUnsigned(frame[14]);

            LogUtil.w("BleController", "" + cun[0] + ",widthLevelCun :" + cun[1]);
            LogUtil.w("BleController", "ampLevelGuan:" + guan[0] + ",widthLevelGuan:" + guan[1]);
            LogUtil.w("BleController", "" + chi[0] + ",widthLevelChi:" + chi[1]);
            if (measureListener != null) {
                // Called straight from the notify path, not posted through handler, so the
                // listener runs on the BLE callback's thread.
                measureListener.onRealTimeWaveGet(cun, guan, chi, heartRate);
            }
        }
    }

    public final void parseJiedai(byte[] data) {
        // Needs six 2-byte shorts from offset 8 to 19.
        if (data.length < 20) {
            return;
        }
        // Set first so later 0x45 frames are ignored; this frame is the one that starts the CSV
        // write and upload.
        pressureReceived = true;

        jiedaiData = new Measurement();

        byte[] effCycleBytes = ByteUtils.copyRange(data, 8, 2);
        jiedaiData.numEffCycle = ByteUtils.bytesToShort(effCycleBytes);

        byte[] featBytes = ByteUtils.copyRange(data, 10, 2);
        // feat, cycleAvg and cycleDiff are divided by 10 and norm by 100, so a raw 256 gives 25.6
        // as feat and 2.56 as norm.
        jiedaiData.feat = (float) ByteUtils.bytesToShort(featBytes) / 10;

        byte[] normBytes = ByteUtils.copyRange(data, 12, 2);
        jiedaiData.norm = (float) ByteUtils.bytesToShort(normBytes) / 100;

        byte[] levelBytes = ByteUtils.copyRange(data, 14, 2);
        jiedaiData.level = ByteUtils.bytesToShort(levelBytes);

        byte[] cycleAvgBytes = ByteUtils.copyRange(data, 16, 2);
        jiedaiData.cycleAvg = (float) ByteUtils.bytesToShort(cycleAvgBytes) / 10;

        byte[] cycleDiffBytes = ByteUtils.copyRange(data, 18, 2);
        jiedaiData.cycleDiff = (float) ByteUtils.bytesToShort(cycleDiffBytes) / 10;

        LogUtil.w("BleController", "jd.num_eff_cycle:" + jiedaiData.numEffCycle);
        LogUtil.w("BleController", "jd.jiedai_feat:" + jiedaiData.feat);
        LogUtil.w("BleController", "jd.jiedai_norm:" + jiedaiData.norm);
        LogUtil.w("BleController", "jd.jiedai_level:" + jiedaiData.level);
        LogUtil.w("BleController", "jd.jiedai_cycle_avg:" + jiedaiData.cycleAvg);
        LogUtil.w("BleController", "jd.jiedai_cycle_diff:" + jiedaiData.cycleDiff);

        saveCsvAndUpload();
    }

    public final void appendCsvRow(byte[] data) {
        // Needs 206 bytes: 96 shorts in 192 bytes from offset 8, a 4-byte int at 200 and a finish
        // short at 204.
        if (data.length < 206) {
            return;
        }
        byte[] jdBytes = ByteUtils.copyRange(data, 8, 3 * 32 * 2);
        byte[] tpBytes = ByteUtils.copyRange(data, 200, 4);
        byte[] finishBytes = ByteUtils.copyRange(data, 204, 2);
        String finish = Integer.toString(ByteUtils.bytesToShort(finishBytes));
        // Each row has 98 columns: finish, the int, then the 96 shorts divided by 100.
        String[] row = new String[98];
        row[0] = finish;
        row[1] = Integer.toString(ByteUtils.bytesToInt(tpBytes));
        for (int i = 0; i < 32 * 3; i++) {
            byte[] bytes = ByteUtils.copyRange(jdBytes, i * 2, 2);
            row[i + 2] = Float.toString((float) ByteUtils.bytesToShort(bytes) / 100);
        }
        // The finish value is also sent as text to pressureListener.
        if (pressureListener != null) {
            pressureListener.onResult(finish);
        }
        LogUtil.w("BleController", "row:" + Arrays.toString(row));
        csvRows.add(row);
    }

    public void saveCsvAndUpload() {
        // With no rows, the timer is stopped and failure reported before any file is written.
        if (csvRows.size() == 0) {
            LogUtil.w("BleController", "CSV无数据或正在测脉中...");

            if (timeoutTimer != null && timeoutCallback != null) {
                timeoutTimer.cancel();
            }
            ToastUtil.show(application, "CSV无数据或正在测脉中...");
            measureListener.onMeasureFailed();
            return;
        }
        String timeString = new SimpleDateFormat("").format(new Date(System.currentTimeMillis()));
        String handString = hand == HAND_LEFT ? "" : "";
        // Kept in the field because uploadCsv builds the object key from it; bleDevice must still
        // be set here.
        csvName = timeString + "_" + bleDevice.getName() + "_" + handString + ".csv";
        // Written under the app cache directory, created first when missing.
        File dir = new File(context.getCacheDir() + csvDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = dir.getAbsolutePath() + File.separator + csvName;
        try (CSVWriter writer = new CSVWriter(new FileWriter(filePath))) {
            writer.writeAll(csvRows);
            if (writer.checkError()) {
                throw writer.getException();
            }
            // Rows are cleared only after a successful write; a write error stops the timer and
            // reports failure without uploading.
            csvRows.clear();
        } catch (IOException e) {
            e.printStackTrace();
            if (timeoutTimer != null && timeoutCallback != null) {
                timeoutTimer.cancel();
            }
            measureListener.onMeasureFailed();
            return;
        }
        LogUtil.w("BleController", "");

        uploadCsv(filePath);
    }

    public final void uploadCsv(String csvPath) {
        // The thread policy is relaxed for the calling thread so the upload call is not stopped by
        // StrictMode checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (measureListener != null) {
            measureListener.onStartDataUploadAndCalculate();
        }
        try {
            // The object key is a fixed prefix plus csvName as set in saveCsvAndUpload.
            String objectKey = "Diabetes_APP/user/yunzhen/heatMap/" + csvName;
            OssClient.getClient().upload(context, objectKey, csvPath, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The report bundles appId, the uuid (used for three fields), platform, SDK
                    // level, device name and the parsed results; any result that never arrived is
                    // passed as null.
                    RS report = RS.Create(appId,
                            uuid,
                            "Android",
                            Build.VERSION.SDK_INT + "",
                            bleDevice.getName(),
                            uuid,
                            uuid,
                            pulseBean,
                            rfResult,
                            rcResult,
                            rtResult);

                    // The raw-data URL is endpoint, bucket and key of the finished request; the
                    // local CSV is deleted on both success and failure.
                    report.heatmap_data_raw_url = OssClient.endpoint+ "/"+request.getBucketName()+"/"+request.getObjectKey();
                    File file = new File(csvPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (measureListener != null) {
                        saveMeasure(report);
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    File file = new File(csvPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Failure is posted to the main looper, while the success path goes on in the
                    // upload callback's own thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(context, "");
                            measureListener.onMeasureFailed();
                        }
                    });

                }
            });
        } catch (ClientException e) {
            e.printStackTrace();
            if (measureListener != null) {
                measureListener.onMeasureFailed();
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            if (measureListener != null) {
                measureListener.onMeasureFailed();
            }
        }
    }

    // 每3秒轮询一次测量结果,61秒后超时
    public final void startPolling(RS report, String reportUrl) {
        // Created once and reused. With 61000 total and 3000 interval it ticks roughly every 3
        // seconds, each tick calling fetchPulseResult; onFinish reports failure unless
        // fetchPulseResult cancelled it first.
        if (timeoutCountDown == null) {
            timeoutCountDown = new CountDownTimer(61 * 1000, 3 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    fetchPulseResult(report, reportUrl);
                }

                @Override
                public void onFinish() {
                    ToastUtil.show(context, "");
                    measureListener.onMeasureFailed();
                }
            };
        }
        timeoutCountDown.start();
    }

    public final void saveMeasure(RS report) {
        // On success polling starts with a report URL whose mid is the measurement uuid; the
        // response text itself is not used.
        HttpUtil.getInstance().init(context).saveMeasure(report, new AuthAwareCallback<String>() {

            @Override
            public void onSuccess(String data) {
                handleSaved(data);
            }

            public void handleSaved(String response) {
                String reportUrl = "https://hybrid.example/report.html#/?mid=" + uuid + "&appId="+ appId+ "&access_session=" + HttpUtil.AUTH_TOKEN +"&lang=CN";
                startPolling(report, reportUrl);
            }

            @Override
            public void onError(String error) {
                LogUtil.w("error", error);
                ToastUtil.show(context, error);
                measureListener.onMeasureFailed();
            }

            @Override
            public void onSessionExpired() {

            }
        });
    }

    public final void fetchPulseResult(RS report, String reportUrl) {

        // The uuid is read back through the singleton. A non-null response stops polling, so only
        // one answer is acted on; a null response leaves polling running for the next tick.
        HttpUtil.getInstance().init(context).fetchPulseResult(getInstance().getUuid(), new AuthAwareCallback<String>() {

            @Override
            public void onSuccess(String data) {
                handlePulseResult(data);
            }

            public void handlePulseResult(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // A nonzero measure_result means the result is ready: the combined result
                        // is fetched and the measurement timer cancelled. Zero or a missing key
                        // reports failure at once.
                        if (jsonObject.has("measure_result") && jsonObject.optInt("measure_result") != 0) {
                            String pulseUrl = "https://hybrid.example/report.html#/image?mid=" + uuid + "&appId="+ appId + "&access_session=" + HttpUtil.AUTH_TOKEN +"&lang=CN";
                            fetchCombinedResult(report, pulseUrl, reportUrl, rawJson, uuid);
                            if (timeoutTimer != null && timeoutCallback != null) {
                                timeoutTimer.cancel();
                            }
                        } else {
                            measureListener.onMeasureFailed();
                            ToastUtil.show(context, "");
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if (timeoutCountDown != null) {
                        timeoutCountDown.cancel();
                        timeoutCountDown = null;
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A request error ends polling and reports failure at once, without waiting for
                // the remaining ticks.
                if (timeoutCountDown != null) {
                    timeoutCountDown.cancel();
                    timeoutCountDown = null;
                }
                measureListener.onMeasureFailed();
            }

            @Override
            public void onSessionExpired() {

            }
        });

    }

    public final void fetchCombinedResult(RS report, String pulseUrl, String reportUrl, String pulseJson, String uuid) {
        HttpUtil.getInstance().init(context).fetchCombinedResult(uuid, new AuthAwareCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> data) {
                LogUtil.w("BleController", "response size:" + data.size());
                // With exactly two strings the second becomes reportData and the first is only
                // logged; any other size uses the first.
                if (data.size() == 2) {
                    LogUtil.w("BleController", "response:" + data.get(0));
                    report.reportData = data.get(1);
                } else {
                    report.reportData = data.get(0);
                }

                measureListener.onPulseResult(report, pulseUrl, reportUrl, pulseJson, BleController.this.uuid);
            }

            @Override
            public void onError(String error) {
                LogUtil.w("BleController", "error:" + error);
                measureListener.onMeasureFailed();
            }

            @Override
            public void onSessionExpired() {

            }
        });
    }

    /**
     * Bands: 20 to 29 reports 30, 10 to 19 reports 20, below 10 reports 10, each once. Entering a
     * band marks all higher bands as sent and rearms lower ones; 30 or more rearms all. Example:
     * 25 sends 30, 15 sends 20, back to 25 sends nothing, 35 rearms everything. A flag is set only
     * when a listener received the notice.
     */
    public final void notifyLowPower(int percent) {
        if (percent < 30 && percent >= 20) {
            if (!lowPower20Sent) {
                if (deviceListener != null) {
                    deviceListener.onLowPowerNotify(30);
                    lowPower20Sent = true;
                }
            }
            lowPower10Sent = false;
            lowPower5Sent = false;
        } else if (percent < 20 && percent >= 10) {
            if (!lowPower10Sent) {
                if (deviceListener != null) {
                    deviceListener.onLowPowerNotify(20);
                    lowPower10Sent = true;
                }
            }
            lowPower20Sent = true;
            lowPower5Sent = false;
        } else if (percent < 10) {
            if (!lowPower5Sent) {
                if (deviceListener != null) {
                    deviceListener.onLowPowerNotify(10);
                    lowPower5Sent = true;
                }
            }
            lowPower20Sent = true;
            lowPower10Sent = true;
        } else {
            lowPower20Sent = false;
            lowPower10Sent = false;
            lowPower5Sent = false;
        }
    }

    /**
     * Receives every raw notification chunk before framing, partial frames included.
     */
    public interface OnDataListener {
        void onData(byte[] data);
    }

}
