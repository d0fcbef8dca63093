/*
 * Runs the plugin modules end to end inside a Robolectric test. One Activity and one
 * UniSDKInstance are built first, and the measurement server is configured with that Activity.
 * Then the pulse, watch, camera and IM sections each set up the shadow system services they need,
 * create their module and call its methods in page order. Every return value, JS callback and host
 * event goes through print, so the output reads as a transcript of JSON lines. run(Duration) lets
 * posted main-thread and background-looper work progress between calls; without it, asynchronous
 * results would never be printed.
 */
package com.yz365.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Size;

import app.protocol.ByteUtils;
import app.server.MeasureServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.yz365.uniplugin.camera.CameraPreviewModule;
import com.yz365.uniplugin.camera.views.CameraPreviewView;
import com.yz365.uniplugin.vanzooble.VanzooBleModule;
import com.yz365.uniplugin_pulse.PulseModule;
import com.yz365.uniplugin_media.AliLiveImModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fastble.BleManager;

/**
 * The start: plays the uni-app host under Robolectric. It creates the host Activity, starts the
 * measurement server stand-in, creates each module the way the host does, calls its JS methods in
 * the order a page would and prints every return value, callback and event as one line of JSON.
 * Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    /**
     * Shared by every module below and created with an event listener, so module events reach
     * stdout as "event" lines.
     */
    private UniSDKInstance host;

    @Test
    public void run() throws Exception {
        // setup() moves the Activity through create, start and resume, so its context, system
        // services and content view are usable before any module is built.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any module is created, so code reading this static application field sees
        // this Activity's application.
        WXEnvironment.sApplication = activity.getApplication();
        host = new UniSDKInstance(activity, (event, data) -> print("event", event, data));
        // The server is configured before the first section and stopped only after the last one,
        // so all four sections run against the same configured server.
        MeasureServer server = new MeasureServer();
        server.configure(activity);
        // Sections run in this fixed order on one Activity and host; pulse and watch use the same
        // shadow Bluetooth adapter, which pulse leaves enabled and watch enables again.
        pulse();
        watch();
        camera();
        im();
        server.stop();
    }

    private void camera() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        // The shadow ActivityManager reports OpenGL ES 2.0 (major version in the upper 16 bits) as
        // the device configuration before the camera module exists.
        gl.reqGlEsVersion = 0x20000;
        shadowOf(activity.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        // the phone's back camera
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
        // The only output size offered is 32x18 YUV_420_888; it matches
        // CameraAspectRatio.RATIO_9_16 in landscape, since 32*9 = 18*16 = 288.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(32, 18)).build());
        // Registered under camera id "0" with the characteristics built above.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", back);
        // The view is fetched and attached as the content view, so it is in a window before
        // permissions are handled and the preview can start.
        CameraPreviewModule camera = new CameraPreviewModule(host, null, new AbsComponentData("camera"));
        CameraPreviewView view = camera.getHostView();
        activity.setContentView(view);
        print("return", "camera.getHostView.childCount", view.getChildCount());
        camera.setFlashMode("auto");
        camera.requestPermissions2(false);
        // A grant for storage and camera under request code 11111 is passed straight to the
        // module's result handler; the 300 ms run then lets the work the grant posted proceed.
        camera.onRequestPermissionsResult(11111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        run(Duration.ofMillis(300));
        File model = new File(activity.getCacheDir(), "tongue.zip");
        // Writes a three-entry zip into the cache directory: the .param and .bin entries hold the
        // bytes of "model", the .txt entry three newline-separated labels.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(model))) {
            for (String entry : new String[]{"tongue.param", "tongue.bin", "tongue.txt"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write((entry.endsWith(".txt") ? "pale\nred\npurple\n" : "model").getBytes());
            }
        }
        // Called after try-with-resources has closed the stream, so the archive is complete on
        // disk when the module opens it.
        camera.loadAIModel(model.getPath());
        run(Duration.ofMillis(100));
        camera.onActivityDestroy();
    }

    private void pulse() throws Exception {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // the pillow the phone knows, offering the pillow's service
        BluetoothDevice pillow = adapter.getRemoteDevice("AA:BB:CC:DD:EE:10");
        // The shadow name, service UUID and bonded set make the address appear as a paired device
        // named P1, which connect looks up by that name below.
        shadowOf(pillow).setName("P1");
        shadowOf(pillow).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Set.of(pillow));
        PulseModule pulse = new PulseModule();
        pulse.mUniSDKInstance = pulse.mWXSDKInstance = host;
        // doInit is called once with the adapter still disabled and again after enabling it, so
        // both return values appear in the output.
        print("return", "pulse.doInit", pulse.doInit());
        shadowOf(adapter).setEnabled(true);
        print("return", "pulse.doInit", pulse.doInit());
        print("return", "pulse.scan", pulse.scan());
        run(Duration.ofMillis(100));
        print("return", "pulse.connect", pulse.connect("P1"));
        run(Duration.ofMillis(500));
        // the pillow answers the status request: status 1, battery 80
        BleManager.getInstance().deliver(ByteUtils.buildFrame(new byte[]{}, 1, new byte[]{1, 80}, (short) 0x01));
        run(Duration.ofMillis(100));
        print("return", "pulse.cancelMeasure", pulse.cancelMeasure());
        print("return", "pulse.doDestroy", pulse.doDestroy());
        run(Duration.ofMillis(100));
    }

    private void watch() throws Exception {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        VanzooBleModule watch = new VanzooBleModule();
        // Both host fields are pointed at the same host, so calls through either reach the same
        // event listener.
        watch.mUniSDKInstance = watch.mWXSDKInstance = host;
        print("return", "watch.setupBleScanHelper", watch.setupBleScanHelper());
        // the watch advertising nearby: its scan record carries the maker id the module looks for
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                1, 1, 0, 255, 127, -60, 0, ScanRecord.parseFromBytes(new byte[]{3, (byte) 0xFF, 0x48, 0x58}), 0));
        watch.startScanBle(1000);
        // The loopers run longer than the 1000 ms requested for the scan, so its results are
        // handled before connecting.
        run(Duration.ofMillis(1500));
        watch.setupBleConnectHelper();
        watch.setBleConnectionListener();
        // Connects to the same address the scan result carried.
        watch.connection("AA:BB:CC:DD:EE:01");
        print("return", "watch.isConnected", watch.isConnected());
        print("return", "watch.getConnectionBleMacAddress", watch.getConnectionBleMacAddress());
        watch.getDeviceInfo(callback("watch.getDeviceInfo"));
        watch.listenSettingInfo();
        watch.setLanguage(2);
        watch.listenFeatureOnOffStatus();
        watch.notifyUploadFeatureOnOffStatus(1, 0, 1, 1, 1);
        watch.startSleep();
        watch.stopSleep();
        watch.syncSleepData(callback("watch.syncSleepData"));
        File dial = File.createTempFile("dial", ".bin");
        // The dial file holds 2500 zero bytes, enough to exercise the push path with real file
        // I/O.
        Files.write(dial.toPath(), new byte[2500]);
        watch.pushDialPlate(dial.getPath(), callback("watch.pushDialPlate"));
        watch.disConnection();
    }

    private void im() {
        AliLiveImModule im = new AliLiveImModule();
        im.mUniSDKInstance = im.mWXSDKInstance = host;
        // fastjson accepts these unquoted keys and single-quoted values, keeping the calls short.
        print("return", "im.liveInit", im.liveInit(JSON.parseObject("{deviceId:'d1',appId:'app',appSign:'sign'}")));
        im.login(JSON.parseObject("{userId:'u1',nonce:'n',timestamp:1,role:'admin',appToken:'t'}"), callback("im.login"));
        print("return", "im.addGroupListener", im.addGroupListener(JSON.parseObject("{messageKey:'imGroup'}")));
        print("return", "im.addMessageListener", im.addMessageListener(JSON.parseObject("{messageKey:'imMsg'}")));
        im.joinGroup(JSON.parseObject("{groupId:'room1'}"), callback("im.joinGroup"));
        im.sendGroupMessage(JSON.parseObject("{groupId:'room1',type:1,level:0,data:'hello'}"), callback("im.sendGroupMessage"));
        // The receiver is the same user that logged in, so the private message goes to the current
        // account.
        im.sendC2cMessage(JSON.parseObject("{receiverId:'u1',type:1,data:'hi me'}"), callback("im.sendC2cMessage"));
        im.listRecentMessage(JSON.parseObject("{groupId:'room1'}"), callback("im.listRecentMessage"));
        im.leaveGroup(JSON.parseObject("{groupId:'room1'}"), callback("im.leaveGroup"));
        im.logout(callback("im.logout"));
        print("return", "im.unInit", im.unInit());
    }

    /** Runs what the modules posted to the main thread for a while, as the host's looper would. */
    private void run(Duration time) throws InterruptedException {
        // Loops on wall-clock time. Each pass sleeps 10 ms, so a 300 ms run makes at most about 30
        // passes, each advancing the main looper's clock by 100 ms.
        for (long end = System.currentTimeMillis() + time.toMillis(); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Other loopers, such as background handler threads, are drained too, so work they
                // post is not left pending.
                shadowOf(looper).idle();
            }
            // The short sleep gives plain background threads time to post results before the next
            // pass.
            Thread.sleep(10);
        }
    }

    private UniJSCallback callback(String name) {
        // Each invocation prints one "callback" line tagged with the method name it was created
        // for.
        return data -> print("callback", name, data);
    }

    private static void print(String kind, String name, Object value) {
        // The ordered JSONObject keeps insertion order, so "return", "callback" or "event" always
        // comes before "value" in each line.
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("value", value);
        System.out.println(line.toJSONString());
    }
}
