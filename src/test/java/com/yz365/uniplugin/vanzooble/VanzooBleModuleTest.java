/*
 * Drives VanzooBleModule under Robolectric with a real Activity, an enabled shadow Bluetooth
 * adapter and a UniSDKInstance whose event sink records each global event as text. Tests call the
 * module in the order it needs: set up a helper, then the connection listener, then a connection,
 * and only then the watch commands. Scan tests feed adverts to the shadow LE scanner and pump
 * every looper. Other tests read the outcome from the events list or from the results list that
 * callbacks fill.
 */
package com.yz365.uniplugin.vanzooble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VanzooBleModuleTest {
    /**
     * The address a successful connection is expected to report back through
     * getConnectionBleMacAddress.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /** Every global event as "name json-of-data". */
    private final List<String> events = new ArrayList<>();
    /** Every callback result. */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private BluetoothAdapter adapter;
    private VanzooBleModule module;

    @Before
    public void setUp() {
        // setup() runs the activity through its lifecycle; the scan helper refuses a non-Activity
        // context, as the scan test checks.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A static field, so it is set again in every test before any module is built.
        WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Enabled by default; tests that need it off switch it back themselves.
        shadowOf(adapter).setEnabled(true);
        module = module(activity);
    }

    /**
     * Both instance fields point at one UniSDKInstance, so events are recorded whichever field the
     * module reads; each is stored as the name, a space and the JSON of the data's "data" entry,
     * so an event without data reads "name null".
     */
    private VanzooBleModule module(Context context) {
        VanzooBleModule m = new VanzooBleModule();
        m.mUniSDKInstance = m.mWXSDKInstance = new UniSDKInstance(context,
                (event, data) -> events.add(event + " " + JSON.toJSONString(data.get("data"))));
        return m;
    }

    /**
     * Helper, listener, then connection is the order the module needs; clearing drops the
     * connection events so later asserts see only the call under test.
     */
    private void connect() {
        module.setupBleConnectHelper();
        module.setBleConnectionListener();
        module.connection(MAC);
        events.clear();
    }

    /**
     * connectable becomes ScanResult event type 1 or 0, whose lowest bit is the platform's
     * connectable flag; the scan test uses a non-connectable advert to check it is skipped.
     */
    private ScanResult advert(String mac, boolean connectable, int rssi) {
        // manufacturer data of company 0x5848, the scan filter's id
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, (byte) 0xFF, 0x48, 0x58});
        return new ScanResult(adapter.getRemoteDevice(mac), connectable ? 1 : 0, 1, 0, 255, 127, rssi, 0, record, 0);
    }

    /**
     * Every looper is idled, then main once more, because work run on a background looper can post
     * its result to main.
     */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openBluetoothSettingStartsTheSettingsScreen() {
        module.openBluetoothSetting();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scanReportsEachConnectableDeviceOncePerScan() {
        // Each setup failure returns a message and success returns null: a non-Activity context is
        // rejected first, then a disabled adapter.
        assertEquals("Context不是Activity", module(RuntimeEnvironment.getApplication()).setupBleScanHelper());
        shadowOf(adapter).setEnabled(false);
        assertEquals("蓝牙未开启", module.setupBleScanHelper());
        shadowOf(adapter).setEnabled(true);
        assertNull(module.setupBleScanHelper());

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // EE:01 comes twice with different rssi and EE:03 is not connectable, so exactly two
        // device events are expected per scan.
        scanner.addScanResult(advert("AA:BB:CC:DD:EE:01", true, -60));
        scanner.addScanResult(advert("AA:BB:CC:DD:EE:01", true, -50)); // seen twice
        scanner.addScanResult(advert("AA:BB:CC:DD:EE:02", true, -70));
        scanner.addScanResult(advert("AA:BB:CC:DD:EE:03", false, -40));
        // Runs twice to show that a device already reported in one scan is reported again in the
        // next.
        for (int scan = 0; scan < 2; scan++) {
            events.clear();
            module.startScanBle(1000);
            idleAll();
            assertEquals(events.toString(), 2, events.size());
            assertTrue(events.toString(), events.stream().allMatch(e -> e.startsWith("bleDeviceScanNext")));
            assertTrue(events.toString().contains("EE:01") && events.toString().contains("EE:02"));
            // Advancing main by the 1000 ms passed to startScanBle ends the scan, so the finish
            // event lands at index 2, after the two devices.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            idleAll();
            assertEquals("bleDeviceScanFinish null", events.get(2));
        }
        // A scan is left running; destroying the helper, reached through its private field, must
        // leave the shadow scanner with no active scan.
        module.startScanBle(1000);
        idleAll();
        ((BleScanHelper) ReflectionHelpers.getField(module, "mBleScanHelper")).onDestroy();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void connectionReportsEveryStateChange() {
        // Reads "unconnected" even before any helper exists.
        assertEquals("unconnected", module.isConnected());
        module.setupBleConnectHelper();
        module.setBleConnectionListener();
        // The unparsable address yields only onConnectionFail; the valid one then connects and
        // discovers services.
        module.connection("not an address");
        module.connection(MAC);
        assertEquals("connected", module.isConnected());
        // A second connect while connected keeps the first address and adds no event, as the
        // expected list shows.
        module.connection("AA:BB:CC:DD:EE:09");
        assertEquals(MAC, module.getConnectionBleMacAddress());
        module.disConnection();
        assertEquals("unconnected", module.isConnected());
        assertEquals(List.of("bleConnection \"onConnectionFail\"", "bleConnection \"onConnectionSuccess\"",
                "bleConnection \"discoveredServices\"", "bleConnection \"disConnection\""), events);
        // onDestroy alone drops a live connection and clears the stored address.
        module.connection(MAC);
        module.onDestroy();
        assertEquals("unconnected", module.isConnected());
        assertNull(module.getConnectionBleMacAddress());
    }

    @Test
    public void queryAnswersWithTheWatchInfo() {
        connect();
        module.getDeviceInfo(results::add);
        // The device info comes back as a JSON string whose address is the connected MAC.
        assertEquals(MAC, JSON.parseObject((String) results.get(0)).getString("address"));
    }

    @Test
    public void settingsAndFeatureBitsAreReadBack() {
        connect();
        // The language set before listening is reported once listenSettingInfo starts; each
        // feature update re-sends the whole setting map and a featureOnOffStatus event holding the
        // same value as a string.
        module.setLanguage(2);
        module.listenSettingInfo();
        module.listenFeatureOnOffStatus();
        // The five flags 1, 0, 1, 1, 1 are expected to come back as 141.
        module.notifyUploadFeatureOnOffStatus(1, 0, 1, 1, 1);
        assertEquals(List.of("settingInfo {\"language\":2}", "settingInfo {\"language\":2,\"features\":141}",
                "featureOnOffStatus \"141\""), events);
    }

    @Test
    public void userInfoListenerHearsTheStoredUser() {
        connect();
        // The listener is added before the set, yet the only event comes from getUserInfo, so
        // setUserInfo itself emits nothing.
        module.listenUserInfo();
        module.setUserInfo(JSON.parseObject("{sex:1,height:170,weight:60,year:1990,month:5,day:6}"));
        module.getUserInfo();
        assertEquals(List.of("userInfo {\"day\":6,\"height\":170,\"month\":5,\"sex\":1,\"weight\":60,\"year\":1990}"), events);
    }

    @Test
    public void sleepSyncReturnsTheRecordedPeriod() {
        connect();
        // Start and stop run with no time advance, so only start <= end is asserted.
        module.startSleep();
        module.stopSleep();
        module.syncSleepData(results::add);
        JSONObject period = JSON.parseArray((String) results.get(0)).getJSONObject(0);
        assertTrue(period.getLong("start") <= period.getLong("end"));
    }

    @Test
    public void dialPushReportsProgressThroughOneCallback() throws Exception {
        connect();
        File bin = File.createTempFile("dial", ".bin");
        // 2500 zero bytes, for which the expected progress steps are 40, 81 and 100.
        Files.write(bin.toPath(), new byte[2500]);
        // as the host does, a callback answers invoke once and is then released
        module.pushDialPlate(bin.getPath(), new UniJSCallback() {
            boolean released;

            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                released = true;
            }

            public void invokeAndKeepAlive(Object data) {
                if (!released) {
                    results.add(data);
                }
            }
        });
        assertEquals("[{\"event\":\"onPushDataStart\"},{\"data\":40,\"event\":\"onPushDataProgress\"},"
                + "{\"data\":81,\"event\":\"onPushDataProgress\"},{\"data\":100,\"event\":\"onPushDataProgress\"},"
                + "{\"event\":\"onPushDataComplete\"}]", JSON.toJSONString(results));
        // Index 5 follows the five push entries; the dial id read back equals the file name as a
        // JSON string.
        module.getDialPlateId(results::add);
        assertEquals(JSON.toJSONString(bin.getName()), results.get(5));
        // A missing file is reported to the callback as onPushDataError, at index 6.
        module.pushDialPlate(bin.getPath() + ".missing", results::add);
        assertEquals("onPushDataError", ((Map<?, ?>) results.get(6)).get("event"));
    }

    @Test
    public void qrCodeOutOfRangeOrEmptyIsDropped() {
        connect();
        // Listening first emits the current settings; clearing leaves only what the QR pushes
        // cause.
        module.listenSettingInfo();
        events.clear();
        // Indices -1 and 13 are out of range and index 0 with empty text is dropped; only index 12
        // with text is reported, under key qrCode12.
        module.pushQRCode(-1, "a");
        module.pushQRCode(13, "a");
        module.pushQRCode(0, "");
        module.pushQRCode(12, "pay");
        assertEquals(List.of("settingInfo {\"qrCode12\":\"pay\"}"), events);
    }

    @Test
    public void callsWithoutHelperOrConnectionDoNothing() {
        // Without a connect helper these calls return quietly: no event, no result, a null address
        // and a null characteristic.
        module.connection(MAC);
        module.setUserInfo(new JSONObject());
        module.getDeviceName(results::add);
        module.disConnection();
        assertNull(module.getConnectionBleMacAddress());
        assertNull(module.findCharacteristics("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"));

        // With a helper but no connection, listeners, setters and commands still emit nothing.
        module.setupBleConnectHelper();
        module.listenUserInfo();
        module.setUserInfo(JSON.parseObject("{sex:1,height:170,weight:60,year:1990,month:5,day:6}"));
        module.getUserInfo();
        module.getPPGdataXYZ(results::add);
        module.setSystemCmd(1);
        module.startSleep();
        assertEquals(List.of(), events);
        assertEquals(List.of(), results);
        // Once connected, listenSettingInfo reports an empty setting map.
        module.connection(MAC);
        module.listenSettingInfo();
        assertEquals(List.of("settingInfo {}"), events);
    }
}
