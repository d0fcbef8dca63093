package com.vanzoo.ble.helper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.alibaba.fastjson.JSON;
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
import com.vanzoo.ble.remote.BleConnectionListener;
import com.vanzoo.ble.remote.BlePushDataCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the watch SDK's connection helper (a device SDK: not rebuilt); it plays the watch.
 * connection(address) succeeds while the phone's Bluetooth is on and the address is valid. While
 * connected the watch keeps what it is told (settings, user info, reminders, pushes, feature bits,
 * commands) in one map and answers the queries, listeners and syncs from it; its own identity
 * (name, versions, battery, GATT services) is fixed. Commands while disconnected are dropped.
 * Every answer is given at once on the calling thread.
 */
public class BleConnectHelper {
    public static final String NAME = "Stand-in Watch";
    public static final String SOFTWARE_VERSION = "1.0.0";
    public static final String HARDWARE_VERSION = "1.0";
    public static final String PROTOCOL_VERSION = "1";
    public static final int BATTERY = 100;
    private static final int PACKET = 1024;

    private final Application application;
    /** GATT services by UUID: battery level, and firmware and hardware revision (SIG numbers). */
    private final Map<UUID, BluetoothGattService> services = new HashMap<>();
    /** Everything the watch was told, by name. */
    private final Map<String, Object> state = new LinkedHashMap<>();
    /** Recorded periods by kind ("sleep" from startSleep/stopSleep), answered by the syncs. */
    private final Map<String, List<Object>> records = new HashMap<>();
    /** Event listeners by event name. */
    private final Map<String, Consumer<Object>> listeners = new HashMap<>();
    private BleConnectionListener connectionListener;
    private String address;

    public BleConnectHelper(Application application) {
        this.application = application;
        service(0x180F, 0x2A19);
        service(0x180A, 0x2A26, 0x2A27);
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }

