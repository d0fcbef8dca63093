/*
 * Drives PulseModule under Robolectric with the BLE singletons reset per test, two bonded devices
 * on the shadow adapter and a MeasureServer configured on the activity. Each global event is
 * recorded as "event:type": in order in seen, and with its latest data in last. await polls last,
 * while seen keeps counts and order. Tests enable Bluetooth, init, scan and connect first. They
 * then deliver framed bytes through BleManager as the device would, and read the frames the module
 * wrote from BleManager's written list. measure() plays a whole measurement and checks the RS
 * result and its CSV.
 */
package com.yz365.uniplugin_pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.ParcelUuid;

import app.protocol.ByteUtils;
import app.server.MeasureServer;
import com.alibaba.fastjson.JSONObject;
import com.lanrinex.bean.RS;
import com.lanrinex.blelib.BleController;
import com.yz365.uniplugin_core.model.vo.ResultVO;
import com.yz365.uniplugin_pulse.model.vo.BleDeviceVO;

import fastble.BleManager;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulseModuleTest {
    private final List<String> seen = new ArrayList<>();
    private final Map<String, Map<String, Object>> last = new HashMap<>();
    private PulseModule m;
    private BluetoothAdapter adapter;
    private MeasureServer server;
    /**
     * Saved so tearDown can restore the JVM-wide default that setUp changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // With this zone the result is expected to carry timezone "UTC+08:00".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // Static instances are cleared so each test builds fresh singletons instead of reusing a
        // connected one.
        BleController.instance = null;
        BleManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m = new PulseModule();
        m.mUniSDKInstance = m.mWXSDKInstance = new UniSDKInstance(activity, (event, data) -> {
            seen.add(event + ":" + data.get("type"));
            last.put(event + ":" + data.get("type"), data);
        });
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice pillow = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(pillow).setName("P1");
        // Only P1 gets this service UUID; the scan test expects P1 alone to be found and W1 left
        // out.
        shadowOf(pillow).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")});
        BluetoothDevice watch = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(watch).setName("W1");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pillow, watch)));
        // Stopped in tearDown.
        server = new MeasureServer();
        server.configure(activity);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /**
     * Up to 500 rounds of idling main and sleeping 10 ms, about five seconds, so work from other
     * threads has time to post; fails naming the key if it never appears.
     */
    private Map<String, Object> await(String key) throws InterruptedException {
        for (int i = 0; i < 500 && !last.containsKey(key); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(key, last.containsKey(key));
        return last.get(key);
    }

    /**
     * Frames the payload under the given command and hands it to BleManager as one notification;
     * payload.array() is the whole backing array, so buffers must be allocated to their exact
     * size.
     */
    private void deliver(int cmd, ByteBuffer payload) {
        BleManager.getInstance().deliver(ByteUtils.buildFrame(new byte[]{}, 1, payload.array(), (short) cmd));
    }

    /**
     * Frames the module has sent, oldest first.
     */
    private List<byte[]> written() {
        return BleManager.getInstance().written;
    }

    private void connect() throws InterruptedException {
        shadowOf(adapter).setEnabled(true);
        // Init must succeed and the scan must report P1 before connect by name returns 0.
        assertEquals(0, m.doInit().getCode());
        m.scan();
        await("pulse_scan:onScanning");
        assertEquals(0, m.connect("P1").getCode());
        await("pulse_connect:onConnectSuccess");
    }

    @Test
    public void doInitReportsBluetoothState() {
        // A disabled adapter gives 1001; once it is enabled, the same call gives 0.
        assertEquals(1001, m.doInit().getCode());
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, m.doInit().getCode());
    }

    @Test
    public void scanReportsThePillowsOfTheAdapter() throws Exception {
        connect();
        assertEquals("P1", ((BleDeviceVO) last.get("pulse_scan:onScanning").get("data")).name);
        // P1 is reported once while scanning and is the only device in the finished list.
        assertEquals(1, seen.stream().filter("pulse_scan:onScanning"::equals).count());
        List<?> found = (List<?>) await("pulse_scan:onScanFinished").get("data");
        assertEquals("AA:BB:CC:DD:EE:01", ((BleDeviceVO) found.get(0)).mac);
        assertEquals(1, found.size());
    }

    @Test
    public void connectAsksForStatusAndDisconnects() throws Exception {
        shadowOf(adapter).setEnabled(true);
        m.doInit();
        // Connecting by name before any scan is refused with 1002.
        assertEquals(1002, m.connect("P1").getCode());
        connect();
        assertTrue(seen.contains("pulse_connect:onStartConnect"));
        // Nothing is written by 399 ms; at 400 ms the first frame appears, with byte 7 equal to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(0, written().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, written().get(0)[7]);
        // Disconnecting W1, which is not connected, gives 1002; disconnecting P1 reports an active
        // disconnect.
        assertEquals(1002, m.disconnect(false, "W1").getCode());
        m.disconnect(false, "P1");
        assertEquals(true, await("pulse_connect:onDisConnected").get("isActiveDisConnected"));
    }

    @Test
    public void deviceFramesBecomeStatusEvents() throws Exception {
        connect();
        // Two ints and two shorts, 12 bytes; the event reports the first int as hardware and the
        // last short as channel.
        deliver(0xF0, ByteBuffer.allocate(12).putInt(7000).putInt(300).putShort((short) 5).putShort((short) 2));
        assertEquals(2, await("pulse_device_status:onVersion").get("channel"));
        assertEquals(7000, last.get("pulse_device_status:onVersion").get("hardware"));
        // A status frame with battery 25 yields onStatus with 25 and a low-power notice whose
        // battery is 30.
        deliver(0x01, ByteBuffer.wrap(new byte[]{1, 25}));
        assertEquals(25, await("pulse_device_status:onStatus").get("battery"));
        assertEquals(30, await("pulse_device_status:onLowPowerNotify").get("battery"));
        // The same frame led by 0xFF instead of 1 raises onInitSensorFailed and then a disconnect.
        deliver(0x01, ByteBuffer.wrap(new byte[]{(byte) 0xFF, 25}));
        await("pulse_device_status:onInitSensorFailed");
        await("pulse_connect:onDisConnected");
    }

    /**
     * An int 1 followed by result JSON; with success true the measurement goes on, with false it
     * fails.
     */
    private static ByteBuffer pulseJson(boolean success) {
        byte[] json = ("{\"success\":" + success + ",\"desc\":{\"\":\"c\",\"guan\":\"g\",\"shuchi\":\"s\"}}").getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + json.length).putInt(1).put(json);
    }

    /** One measurement, the pillow's frames played by the test; returns the measure id. */
    private String measure(int hand) throws Exception {
        last.clear();
        // startMeasure writes a frame whose byte 7 is 3.
        assertEquals(0, m.startMeasure(hand).getCode());
        await("pulse_measure:onMeasureStarted");
        assertEquals(3, written().get(written().size() - 1)[7]);
        // The wave frame's first byte, 2, comes back as heart.
        deliver(0x12, ByteBuffer.wrap(new byte[]{2, 10, 11, 20, 21, 30, 31}));
        assertEquals(2, await("pulse_measure:onRealTimeWaveGet").get("heart"));
        // One second of main-looper time moves progress to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, await("pulse_measure:onProgress").get("progress"));
        // Eight entries of one byte and one short, 24 bytes: byte 1 in entry 0, 2 in entry 6,
        // shorts 1000 to 1007.
        ByteBuffer rt = ByteBuffer.allocate(24);
        for (int i = 0; i < 8; i++) {
            rt.put((byte) (i == 6 ? 2 : i == 0 ? 1 : 0)).putShort((short) (1000 + i));
        }
        deliver(0x3A, rt);
        ByteBuffer rf = ByteBuffer.allocate(27); // the wide RF frame, with kong-shi
        // Thirteen shorts 101, 201 … 1301, then byte 72 as heart rate, fill 27 bytes; the expected
        // 1.01, 8.01 and 10.01 match shorts 101, 801 and 1001 divided by 100.
        for (int i = 0; i < 13; i++) {
            rf.putShort((short) (101 + 100 * i));
        }
        deliver(0x38, rf.put((byte) 72));
        // Fifteen shorts 1000 to 1014; chi_vital_pres is expected to be 1014, the last one.
        ByteBuffer rc = ByteBuffer.allocate(30);
        for (int i = 0; i < 15; i++) {
            rc.putShort((short) (1000 + i));
        }
        deliver(0x36, rc);
        deliver(0x04, pulseJson(true));
        // Two CSV rows, each 96 shorts 0 to 95 plus int 7 and the row number, 198 bytes, cut into
        // 20-byte chunks so the module must join a frame split over notifications.
        for (int row = 0; row < 2; row++) {
            ByteBuffer csv = ByteBuffer.allocate(198);
            for (int i = 0; i < 96; i++) {
                csv.putShort((short) i);
            }
            byte[] frame = ByteUtils.buildFrame(new byte[]{}, 1, csv.putInt(7).putShort((short) row).array(), (short) 0x46);
            for (int at = 0; at < frame.length; at += 20) { // BLE notifications of 20 bytes
                BleManager.getInstance().deliver(ByteUtils.copyRange(frame, at, Math.min(20, frame.length - at)));
            }
        }
        // An empty 0x45 payload ends the upload; the result must follow
        // onStartDataUploadAndCalculate in seen.
        deliver(0x45, ByteBuffer.allocate(12));
        Map<String, Object> result = await("pulse_measure:onPulseResult");
        assertTrue(seen.indexOf("pulse_measure:onStartDataUploadAndCalculate") < seen.indexOf("pulse_measure:onPulseResult"));
        RS rs = (RS) result.get("rs");
        assertEquals(72, rs.heart_rate);
        assertEquals(1.01f, rs.cun_xian_ruan, 1e-6);
        assertEquals(10.01f, rs.chi_hua_xi, 1e-6);
        assertEquals(8.01f, rs.guan_kong_shi, 1e-6);
        assertEquals(10.01f, rs.cun_emerge_force / 100f, 1e-6);
        assertEquals(10.05f, rs.guan_amp_max, 1e-6);
        assertEquals(1014, rs.chi_vital_pres);
        assertEquals("滑, 数 ", rs.mai_sum);
        assertEquals("UTC+08:00", rs.timezone);
        // Hand 0 is expected as 0 and any other value, 5 in the both-hands test, as 1.
        assertEquals(hand == 0 ? 0 : 1, rs.hand);
        assertEquals(rs.measure_id, result.get("measureId"));
        assertTrue(rs.reportData.contains(rs.measure_id));
        // Each CSV line starts with the row number and the int 7, then the shorts divided by 100:
        // 0 gives 0.0 and 1 gives 0.01.
        try (InputStream in = new URL(rs.heatmap_data_raw_url).openStream()) {
            String csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv, csv.startsWith("\"0\",\"7\",\"0.0\",\"0.01\","));
            assertTrue(csv, csv.contains("\"1\",\"7\",\"0.0\""));
        }
        return (String) result.get("measureId");
    }

    @Test
    public void measurementEndsInPulseResult() throws Exception {
        connect();
        measure(0);
    }

    @Test
    public void failedResultOrNoCsvFailsTheMeasurement() throws Exception {
        connect();
        m.startMeasure(1);
        await("pulse_measure:onMeasureStarted");
        // A failed result raises onMeasureFailed; a later 0x45 with no CSV rows fails once more,
        // for two in total.
        deliver(0x04, pulseJson(false));
        await("pulse_measure:onMeasureFailed");
        deliver(0x45, ByteBuffer.allocate(12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.stream().filter("pulse_measure:onMeasureFailed"::equals).count());
        last.remove("pulse_measure:onMeasureFailed");
        // Calling fetchCombinedResult directly with "unknown" raises a third failure.
        BleController.getInstance().fetchCombinedResult(new RS(), "", "", "", "unknown");
        await("pulse_measure:onMeasureFailed");
        assertEquals(3, seen.stream().filter("pulse_measure:onMeasureFailed"::equals).count());
    }

    @Test
    public void timeOutThenCancelMeasure() throws Exception {
        connect();
        m.startMeasure(0);
        await("pulse_measure:onMeasureStarted");
        // Two hundred seconds leave progress at 199 and then raise onTimeOut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(199, last.get("pulse_measure:onProgress").get("progress"));
        await("pulse_measure:onTimeOut");
        // cancelMeasure writes a frame whose byte 7 is 2, reports cancellation and leaves the
        // controller not measuring.
        assertEquals(0, m.cancelMeasure().getCode());
        assertEquals(2, written().get(written().size() - 1)[7]);
        await("pulse_measure:onMeasureCancelled");
        assertFalse(BleController.getInstance().isMeasuring());
    }

    @Test
    public void bothHandsPulseCombinesTwoMeasures() throws Exception {
        connect();
        String left = measure(0);
        String right = measure(5);
        Object[] answer = new Object[2];
        // An empty right id is refused at once with -1; the valid pair answers later, so it is
        // polled the same way await polls.
        m.getBothHandsPulse(left, "", data -> answer[0] = data);
        assertEquals(-1, ((ResultVO) answer[0]).getCode());
        m.getBothHandsPulse(left, right, data -> answer[1] = data);
        for (int i = 0; i < 500 && answer[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject data = (JSONObject) ((ResultVO) answer[1]).getData();
        // The combined answer holds a URL with "mid=" and one result entry per hand, left then
        // right.
        assertTrue(data.getString("url").contains("mid="));
        List<?> result = (List<?>) data.get("result");
        assertTrue(result.get(0).toString().contains(left));
        assertTrue(result.get(1).toString().contains(right));
    }

    @Test
    public void doDestroyDropsLinksAndData() throws Exception {
        connect();
        // doDestroy disconnects and forgets the device; getBothHandsPulse then answers at once
        // with 1001.
        assertEquals(0, m.doDestroy().getCode());
        await("pulse_connect:onDisConnected");
        assertFalse(BleController.getInstance().isHasDevice());
        Object[] answer = new Object[1];
        m.getBothHandsPulse("a", "b", data -> answer[0] = data);
        assertEquals(1001, ((ResultVO) answer[0]).getCode());
    }
}
