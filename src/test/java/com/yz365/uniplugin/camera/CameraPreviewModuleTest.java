/*
 * Drives CameraPreviewModule on Robolectric against two fake cameras: back "0" with sensor
 * orientation 90 and autofocus, front "1" at 270 without it, each with a 320x240 active area and
 * 16x12 and 32x18 YUV sizes. Permission answers go through onRequestPermissionsResult, frames come
 * from posting to the manager's ImageReader surfaces while CameraFrameImage supplies their NV21
 * bytes, and capture results are handed straight to the manager's callbacks. Emitted events are
 * kept by name. Private fields of Camera2Manager and the view are read by reflection, so the tests
 * depend on those field names.
 */
package com.yz365.uniplugin.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ImageView;

import com.yz365.uniplugin.camera.core.Camera2Manager;
import com.yz365.uniplugin.camera.model.CameraNV21Data;
import com.yz365.uniplugin.camera.utils.CameraUtils;
import com.yz365.uniplugin.camera.views.CameraPreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels through Bitmap scaling; the classifier's library loads into one mode per JVM
// the plain ImageReader shadow takes the frames posted to its surface, which the native one refuses as RGBA
@Config(shadows = {CameraPreviewModuleTest.CameraFrameImage.class, ShadowImageReader.class})
public class CameraPreviewModuleTest {

