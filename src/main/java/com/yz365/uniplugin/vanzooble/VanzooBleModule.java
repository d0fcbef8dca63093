/*
 * Bridges a vendor Bluetooth Low Energy wearable library into uni-app JavaScript, so a page can
 * scan for devices, connect to one, read and sync health data, change device settings and push
 * files such as dial images to it. Two helpers carry the work: BleScanHelper, built by
 * setupBleScanHelper, drives scanning, and BleConnectHelper, fetched by setupBleConnectHelper,
 * handles everything after a device is found. Results reach JS in three ways: a one-shot
 * UniJSCallback, a kept-alive callback for push progress, or a global event whose payload is
 * wrapped as {"data": value}. setupBleScanHelper must succeed before startScanBle, and
 * setupBleConnectHelper must run before any device call. Device calls do nothing while the connect
 * helper is null, and many of them also do nothing until the device reports a connection.
 */
package com.yz365.uniplugin.vanzooble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.AutoTestConfig;
import com.vanzoo.ble.bean.ClockReminderBean;
import com.vanzoo.ble.bean.ContactBean;
import com.vanzoo.ble.bean.CustomDialConfigBean;
import com.vanzoo.ble.bean.DrinkWaterReminderBean;
import com.vanzoo.ble.bean.HandScreenBean;
import com.vanzoo.ble.bean.IncomingCallNotificationBean;
import com.vanzoo.ble.bean.MessageBean;
import com.vanzoo.ble.bean.NotDisturbBean;
import com.vanzoo.ble.bean.SedentaryReminderBean;
import com.vanzoo.ble.bean.ThirdAppNotificationBean;
import com.vanzoo.ble.bean.UserBean;
import com.vanzoo.ble.bean.WeatherBean;
import com.vanzoo.ble.helper.BleConnectHelper;
import com.vanzoo.ble.remote.BleConnectionListener;
import com.vanzoo.ble.remote.BlePushDataCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VanzooBleModule extends UniModule {

    private static final String TAG = "VanzooBleModule";

    /**
     * Stays null until setupBleScanHelper passes all its Bluetooth checks, and is replaced by each
     * later successful call; startScanBle dereferences it with no null check.
     */
    private BleScanHelper mBleScanHelper;
    /**
     * The gate for nearly every JS method: null before setupBleConnectHelper and again after
     * onDestroy, and while null those methods return at once.
     */
    private BleConnectHelper mBleConnectHelper;
    /**
     * Addresses already reported during the current scan. startScanBle clears it, so each device
     * appears once per scan and again in the next scan.
     */
    private final Set<String> mSeenMacs = new HashSet<>();


    /**
     * Sends a named event to every JS listener registered for that name. The payload map holds the
     * value under "data", and a null value yields an empty map, so JS handlers must read
     * event.data and allow for it being absent.
     */
    private void globalEvent(String event, Object data) {
        Map<String, Object> result = new HashMap<>();
        if (data != null) {
            result.put("data", data);
        }
        // Serialises the whole payload only for this error-level log line; the map handed to the
        // bridge is the unserialised one.
        Log.e(TAG, "globalEvent: " + event + " = " + JSON.toJSONString(result));
        mUniSDKInstance.fireGlobalEventCallback(event, result);
    }

    /**
     * Shapes one-callback progress reporting as {"event": name, "data": value}. "data" is absent
     * for start and complete, so JS must branch on "event" rather than on whether data exists.
     * The callback is kept alive, as one callback takes every event of a push.
     */
    private void pushDataCallback(UniJSCallback callback, String event, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("event", event);
        if (data != null) {
            result.put("data", data);
        }
        callback.invokeAndKeepAlive(result);
    }

    /**
     * Opens the system Bluetooth settings screen through the instance context, so the user can
     * turn Bluetooth on after setupBleScanHelper has reported it off.
     */
    @UniJSMethod(uiThread = false)
    public void openBluetoothSetting() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        mUniSDKInstance.getContext().startActivity(intent);
    }


    /**
     * Returns null on success, or a short message string naming the first check that failed:
     * context not an Activity, no BluetoothManager, no adapter, or Bluetooth switched off. JS
     * should treat any non-null return as failure, because no scan helper was created.
     */
    @UniJSMethod(uiThread = false)
    public String setupBleScanHelper() {
        Context context = mUniSDKInstance.getContext();
        // BleScanHelper is built from an Activity, so a context of any other kind stops setup
        // here.
        if (!(context instanceof Activity)) {
            return "Context不是Activity";
        }
        Activity activity = (Activity) context;
        BluetoothManager bluetoothManager = ActivityCompat.getSystemService(activity, BluetoothManager.class);
        if (bluetoothManager == null) {
            return "未获取到BluetoothManager";
        }
        BluetoothAdapter defaultAdapter = bluetoothManager.getAdapter();
        if (defaultAdapter == null) {
            return "未获取到BluetoothAdapter";
        }
        // Bluetooth must already be on when setup runs. A failure here leaves mBleScanHelper as it
        // was, which is null on the first call.
        if (!defaultAdapter.isEnabled()) {
            return "蓝牙未开启";
        }
        mBleScanHelper = new BleScanHelper(activity);
        // The listener turns scan results into global events. It filters out devices that cannot
        // be connected and devices already reported, so JS receives one bleDeviceScanNext per
        // address and then one bleDeviceScanFinish.
        mBleScanHelper.setOnScanListener(new BleScanHelper.onScanListener() {
            @Override
            public void onNext(BleDevice bleDevice) {
                if (bleDevice.isConnectable()) {
                    BluetoothDevice device = bleDevice.getDevice();
                    if (device != null) {
                        String address = device.getAddress();
                        // Set.add returns false for an address already present. If one watch
                        // advertises five times during a scan, add succeeds only the first time,
                        // so JS gets one event instead of five.
                        if (mSeenMacs.add(address)) {
                            Map<String, Object> map = new HashMap<>();
                            // getName can return null for a device that has not advertised a name,
                            // so JS may receive a null name next to a valid address.
                            map.put("name", device.getName());
                            map.put("address", device.getAddress());
                            // bondState is the raw integer bond-state constant from
                            // BluetoothDevice, passed through without mapping.
                            map.put("bondState", device.getBondState());
                            globalEvent("bleDeviceScanNext", map);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // The finish event carries no value, so JS receives an empty payload with no
                // "data" key.
                globalEvent("bleDeviceScanFinish", null);
            }
        });
        return null;
    }

    /**
     * Idempotent: once a helper exists, further calls return early. After onDestroy clears the
     * field, the next call runs library initialisation again and fetches a fresh helper.
     */
    @UniJSMethod(uiThread = false)
    public void setupBleConnectHelper() {
        if (mBleConnectHelper!=null) {
            return;
        }
        // The library is initialised with the application object held by WXEnvironment rather than
        // the page context, and debug logging is switched on every time.
        BleApplication.init(WXEnvironment.sApplication);
        BleApplication.setDebugEnable(true);
        mBleConnectHelper = BleApplication.getBleConnectHelper();
    }

    /**
     * The duration is passed to BleScanHelper unchanged. Clearing the seen set before the scan
     * starts lets devices found in an earlier scan be reported again.
     */
    @UniJSMethod(uiThread = false)
    public void startScanBle(int time) {
        Log.e(TAG, "startScanBle: time= "+time );
        mSeenMacs.clear();
        mBleScanHelper.startScanBle(time);
    }

    /**
     * Returns one of two strings rather than a boolean. A missing helper counts as "unconnected",
     * so JS cannot tell it apart from a disconnected device.
     */
    @UniJSMethod(uiThread = false)
    public String isConnected() {
        if (mBleConnectHelper == null) {
            return "unconnected";
        }
        boolean connected = mBleConnectHelper.isConnected();
        if (connected) {
            return "connected";
        }
        return "unconnected";
    }

    /**
     * Starts a connection only when a helper exists and no device is connected; otherwise the
     * address is ignored. The outcome is reported through bleConnection events, which fire only if
     * setBleConnectionListener has been called on this helper.
     */
    @UniJSMethod(uiThread = false)
    public void connection(String address) {
        if (mBleConnectHelper == null) {
            return;
        }
        boolean connected = mBleConnectHelper.isConnected();
        if (!connected) {
            mBleConnectHelper.connection(address);
        }
    }

    /**
     * Releases the library helper and clears the field. Every device method then does nothing
     * until setupBleConnectHelper runs again, and the connection listener must also be set again
     * on the new helper.
     */
    @UniJSMethod(uiThread = false)
    public void onDestroy() {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.onDestroy();
        mBleConnectHelper = null;
    }

    /**
     * Returns null when no helper exists; otherwise returns whatever address the library reports.
     */
    @UniJSMethod(uiThread = false)
    public String getConnectionBleMacAddress() {
        if (mBleConnectHelper == null) {
            return null;
        }
        return mBleConnectHelper.getConnectionBleMacAddress();
    }

    /**
     * Requests a disconnect only while connected, so calling it repeatedly or before any
     * connection has no effect.
     */
    @UniJSMethod(uiThread = false)
    public void disConnection() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.disConnection();
            }
        }
    }

    /**
     * Routes all four connection callbacks into a single "bleConnection" global event, with the
     * callback name as the data string, for example {"data": "discoveredServices"}. It does
     * nothing before setupBleConnectHelper, so call it after setup and again after any onDestroy.
     */
    @UniJSMethod(uiThread = false)
    public void setBleConnectionListener() {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.setBleConnectionListener(new BleConnectionListener() {
            @Override
            public void onConnectionSuccess() {
                globalEvent("bleConnection", "onConnectionSuccess");
            }

            @Override
            public void onConnectionFail() {
                globalEvent("bleConnection", "onConnectionFail");
            }


            @Override
            public void disConnection() {
                globalEvent("bleConnection", "disConnection");
            }

            @Override
            public void discoveredServices() {
                globalEvent("bleConnection", "discoveredServices");
            }
        });
    }

    /**
     * Looks up a characteristic on the connected device and returns the library result as a JSON
     * string, or null when no helper exists. There is no connection check here.
     */
    @UniJSMethod(uiThread = false)
    public String findCharacteristics(String serviceUUID, String characteristicUUID) {
        if (mBleConnectHelper == null) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException for a string not in the 8-4-4-4-12 hex
        // form, and that exception propagates to the JS call.
        UUID servUUID = UUID.fromString(serviceUUID);
        UUID charUUID = UUID.fromString(characteristicUUID);
        return JSON.toJSONString(mBleConnectHelper.findCharacteristics(servUUID, charUUID));
    }

    /**
     * Like the other getters below, this answers only while connected. In any other state the
     * callback is never invoked, so a JS caller waiting on it gets no reply.
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceSoftWareVersion(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                // callback::invoke passes the library value through as it is, while getDeviceInfo
                // and the sync methods first serialise their result to a JSON string.
                mBleConnectHelper.getDeviceSoftWareVersion(callback::invoke);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceHardWareVersion(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getDeviceHardWareVersion(callback::invoke);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getProtocolVersion(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getProtocolVersion(callback::invoke);
            }
        }
    }

    /**
     * The device-info object is serialised to a JSON string, so JS must parse it before reading
     * fields.
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceInfo(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getDeviceInfo(bean -> {
                    callback.invoke(JSON.toJSONString(bean));
                });
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceName(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getDeviceName(callback::invoke);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void getBatteryLevel(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getBatteryLevel(callback::invoke);
            }
        }
    }

    /**
     * Registers a listener instead of reading once: every later battery report fires a
     * "batteryLevel" global event carrying the percentage. Registration happens only while
     * connected.
     */
    @UniJSMethod(uiThread = false)
    public void listenBatteryLevel() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.listenBatteryLevel(percentage -> globalEvent("batteryLevel", percentage));
            }
        }
    }

    /**
     * Each setting-info report from the library fires a "settingInfo" global event with the value
     * passed through unserialised.
     */
    @UniJSMethod(uiThread = false)
    public void listenSettingInfo() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.listenSettingInfo(info -> globalEvent("settingInfo", info));
            }
        }
    }


    /**
     * Needs only the helper, not a live connection. The PPG result is serialised to a JSON string
     * before it reaches the callback.
     */
    @UniJSMethod(uiThread = false)
    public void getPPGdataXYZ(UniJSCallback callback) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.getPPGdataXYZ(bean -> callback.invoke(JSON.toJSONString(bean)));
    }

    /**
     * The dial-plate id result is sent to the callback as a JSON string, and only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void getDialPlateId(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getDialPlateId(bean -> callback.invoke(JSON.toJSONString(bean)));
            }
        }
    }

    /**
     * Takes no argument, so the time written to the device is chosen inside the library.
     */
    @UniJSMethod(uiThread = false)
    public void setDeviceTime() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setDeviceTime();
            }
        }
    }

    /**
     * The interval is passed through unchecked; validating its range is left to the library or
     * device.
     */
    @UniJSMethod(uiThread = false)
    public void setAutoHeart(int time) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setAutoHeart(time);
            }
        }
    }

    /**
     * Passes the hour-system flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setHourAndSystem(int hourSystem) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setHourAndSystem(hourSystem);
            }
        }
    }

    /**
     * Passes the language code through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setLanguage(int language) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setLanguage(language);
            }
        }
    }

    /**
     * Builds a WeatherBean from ten integer keys: the current weather, temperature and low/high
     * range, then two more weather/low/high triples named with suffixes 1 and 2. A null object is
     * ignored.
     */
    @UniJSMethod(uiThread = false)
    public void setWeather(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    // getInteger returns null for a missing key, so JS must supply every key the
                    // bean needs.
                    WeatherBean weatherBean = new WeatherBean(json.getInteger("weather"),
                            json.getInteger("temperature"),
                            json.getInteger("lowTemperature"),
                            json.getInteger("highTemperature"),
                            json.getInteger("weather1"),
                            json.getInteger("lowTemperature1"),
                            json.getInteger("highTemperature1"),
                            json.getInteger("weather2"),
                            json.getInteger("lowTemperature2"),
                            json.getInteger("highTemperature2"));
                    mBleConnectHelper.setWeather(weatherBean);
                }
            }
        }
    }

    /**
     * Passes the time value straight to the library while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setFindPhone(int time) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setFindPhone(time);
            }
        }
    }

    /**
     * Reads eleven integer keys: the enable flag, an active window as start and end hour and
     * minute, an interval, a separate do-not-disturb window, and a step threshold. A null object
     * is ignored.
     */
    @UniJSMethod(uiThread = false)
    public void setSedentaryReminder(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    SedentaryReminderBean sedentaryReminderBean = new SedentaryReminderBean(
                            json.getInteger("enable"),
                            json.getInteger("startHour"),
                            json.getInteger("startMin"),
                            json.getInteger("endHour"),
                            json.getInteger("endMin"),
                            json.getInteger("interval"),
                            json.getInteger("notDisturbStartHour"),
                            json.getInteger("notDisturbStartMin"),
                            json.getInteger("notDisturbEndHour"),
                            json.getInteger("notDisturbEndMin"),
                            json.getInteger("stepThreshold")
                    );
                    mBleConnectHelper.setSedentaryReminder(sedentaryReminderBean);
                }
            }
        }
    }

    /**
     * Uses the same key layout as setSedentaryReminder but without stepThreshold, so there are ten
     * keys.
     */
    @UniJSMethod(uiThread = false)
    public void setDrinkWaterReminder(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    DrinkWaterReminderBean drinkWaterReminderBean = new DrinkWaterReminderBean(
                            json.getInteger("enable"),
                            json.getInteger("startHour"),
                            json.getInteger("startMin"),
                            json.getInteger("endHour"),
                            json.getInteger("endMin"),
                            json.getInteger("interval"),
                            json.getInteger("notDisturbStartHour"),
                            json.getInteger("notDisturbStartMin"),
                            json.getInteger("notDisturbEndHour"),
                            json.getInteger("notDisturbEndMin")
                    );
                    mBleConnectHelper.setDrinkWaterReminder(drinkWaterReminderBean);
                }
            }
        }
    }

    /**
     * Reads twelve integer keys: an id, an enable flag, hour and min, oneTimeEnable, and seven
     * flags from day1Enable to day7Enable for the weekly repeat.
     */
    @UniJSMethod(uiThread = false)
    public void setClockReminder(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    ClockReminderBean clockReminderBean = new ClockReminderBean(
                            json.getInteger("id"),
                            json.getInteger("enable"),
                            json.getInteger("hour"),
                            json.getInteger("min"),
                            json.getInteger("oneTimeEnable"),
                            json.getInteger("day1Enable"),
                            json.getInteger("day2Enable"),
                            json.getInteger("day3Enable"),
                            json.getInteger("day4Enable"),
                            json.getInteger("day5Enable"),
                            json.getInteger("day6Enable"),
                            json.getInteger("day7Enable")
                    );
                    mBleConnectHelper.setClockReminder(clockReminderBean);
                }
            }
        }
    }

    /**
     * Reads five integer keys: an enable flag plus a window given as startHour, startMin, endHour
     * and endMin.
     */
    @UniJSMethod(uiThread = false)
    public void setNotDisturbMode(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    NotDisturbBean notDisturbBean = new NotDisturbBean(
                            json.getInteger("enable"),
                            json.getInteger("startHour"),
                            json.getInteger("startMin"),
                            json.getInteger("endHour"),
                            json.getInteger("endMin")
                    );
                    mBleConnectHelper.setNotDisturbMode(notDisturbBean);
                }
            }
        }
    }

    /**
     * Needs only the helper, not a live connection, like stopSleep below.
     */
    @UniJSMethod(uiThread = false)
    public void startSleep() {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.startSleep();
    }

    @UniJSMethod(uiThread = false)
    public void stopSleep() {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.stopSleep();
    }

    /**
     * Passes the unbind request to the library only while a device is connected.
     */
    @UniJSMethod(uiThread = false)
    public void unbind() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.unbind();
            }
        }
    }

    /**
     * Passes the enable flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setBleTakePicEnable(int enable) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setBleTakePicEnable(enable);
            }
        }
    }

    /**
     * Passes the enable flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setEcgTestEnable(int enable) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setEcgTestEnable(enable);
            }
        }
    }

    /**
     * Each ECG sample report is serialised to a JSON string before being fired as "ecgTestData",
     * so event.data is a string JS must parse.
     */
    @UniJSMethod(uiThread = false)
    public void listenEcgTestData() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.listenEcgTestData(data -> globalEvent("ecgTestData", JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Uses the same five-key window shape as setNotDisturbMode.
     */
    @UniJSMethod(uiThread = false)
    public void setHandScreenConfig(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    HandScreenBean handScreenBean = new HandScreenBean(
                            json.getInteger("enable"),
                            json.getInteger("startHour"),
                            json.getInteger("startMin"),
                            json.getInteger("endHour"),
                            json.getInteger("endMin")
                    );
                    mBleConnectHelper.setHandScreenConfig(handScreenBean);
                }
            }
        }
    }

    /**
     * Passes the temperature-unit flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setTemperatureSystem(int system) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setTemperatureSystem(system);
            }
        }
    }

    /**
     * Each sync method below hands the library's result to the callback once, as a JSON string,
     * and only while connected; the callback is not kept alive.
     */
    @UniJSMethod(uiThread = false)
    public void syncSegmentStepData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncSegmentStepData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends total step data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncTotalStepData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncTotalStepData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends sleep data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncSleepData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncSleepData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends automatic heart-rate data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncAutoHeartData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncAutoHeartData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends automatic ECG data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncAutoEcgData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncAutoEcgData(data -> {
                    callback.invoke(JSON.toJSONString(data));
                });
            }
        }
    }

    /**
     * Sends automatic blood-oxygen data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncAutoBloodOxygenData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncAutoBloodOxygenData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends automatic blood-pressure data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncAutoBloodPressureData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncAutoBloodPressureData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends body-temperature data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncBodyTemperatureData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncBodyTemperatureData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends sport data to the callback as a JSON string, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void syncSportData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.syncSportData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Sends the library's latest-data result to the callback as a JSON string, only while
     * connected.
     */
    @UniJSMethod(uiThread = false)
    public void getLastData(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.getLastData(data -> callback.invoke(JSON.toJSONString(data)));
            }
        }
    }

    /**
     * Accepts slot indexes 0 to 12 inclusive, which is 13 slots, and non-empty text. A call with
     * index 13, a negative index, or null or empty text returns without sending anything and
     * without reporting an error.
     */
    @UniJSMethod(uiThread = false)
    public void pushQRCode(int index, String text) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (index >= 0 && index <= 12) {
                    if (!TextUtils.isEmpty(text)) {
                        mBleConnectHelper.pushQRCode(index, text);
                    }
                }
            }
        }
    }

    /**
     * Each array element must be an object with "name" and "phone" strings. A null array is
     * ignored, but an empty array still pushes an empty list to the device.
     */
    @UniJSMethod(uiThread = false)
    public void pushContacts(JSONArray json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    List<ContactBean> list = new ArrayList<>();
                    // This check only skips the loop: an empty array still reaches pushContacts
                    // below with an empty list.
                    if (!json.isEmpty()) {
                        for (int i = 0; i < json.size(); i++) {
                            JSONObject jsonObject = json.getJSONObject(i);
                            ContactBean entity = new ContactBean(jsonObject.getString("name"), jsonObject.getString("phone"));
                            list.add(entity);
                        }
                    }
                    mBleConnectHelper.pushContacts(list);
                }
            }
        }
    }

    /**
     * "time" is read as a Long, so JS can pass a millisecond timestamp without int overflow.
     */
    @UniJSMethod(uiThread = false)
    public void pushMessage(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    MessageBean entity = new MessageBean(
                            json.getString("name"),
                            json.getString("phone"),
                            json.getLong("time"),
                            json.getString("content")
                    );
                    mBleConnectHelper.pushMessage(entity);
                }
            }
        }
    }

    /**
     * Reads appIndex as an integer and time as a Long, alongside the sender and content strings.
     */
    @UniJSMethod(uiThread = false)
    public void pushThirdAppNotification(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    ThirdAppNotificationBean entity = new ThirdAppNotificationBean(
                            json.getInteger("appIndex"),
                            json.getString("sendUser"),
                            json.getLong("time"),
                            json.getString("content")
                    );
                    mBleConnectHelper.pushThirdAppNotification(entity);
                }
            }
        }
    }

    /**
     * Reads the caller's name and phone, a Long time, and an integer type.
     */
    @UniJSMethod(uiThread = false)
    public void pushIncomingCallNotification(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    IncomingCallNotificationBean entity = new IncomingCallNotificationBean(
                            json.getString("name"),
                            json.getString("phone"),
                            json.getLong("time"),
                            json.getInteger("type")
                    );
                    mBleConnectHelper.pushIncomingCallNotification(entity);
                }
            }
        }
    }

    /**
     * Streams a dial file identified by the bin string. One kept-alive callback receives every
     * stage through pushDataCallback: a start event, progress events with an integer, then either
     * complete or an error carrying the message text. A null or empty bin sends nothing.
     */
    @UniJSMethod(uiThread = false)
    public void pushDialPlate(String bin, UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (!TextUtils.isEmpty(bin)) {
                    mBleConnectHelper.pushDialPlate(bin, new BlePushDataCallback() {
                        @Override
                        public void onPushDataStart() {
                            pushDataCallback(callback, "onPushDataStart", null);
                        }

                        @Override
                        public void onPushDataProgress(int progress) {
                            pushDataCallback(callback, "onPushDataProgress", progress);
                        }

                        @Override
                        public void onPushDataComplete() {
                            pushDataCallback(callback, "onPushDataComplete", null);
                        }

                        @Override
                        public void onPushDataError(String message) {
                            pushDataCallback(callback, "onPushDataError", message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same progress protocol as pushDialPlate, including the non-empty bin check and a single
     * kept-alive callback, but for a custom dial background.
     */
    @UniJSMethod(uiThread = false)
    public void pushCustomDialBg(String bin, UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (!TextUtils.isEmpty(bin)) {
                    mBleConnectHelper.pushCustomDialBg(bin, new BlePushDataCallback() {
                        @Override
                        public void onPushDataStart() {
                            pushDataCallback(callback, "onPushDataStart", null);
                        }

                        @Override
                        public void onPushDataProgress(int progress) {
                            pushDataCallback(callback, "onPushDataProgress", progress);
                        }

                        @Override
                        public void onPushDataComplete() {
                            pushDataCallback(callback, "onPushDataComplete", null);
                        }

                        @Override
                        public void onPushDataError(String message) {
                            pushDataCallback(callback, "onPushDataError", message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads four integer keys describing where and in what colour the custom dial shows its time
     * and data.
     */
    @UniJSMethod(uiThread = false)
    public void pushCustomDialConfig(JSONObject json) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                if (json != null) {
                    CustomDialConfigBean entity = new CustomDialConfigBean(
                            json.getInteger("timePosition"),
                            json.getInteger("timeUpData"),
                            json.getInteger("timeDownData"),
                            json.getInteger("textColor")
                    );
                    mBleConnectHelper.pushCustomDialConfig(entity);
                }
            }
        }
    }

    /**
     * The library's answer goes to the callback unchanged, only while connected.
     */
    @UniJSMethod(uiThread = false)
    public void switchToBoot(UniJSCallback callback) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.switchToBoot(callback::invoke);
            }
        }
    }

    /**
     * Packs five flags into one int. With alipay=1, payMethod=0, vibrationMode=1, digitalDial=1
     * and isSupportA2d=1 the result is 1+4+8+128 = 141, and bits 4 to 6 stay clear. Flags are
     * expected to be 0 or 1: vibrationMode=2 shifts to 8 and reads the same as digitalDial=1.
     */
    @UniJSMethod(uiThread = false)
    public void notifyUploadFeatureOnOffStatus(int alipay,
                                               int payMethod,
                                               int vibrationMode,
                                               int digitalDial,
                                               int isSupportA2d) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                // each flag occupies its own bit: 0, 1, 2, 3 and 7
                int features = 0;
                features |= (alipay << 0);
                features |= (payMethod << 1);
                features |= (vibrationMode << 2);
                features |= (digitalDial << 3);
                features |= (isSupportA2d << 7);
                mBleConnectHelper.notifyUploadFeatureOnOffStatus(features);
            }
        }
    }

    /**
     * Each status report is serialised to a JSON string and fired as "featureOnOffStatus".
     */
    @UniJSMethod(uiThread = false)
    public void listenFeatureOnOffStatus() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.listenFeatureOnOffStatus(bean -> globalEvent("featureOnOffStatus", JSON.toJSONString(bean)));
            }
        }
    }

    /**
     * Passes the firmware log enable flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setFirmwareLogEnable(int enable) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setFirmwareLogEnable(enable);
            }
        }
    }

    /**
     * Each firmware log line is fired as a "firmwareLog" global event; logs flow only after
     * setFirmwareLogEnable has been sent and while this listener is registered.
     */
    @UniJSMethod(uiThread = false)
    public void listenFirmwareLog() {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.listenFirmwareLog(log -> globalEvent("firmwareLog", log));
            }
        }
    }

    /**
     * Passes the flag through unchanged while connected.
     */
    @UniJSMethod(uiThread = false)
    public void setFirmwareAudioBtEnable(int enable) {
        if (mBleConnectHelper != null) {
            if (mBleConnectHelper.isConnected()) {
                mBleConnectHelper.setFirmwareAudioBtEnable(enable);
            }
        }
    }


    /**
     * Needs only the helper, not a live connection. It reads sex, height and weight plus the birth
     * date as year, month and day, all integers, and ignores a null object.
     */
    @UniJSMethod(uiThread = false)
    public void setUserInfo(JSONObject json) {
        if (mBleConnectHelper == null) {
            return;
        }
        if (json != null) {
            UserBean userBean = new UserBean(
                    json.getInteger("sex"),
                    json.getInteger("height"),
                    json.getInteger("weight"),
                    json.getInteger("year"),
                    json.getInteger("month"),
                    json.getInteger("day")
            );
            mBleConnectHelper.setUserInfo(userBean);
        }
    }

    /**
     * Takes no callback, so JS sees user info only through the "userInfo" event that
     * listenUserInfo registers.
     */
    @UniJSMethod(uiThread = false)
    public void getUserInfo() {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.getUserInfo();
    }

    @UniJSMethod(uiThread = false)
    public void listenUserInfo() {
        if (mBleConnectHelper == null) {
            return;
        }
        // The user object is passed to the event unserialised, unlike the JSON strings built for
        // the ECG and feature-status events.
        mBleConnectHelper.listenUserInfo(userBean -> globalEvent("userInfo", userBean));
    }

    /**
     * This command, getHandleTestResult and setSystemCmd below need only the helper; replies reach
     * JS through the matching listen method's global event.
     */
    @UniJSMethod(uiThread = false)
    public void setHandleTest(int scene, int type) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.setHandleTest(scene, type);
    }

    /**
     * Sends the request with the type code; any result reaches JS through the "handleTestResult"
     * event registered below.
     */
    @UniJSMethod(uiThread = false)
    public void getHandleTestResult(int type) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.getHandleTestResult(type);
    }

    @UniJSMethod(uiThread = false)
    public void listenHandleTestResult() {
        if (mBleConnectHelper == null) {
            return;
        }
        // Each result the library reports is fired as "handleTestResult" with the value passed
        // through as it is.
        mBleConnectHelper.listenHandleTestResult(result -> globalEvent("handleTestResult", result));
    }

    /**
     * Passes the command type through unchanged; replies arrive through the "systemCmd" event
     * registered below.
     */
    @UniJSMethod(uiThread = false)
    public void setSystemCmd(int type) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.setSystemCmd(type);
    }

    @UniJSMethod(uiThread = false)
    public void listenSystemCmd() {
        if (mBleConnectHelper == null) {
            return;
        }
        // Each system command from the library fires "systemCmd" with the type value.
        mBleConnectHelper.listenSystemCmd(type -> globalEvent("systemCmd", type));
    }

    /**
     * Sends the sport type and command code together; responses arrive through the "sportCmd"
     * event.
     */
    @UniJSMethod(uiThread = false)
    public void setSportCmd(int sportType, int cmd) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.setSportCmd(sportType, cmd);
    }

    @UniJSMethod(uiThread = false)
    public void listenSportCmd() {
        if (mBleConnectHelper == null) {
            return;
        }
        // Each sport-command response is fired as "sportCmd" without serialisation.
        mBleConnectHelper.listenSportCmd(response -> globalEvent("sportCmd", response));
    }

    @UniJSMethod(uiThread = false)
    public void setHRSCmd(int cmd) {
        if (mBleConnectHelper == null) {
            return;
        }
        // Passes the command code through unchanged; responses arrive through the "HRSCmd" event.
        mBleConnectHelper.setHRSCmd(cmd);
    }

    @UniJSMethod(uiThread = false)
    public void listenHRSCmd() {
        if (mBleConnectHelper == null) {
            return;
        }
        // Each response is fired as "HRSCmd"; the event name is case-sensitive on the JS side.
        mBleConnectHelper.listenHRSCmd(response -> globalEvent("HRSCmd", response));
    }

    /**
     * Logs the raw input, then builds an AutoTestConfig from integer keys type, enable and
     * interval. Only the helper is required, not a connection.
     */
    @UniJSMethod(uiThread = false)
    public void setAutoTestConfig(JSONObject json) {
        if (mBleConnectHelper == null) {
            return;
        }
        if (json != null) {
            Log.e(TAG, "setAutoTestConfig: " + json);
            AutoTestConfig config = new AutoTestConfig(
                    json.getInteger("type"),
                    json.getInteger("enable"),
                    json.getInteger("interval")
            );
            mBleConnectHelper.setAutoTestConfig(config);
        }
    }

    @UniJSMethod(uiThread = false)
    public void listenAutoTestConfig() {
        if (mBleConnectHelper == null) {
            return;
        }
        // Each configuration report fires "autoTestConfig" with the value unserialised.
        mBleConnectHelper.listenAutoTestConfig(result -> globalEvent("autoTestConfig", result));
    }

    /**
     * Unlike the earlier sync methods, this one and syncAutoPressureData skip the connection
     * check. The result still reaches the callback once as a JSON string.
     */
    @UniJSMethod(uiThread = false)
    public void syncAutoHRVData(UniJSCallback callback) {
        if (mBleConnectHelper == null) {
            return;
        }
        mBleConnectHelper.syncAutoHRVData(result -> callback.invoke(JSON.toJSONString(result)));
    }

    @UniJSMethod(uiThread = false)
    public void syncAutoPressureData(UniJSCallback callback) {
        if (mBleConnectHelper == null) {
            return;
        }
        // Sends pressure data to the callback as a JSON string, with only the helper required.
        mBleConnectHelper.syncAutoPressureData(result -> callback.invoke(JSON.toJSONString(result)));
    }

    @UniJSMethod(uiThread = false)
    public void notifyFirmwareUploadDataCmd(int cmd) {
        if (mBleConnectHelper == null) {
            return;
        }
        // Passes the command code through unchanged, with only the helper required.
        mBleConnectHelper.notifyFirmwareUploadDataCmd(cmd);
    }
}