    private void service(int number, int... characteristics) {
        BluetoothGattService service = new BluetoothGattService(sig(number), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int c : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(sig(c), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        services.put(service.getUuid(), service);
    }

    /** Stores a value the phone sent; false (nothing kept) while disconnected. */
    private boolean tell(String key, Object value) {
        if (!isConnected()) {
            return false;
        }
        state.put(key, value);
        BleApplication.log(key + " = " + JSON.toJSONString(value));
        if (Integer.valueOf(1).equals(state.get("firmwareLog"))) {
            emit("firmwareLog", key + "=" + JSON.toJSONString(value));
        }
        emit("settingInfo", new LinkedHashMap<>(state));
        return true;
    }

    private void emit(String event, Object value) {
        Consumer<Object> listener = listeners.get(event);
        if (listener != null) {
            listener.accept(value);
        }
    }

    private void answer(Consumer<Object> callback, Object value) {
        if (isConnected()) {
            callback.accept(value);
        }
    }

    private List<Object> records(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public void setBleConnectionListener(BleConnectionListener listener) {
        connectionListener = listener;
    }

    public void connection(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean ok = adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address);
        if (ok) {
            this.address = address;
        }
        if (connectionListener == null) {
            return;
        }
        if (ok) {
            connectionListener.onConnectionSuccess();
            connectionListener.discoveredServices();
        } else {
            connectionListener.onConnectionFail();
        }
    }

    public boolean isConnected() {
        return address != null;
    }

    public String getConnectionBleMacAddress() {
        return address;
    }

    public void disConnection() {
        if (address == null) {
            return;
        }
        address = null;
        if (connectionListener != null) {
            connectionListener.disConnection();
        }
    }

    public void onDestroy() {
        disConnection();
        connectionListener = null;
        listeners.clear();
    }

    public BluetoothGattCharacteristic findCharacteristics(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = services.get(serviceUUID);
        return isConnected() && service != null ? service.getCharacteristic(characteristicUUID) : null;
    }

    public void getDeviceSoftWareVersion(Consumer<Object> callback) {
        answer(callback, SOFTWARE_VERSION);
    }

    public void getDeviceHardWareVersion(Consumer<Object> callback) {
        answer(callback, HARDWARE_VERSION);
    }

    public void getProtocolVersion(Consumer<Object> callback) {
        answer(callback, PROTOCOL_VERSION);
    }

    public void getDeviceName(Consumer<Object> callback) {
        answer(callback, NAME);
    }

    public void getBatteryLevel(Consumer<Object> callback) {
        answer(callback, BATTERY);
    }

    public void getDeviceInfo(Consumer<Object> callback) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", NAME);
        info.put("address", address);
        info.put("softwareVersion", SOFTWARE_VERSION);
        info.put("hardwareVersion", HARDWARE_VERSION);
        info.put("protocolVersion", PROTOCOL_VERSION);
        info.put("battery", BATTERY);
        answer(callback, info);
    }

    public void getPPGdataXYZ(Consumer<Object> callback) {
        answer(callback, records("ppg"));
    }

    public void getDialPlateId(Consumer<Object> callback) {
        answer(callback, state.get("dialPlate"));
    }

    /** The last record of each kind. */
    public void getLastData(Consumer<Object> callback) {
        Map<String, Object> last = new LinkedHashMap<>();
        records.forEach((kind, list) -> {
            if (!list.isEmpty()) {
                last.put(kind, list.get(list.size() - 1));
            }
        });
        answer(callback, last);
    }

    /** Reports the level at once, as a subscription does. */
    public void listenBatteryLevel(Consumer<Object> listener) {
        listeners.put("batteryLevel", listener);
        answer(listener, BATTERY);
    }

    /** Reports all the watch keeps at once and after every change. */
    public void listenSettingInfo(Consumer<Object> listener) {
        listeners.put("settingInfo", listener);
        answer(listener, new LinkedHashMap<>(state));
    }

    public void listenEcgTestData(Consumer<Object> listener) {
        listeners.put("ecgTestData", listener);
    }

    public void listenFeatureOnOffStatus(Consumer<Object> listener) {
        listeners.put("featureOnOffStatus", listener);
    }

    public void listenFirmwareLog(Consumer<Object> listener) {
        listeners.put("firmwareLog", listener);
    }

    public void listenUserInfo(Consumer<Object> listener) {
        listeners.put("userInfo", listener);
    }

    public void listenHandleTestResult(Consumer<Object> listener) {
        listeners.put("handleTestResult", listener);
    }

    public void listenSystemCmd(Consumer<Object> listener) {
        listeners.put("systemCmd", listener);
    }

    public void listenSportCmd(Consumer<Object> listener) {
        listeners.put("sportCmd", listener);
    }

    public void listenHRSCmd(Consumer<Object> listener) {
        listeners.put("HRSCmd", listener);
    }

    public void listenAutoTestConfig(Consumer<Object> listener) {
        listeners.put("autoTestConfig", listener);
    }

    public void setDeviceTime() {
        tell("time", System.currentTimeMillis());
    }

    public void setAutoHeart(int time) {
        tell("autoHeart", time);
    }

    public void setHourAndSystem(int hourSystem) {
        tell("hourSystem", hourSystem);
    }

    public void setLanguage(int language) {
        tell("language", language);
    }

    public void setWeather(WeatherBean weather) {
        tell("weather", weather);
    }

    public void setFindPhone(int time) {
        tell("findPhone", time);
    }

    public void setSedentaryReminder(SedentaryReminderBean reminder) {
        tell("sedentaryReminder", reminder);
    }

    public void setDrinkWaterReminder(DrinkWaterReminderBean reminder) {
        tell("drinkWaterReminder", reminder);
    }

    public void setClockReminder(ClockReminderBean reminder) {
        tell("clockReminder" + reminder.id, reminder);
    }

    public void setNotDisturbMode(NotDisturbBean notDisturb) {
        tell("notDisturb", notDisturb);
    }

    public void setBleTakePicEnable(int enable) {
        tell("takePic", enable);
    }

    public void setEcgTestEnable(int enable) {
        tell("ecgTest", enable);
    }

    public void setHandScreenConfig(HandScreenBean handScreen) {
        tell("handScreen", handScreen);
    }

    public void setTemperatureSystem(int system) {
        tell("temperatureSystem", system);
    }

    public void setFirmwareLogEnable(int enable) {
        tell("firmwareLog", enable);
    }

    public void setFirmwareAudioBtEnable(int enable) {
        tell("firmwareAudioBt", enable);
    }

    public void notifyUploadFeatureOnOffStatus(int features) {
        if (tell("features", features)) {
            emit("featureOnOffStatus", features);
        }
    }

    public void notifyFirmwareUploadDataCmd(int cmd) {
        tell("firmwareUploadCmd", cmd);
    }

    public void setUserInfo(UserBean user) {
        tell("user", user);
    }

    public void getUserInfo() {
        if (isConnected()) {
            emit("userInfo", state.get("user"));
        }
    }

    public void setHandleTest(int scene, int type) {
        tell("handleTest" + type, scene);
    }

    /** Reports the scene of the last test started for the type. */
    public void getHandleTestResult(int type) {
        if (!isConnected()) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("type", type);
        result.put("scene", state.get("handleTest" + type));
        emit("handleTestResult", result);
    }

    /** The watch confirms each command with what it received. */
    public void setSystemCmd(int type) {
        if (tell("systemCmd", type)) {
            emit("systemCmd", type);
        }
    }

    public void setSportCmd(int sportType, int cmd) {
        Map<String, Object> response = new HashMap<>();
        response.put("sportType", sportType);
        response.put("cmd", cmd);
        if (tell("sportCmd", response)) {
            emit("sportCmd", response);
        }
    }

    public void setHRSCmd(int cmd) {
        if (tell("HRSCmd", cmd)) {
            emit("HRSCmd", cmd);
        }
    }

    public void setAutoTestConfig(AutoTestConfig config) {
        if (tell("autoTestConfig" + config.type, config)) {
            emit("autoTestConfig", config);
        }
    }

    public void startSleep() {
        tell("sleepStart", System.currentTimeMillis());
    }

    /** Records the sleep period begun by startSleep. */
    public void stopSleep() {
        Object start = state.get("sleepStart");
        if (start != null && tell("sleepStart", null)) {
            Map<String, Object> period = new LinkedHashMap<>();
            period.put("start", start);
            period.put("end", System.currentTimeMillis());
            records("sleep").add(period);
        }
    }

    /** The watch forgets what it was told and what it recorded. */
    public void unbind() {
        if (isConnected()) {
            state.clear();
            records.clear();
        }
    }

    public void syncSegmentStepData(Consumer<Object> callback) {
        answer(callback, records("segmentStep"));
    }

    public void syncTotalStepData(Consumer<Object> callback) {
        answer(callback, records("totalStep"));
    }

    public void syncSleepData(Consumer<Object> callback) {
        answer(callback, records("sleep"));
    }

    public void syncAutoHeartData(Consumer<Object> callback) {
        answer(callback, records("heart"));
    }

    public void syncAutoEcgData(Consumer<Object> callback) {
        answer(callback, records("ecg"));
    }

    public void syncAutoBloodOxygenData(Consumer<Object> callback) {
        answer(callback, records("bloodOxygen"));
    }

    public void syncAutoBloodPressureData(Consumer<Object> callback) {
        answer(callback, records("bloodPressure"));
    }

    public void syncBodyTemperatureData(Consumer<Object> callback) {
        answer(callback, records("bodyTemperature"));
    }

    public void syncSportData(Consumer<Object> callback) {
        answer(callback, records("sport"));
    }

    public void syncAutoHRVData(Consumer<Object> callback) {
        answer(callback, records("hrv"));
    }

    public void syncAutoPressureData(Consumer<Object> callback) {
        answer(callback, records("pressure"));
    }

    public void pushQRCode(int index, String text) {
        tell("qrCode" + index, text);
    }

    public void pushContacts(List<ContactBean> contacts) {
        tell("contacts", contacts);
    }

    public void pushMessage(MessageBean message) {
        tell("message", message);
    }

    public void pushThirdAppNotification(ThirdAppNotificationBean notification) {
        tell("thirdAppNotification", notification);
    }

    public void pushIncomingCallNotification(IncomingCallNotificationBean notification) {
        tell("incomingCall", notification);
    }

    public void pushCustomDialConfig(CustomDialConfigBean config) {
        tell("customDialConfig", config);
    }

    public void pushDialPlate(String bin, BlePushDataCallback callback) {
        push("dialPlate", bin, callback);
    }

    public void pushCustomDialBg(String bin, BlePushDataCallback callback) {
        push("customDialBg", bin, callback);
    }

    /** Sends the file at path bin in packets, reporting the percentage sent; kept under its file name. */
    private void push(String key, String bin, BlePushDataCallback callback) {
        File file = new File(bin);
        try (InputStream in = new FileInputStream(file)) {
            callback.onPushDataStart();
            byte[] packet = new byte[PACKET];
            long sent = 0;
            for (int n; (n = in.read(packet)) > 0; ) {
                sent += n;
                callback.onPushDataProgress((int) (sent * 100 / file.length()));
            }
        } catch (IOException e) {
            callback.onPushDataError(e.getMessage());
            return;
        }
        tell(key, file.getName());
        callback.onPushDataComplete();
    }

    /** Switches the watch to its boot loader for a firmware upload and confirms it. */
    public void switchToBoot(Consumer<Object> callback) {
        if (tell("boot", 1)) {
            callback.accept(true);
        }
    }
}