  /** Plays the camera's part: the planes of the next YUV_420_888 image (NV21 layout: V at even, U at odd bytes). */
  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class CameraFrameImage extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * Shared by every image built after frame sets it, so each frame must assign it before
     * posting.
     */
    static byte[] nv21;
    /**
     * The real SurfaceImage, passed as the outer instance to each plane's constructor.
     */
    @RealObject Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
      int w = getWidth(), ySize = w * getHeight();
      Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Object planes = Array.newInstance(plane, 3);
      int[][] layout = {{0, ySize, 1}, {ySize + 1, ySize / 2 - 1, 2}, {ySize, ySize / 2, 2}};
      for (int i = 0; i < 3; i++) {
        // slice makes index 0 the plane's first byte, as in a real plane buffer.
        ByteBuffer buffer = ByteBuffer.wrap(nv21, layout[i][0], layout[i][1]).slice();
        Array.set(planes, i, ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
            ClassParameter.from(int.class, w), ClassParameter.from(int.class, layout[i][2]), ClassParameter.from(ByteBuffer.class, buffer)));
      }
      return planes;
    }
  }

  // Results passed to grant follow this order: storage first, then camera.
  private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
  private final Map<String, Map<String, Object>> events = new HashMap<>();
  private Activity activity;
  private CameraPreviewModule module;
  private CameraPreviewView view;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ConfigurationInfo ci = new ConfigurationInfo();
    // Reports OpenGL ES 2.0 support to the ActivityManager.
    ci.reqGlEsVersion = 0x20000;
    shadowOf(activity.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(ci);
    CameraManager cameraManager = activity.getSystemService(CameraManager.class);
    // A test that grants without first calling requestPermissions2(false) is expected to open
    // camera "1", the front one; with that call it gets camera "0".
    shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, CameraCharacteristics.CONTROL_AF_MODE_AUTO));
    shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, CameraCharacteristics.CONTROL_AF_MODE_OFF));
    // Every event the module fires is stored under its name, replacing any earlier event of the
    // same name.
    module = new CameraPreviewModule(new UniSDKInstance(activity, (event, data) -> events.put(event, data)), null, new AbsComponentData("camera"));
    view = module.getHostView();
    activity.setContentView(view);
  }

  private static CameraCharacteristics camera(int facing, int sensorOrientation, int afMode) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics c = shadowOf(characteristics);
    c.set(CameraCharacteristics.LENS_FACING, facing);
    c.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{afMode});
    // The focus test's expected rectangle is computed in this 320x240 active area.
    c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
    // 16x12 (4:3) must be passed over for 32x18 (9:16 turned)
    c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(ImageFormat.YUV_420_888, new Size(16, 12)).addOutputSize(ImageFormat.YUV_420_888, new Size(32, 18)).build());
    return characteristics;
  }

  // Three rounds over every looper with short sleeps give the camera and reader threads time to
  // post work, which the next round then runs.
  private void idle() throws InterruptedException {
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        try {
          shadowOf(looper).idle();
        } catch (IllegalStateException quit) {
          // a released camera's thread
        }
      }
      Thread.sleep(20);
    }
  }

  // Uses the request code the module asked with; 0 grants and -1 denies, as PackageManager defines
  // them.
  private void grant(int... results) throws InterruptedException {
    module.onRequestPermissionsResult(11111, PERMISSIONS, results);
    idle();
  }

  private Camera2Manager manager() {
    return ReflectionHelpers.getField(view, "mCameraManager");
  }

  private CameraDevice device() {
    return ReflectionHelpers.getField(manager(), "mCameraDevice");
  }

  private void frame(String reader) throws InterruptedException {
    frame(reader, 20, 230);
  }

  /** A reddish 32x18 frame (V 200, U 128), luma left in the 12 left columns, right in the rest, posted to the camera's preview or capture reader. */
  private void frame(String reader, int left, int right) throws InterruptedException {
    // Luma columns 0 to 11 get left and the rest get right; chroma bytes alternate 200 at even and
    // 128 at odd indexes, which the plane layout reads as V and U.
    byte[] nv21 = new byte[32 * 18 * 3 / 2];
    for (int i = 0; i < nv21.length; i++) {
      nv21[i] = (byte) (i < 32 * 18 ? (i % 32 < 12 ? left : right) : i % 2 == 0 ? 200 : 128);
    }
    CameraFrameImage.nv21 = nv21;
    Surface surface = ((ImageReader) ReflectionHelpers.getField(manager(), reader)).getSurface();
    // Locking and posting an empty canvas queues a buffer on the surface, so the reader delivers
    // an image whose planes are built from nv21.
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
    idle();
  }

  /** The camera's capture result for the last request, with the given AF and AE states. */
  private void result(String callback, int afState, int aeState) {
    // Reads the named callback from the manager and completes it with the manager's own session
    // and no request, as the camera would after a capture.
    CameraCaptureSession.CaptureCallback target = ReflectionHelpers.getField(manager(), callback);
    target.onCaptureCompleted(ReflectionHelpers.getField(manager(), "mCameraSession"), null, TotalCaptureResultBuilder.newBuilder()
        .set(CaptureResult.CONTROL_AF_STATE, afState).set(CaptureResult.CONTROL_AE_STATE, aeState).build());
  }

  private File zip(String name, String... entries) throws Exception {
    File file = new File(activity.getCacheDir(), name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        // Word-list entries get three known lines, so analysis results can be checked against
        // them; other entries get a short placeholder body.
        out.write((entry.endsWith(".txt") ? "pale\nred\npurple\n" : "model").getBytes());
      }
    }
    return file;
  }

  private Object detail(String event, String key) {
    // Event names carry the camera. prefix, and each payload keeps its fields under detail.
    return ((Map<?, ?>) events.get("camera." + event).get("detail")).get(key);
  }

  @Test
  public void hostViewInflatesItsThreeChildren() {
    assertEquals(3, view.getChildCount());
    assertNotNull(view.findViewById(R.id.gpu_image));
    assertNotNull(view.findViewById(R.id.focus_view));
    assertNotNull(view.findViewById(R.id.temp_preview_image));
  }

  @Test
  public void grantedOpensChosenCameraAndPreviewsOnFirstFrame() throws Exception {
    // The flash mode is set before any camera exists and must still reach the first preview
    // request.
    module.setFlashMode("torch");
    module.requestPermissions2(false);
    assertEquals(11111, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(-1, 0); // storage is never granted from Android 13 on
    assertEquals("0", device().getId());
    CaptureRequest.Builder request = ReflectionHelpers.getField(manager(), "mPreviewRequestBuilder");
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
    assertEquals(new Size(32, 18), ReflectionHelpers.getField(manager(), "mPreviewSize"));
    // onPreviewed waits for the first delivered preview frame, not for the camera to open.
    assertFalse(events.containsKey("camera.onPreviewed"));
    frame("mPreviewImageReader");
    assertTrue(events.containsKey("camera.onPreviewed"));
  }

  @Test
  public void deniedOpensNoCamera() throws Exception {
    module.requestPermissions();
    grant(0, -1);
    // the activity resumes once the permission dialog is answered
    module.onActivityResume();
    // Neither a device nor camera parameters exist after a denied camera permission, even after
    // resuming.
    assertNull(device());
    assertNull(ReflectionHelpers.getField(manager(), "mCameraParams"));
  }

  @Test
  public void loadAIModelNeedsParamBinAndWords() throws Exception {
    module.loadAIModel(zip("full.zip", "m.param", "m.bin", "m.txt").getAbsolutePath());
    assertTrue(events.containsKey("camera.onLoadAIModelSuccess"));
    // the camera started after it keeps the loaded model
    grant(0, 0);
    // The clock is moved on two seconds before each frame that is expected to be analysed.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    frame("mPreviewImageReader");
    // The default frame, dark on the left and bright on the rest, is expected to give the second
    // word.
    assertEquals("red", detail("onAnalysis", "result"));
    module.loadAIModel(zip("part.zip", "m.param", "m.bin").getAbsolutePath());
    // A zip without the .txt word list is rejected with an error event.
    assertEquals("未获取到模型文件", detail("onLoadAIModelError", "message"));
  }

  @Test
  public void previewFrameIsAnalysedWithLoadedModel() throws Exception {
    // Shows the analysis bitmap in temp_preview_image so its pixels can be checked at the end.
    module.setShowFloatPreview(true);
    grant(0, 0);
    module.loadAIModel(zip("full.zip", "m.param", "m.bin", "m.txt").getAbsolutePath());
    // the stand-in's word follows the cropped frame's brightness: a dark frame gives the first word, a two-thirds bright one the second
    String[] words = {"pale", "red"};
    for (int i = 0; i < 2; i++) {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
      frame("mPreviewImageReader", 20, i == 0 ? 20 : 230);
      assertEquals(words[i], detail("onAnalysis", "result"));
    }
    // front camera at 270 degrees: the dark 12 columns become the bottom rows 20 to 31 of the 18x32 frame; it is narrower
    // than 3:4, so the centred 18x24 band (rows 4 to 27) is cut out and its last third is dark
    Bitmap analysis = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.temp_preview_image)).getDrawable()).getBitmap();
    assertEquals(224, analysis.getWidth());
    assertEquals(224, analysis.getHeight());
    // 224*16/24 is about 149.3, so row 148 lies in the bright part and row 151 in the dark third;
    // bright pixels keep high green and dark ones almost none.
    assertTrue(Color.green(analysis.getPixel(112, 148)) > 150);
    assertTrue(Color.green(analysis.getPixel(112, 151)) < 20);
  }

  @Test
  public void takePhotoSavesRotatedJpeg() throws Exception {
    module.requestPermissions2(false);
    grant(0, 0);
    module.takePhoto();
    // focus locks, then the flash needs a precapture metering before the still capture is sent (state back to 1)
    int[][] aeStates = {{CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED, 4}, {CaptureResult.CONTROL_AE_STATE_PRECAPTURE, 5},
        {CaptureResult.CONTROL_AE_STATE_CONVERGED, 1}};
    for (int[] ae : aeStates) {
      result("mTakePictureCaptureCallback", CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, ae[0]);
      // mState is read after each result to check which step of the capture sequence the callback
      // has reached.
      assertEquals(ae[1], (int) ReflectionHelpers.getField(ReflectionHelpers.getField(manager(), "mTakePictureCaptureCallback"), "mState"));
    }
    // Posts the still frame to the capture reader once the capture request has been sent.
    frame("mCaptureImageReader");
    // The saved photo is awaited for up to 100 idle rounds before the file is read.
    for (int i = 0; i < 100 && !events.containsKey("camera.onTakePhoto"); i++) {
      idle();
    }
    byte[] jpeg = Files.readAllBytes(Paths.get((String) detail("onTakePhoto", "path")));
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // The 32x18 frame turned by 90 degrees becomes 18 wide and 32 tall.
    assertEquals(18, photo.getWidth());
    assertEquals(32, photo.getHeight());
    // back camera at 90 degrees: the frame's dark left columns are now the top; red from V, as JPEG keeps it (within 3)
    int[][] expected = {{0x78, 0x00, 0x14, photo.getPixel(9, 4)}, {0xFF, 0xB3, 0xE6, photo.getPixel(9, 28)}};
    for (int[] rgb : expected) {
      for (int i = 0; i < 3; i++) {
        // Shifts of 16, 8 and 0 take red, green and blue in turn.
        assertEquals(rgb[i], rgb[3] >> (16 - 8 * i) & 0xFF, 3);
      }
    }
  }

  @Test
  public void switchesAndLifecycleActOnLiveCamera() throws Exception {
    grant(0, 0);
    // Without requestPermissions2 the front camera "1" opens; switchCamera(false) then moves to
    // the back one.
    assertEquals("1", device().getId());
    module.switchCamera(false);
    idle();
    assertEquals("0", device().getId());
    module.switchFlash(3);
    // switchFlash(3) is expected to turn on the torch in the live preview request.
    CaptureRequest.Builder request = ReflectionHelpers.getField(manager(), "mPreviewRequestBuilder");
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
    // Pausing closes the device and resuming reopens the same camera; destroying drops the
    // manager.
    module.onActivityPause();
    assertNull(device());
    module.onActivityResume();
    idle();
    assertEquals("0", device().getId());
    module.onActivityDestroy();
    assertNull(manager());
  }

  @Test
  public void focusTapMetersTheTappedSensorAreaUntilFocused() throws Exception {
    module.requestPermissions2(false);
    grant(0, 0);
    frame("mPreviewImageReader");
    // The tap is a single ACTION_UP at the view's top-left corner.
    view.findViewById(R.id.gpu_image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    CaptureRequest.Builder request = ReflectionHelpers.getField(manager(), "mPreviewRequestBuilder");
    // top-left of the back camera's 90-degree preview is the sensor's bottom-left, inside the centred 16:9 band (y 30..210)
    assertEquals(new Rect(0, 192, 18, 228), request.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
    // The expected rectangle is the one traced through getManualFocusRect for a 320x240 area and a
    // 32x18 preview.
    assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    // the start and cancel triggers go once each; the repeating preview built after them carries none
    assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) request.get(CaptureRequest.CONTROL_AF_TRIGGER));
    // Once focus locks, the request is expected back in continuous-picture mode with both triggers
    // idle.
    result("mManualFocusCaptureCallback", CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
    assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) request.get(CaptureRequest.CONTROL_AF_TRIGGER));
    assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int) request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
  }

  @Test
  public void openErrorClosesTheCameraItNames() throws Exception {
    grant(0, 0);
    CameraDevice camera = device();
    CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
    ReflectionHelpers.setField(manager(), "mCameraDevice", null); // the error comes before onOpened has stored the device
    // The error names the camera directly, so that camera must be closed even though the manager
    // holds no device.
    callback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
    assertTrue(ReflectionHelpers.getField(Shadow.extract(camera), "closed"));
  }

  @Test
  public void nv21RotatesClockwiseAndMirrors() {
    // A 4x2 frame: luma rows 0..3 and 4..7, and one chroma row with pairs (10, 11) and (12, 13)
    // that must move as pairs.
    byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
    Object[][] cases = {
        {90, false, new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}},
        {180, false, new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}},
        {270, false, new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}},
        {0, true, new byte[]{3, 2, 1, 0, 7, 6, 5, 4, 12, 13, 10, 11}},
        {90, true, new byte[]{0, 4, 1, 5, 2, 6, 3, 7, 10, 11, 12, 13}},
    };
    for (Object[] c : cases) {
      // Example, 270: the first output row is source column 3 read top to bottom, giving 3 then 7.
      CameraNV21Data out = CameraUtils.transformNV21RotateAndMirror(new CameraNV21Data(frame, 4, 2), (int) c[0], (boolean) c[1]);
      assertArrayEquals((byte[]) c[2], out.getNv21Data());
      // Width becomes 2 for quarter turns and stays 4 otherwise.
      assertEquals((int) c[0] % 180 == 0 ? 4 : 2, out.getWidth());
    }
  }

  @Test
  public void previewRotationFollowsScreenAndFacing() throws Exception {
    // With the display turned 180, the front camera (sensor 270) expects 90 and the back one
    // (sensor 90) expects 270, matching (sensor + display) % 360 and (sensor - display + 360) %
    // 360.
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
    grant(0, 0);
    assertEquals(90, manager().getPreviewImageRotation());
    module.switchCamera(false);
    idle();
    assertEquals(270, manager().getPreviewImageRotation());
  }

  @Test
  public void accelerometerPicksDeviceOrientation() throws Exception {
    SensorManager sensorManager = activity.getSystemService(SensorManager.class);
    Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
    shadowOf(sensorManager).addSensor(accelerometer);
    module.requestPermissions2(false);
    grant(0, 0);
    module.onActivityResume();
    // Each pair is an x and y reading; a strong reading on one axis selects the rotation at the
    // same index, and an even 5, 5 tilt is also expected to give 0.
    float[][] tilts = {{9.6f, 0.2f}, {5f, 5f}, {0.3f, -9.7f}, {-9.6f, 0.5f}, {0.3f, 9.7f}};
    int[] rotations = {0, 0, 270, 180, 90};
    for (int i = 0; i < tilts.length; i++) {
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
          .setValues(new float[]{tilts[i][0], tilts[i][1], 0}).setTimestamp(i).build());
      assertEquals(rotations[i], manager().getCaptureImageRotation());
    }
  }
}
