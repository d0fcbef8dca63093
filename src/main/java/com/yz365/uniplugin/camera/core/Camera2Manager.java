/*
 * Runs a Camera2 device for a host Activity and delivers its frames as NV21 data. startCamera
 * stores the parameters and opens the camera for the chosen facing on a background thread. Once
 * the device opens, the code picks an output size, creates two YUV ImageReaders (a repeating
 * preview stream and a one-image capture stream) and builds a session over both. Each preview
 * frame and each photo goes to an OnCameraListener with a rotation computed from the sensor,
 * screen or accelerometer orientation. A single shared preview request builder holds the AF, flash
 * and trigger settings; tap-to-focus and take-photo change it for a while and pass progress to two
 * capture-callback objects. onPause releases everything and onResume reopens the camera with the
 * last parameters.
 */
package com.yz365.uniplugin.camera.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.yz365.uniplugin.camera.model.CameraFacingEnum;
import com.yz365.uniplugin.camera.model.CameraFlashEnum;
import com.yz365.uniplugin.camera.model.CameraNV21Data;
import com.yz365.uniplugin.camera.model.CameraParams;
import com.yz365.uniplugin.camera.utils.CameraUtils;
import com.yz365.uniplugin.camera.utils.ImageUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class Camera2Manager {

    private static final String TAG = "Camera2Manager";

    /**
     * 相机管理对象
     */
    private final CameraManager mCameraManager;

    /**
     * 当前相机的内部ID
     */
    private String mCameraId;

    /**
     * 相机参数对象
     */
    protected CameraParams mCameraParams;

    /**
     * 当前相机参数对象
     */
    private CameraCharacteristics mCameraCharacteristics;

    /**
     * 相机设备对象
     */
    private CameraDevice mCameraDevice;

    /**
     * 相机会话对象
     */
    private CameraCaptureSession mCameraSession;

    /**
     * 当前绑定的Activity对象
     */
    protected Activity mActivity;

    /**
     * 相机预览ImageReader
     */
    private ImageReader mPreviewImageReader;

    /**
     * 拍照ImageReader
     */
    private ImageReader mCaptureImageReader;

    /**
     * 帧数据回调类
     */
    private OnCameraListener mOnCameraListener;

    /**
     * 是否支持AF自动对焦
     */
    protected boolean isAfAvailable = false;

    /**
     * 闪光灯是否可用
     */
    protected boolean isFlashSupport = false;

    /**
     * 预览尺寸
     */
    protected Size mPreviewSize;

    /**
     * 预览请求构建器
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * 相机线程
     */
    private HandlerThread mBackgroundThread;

    /**
     * 相机线程Handler
     */
    private Handler mBackgroundHandler;

    /**
     * 屏幕方向（0、90、180、270度）
     */
    protected int mScreenOrientation = 0;

    /**
     * 传感器方向（0、90、180、270度）
     */
    protected int mSensorOrientation = 0;

    /**
     * 设备方向（0、90、180、270度）
     */
    protected int mDeviceOrientation = 0;

    /**
     * 是否正在对焦或拍照
     */
    protected boolean isCapturing = false;

    /**
     * 相机预览状态。取值有：
     * 0 - 未预览
     * 1 - 预览中
     * 2 - 已预览（已有预览帧数回调）
     */
    private int mCameraPreviewState = 0;

    /**
     * Only looks up the sensor and camera services. No camera opens until startCamera runs, or
     * until onResume runs after parameters have been stored.
     */
    public Camera2Manager(Activity activity) {
        mActivity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        mCameraPreviewState = 0;
    }

    /**
     * Device orientation comes from the accelerometer only while the Activity is resumed, so
     * getCaptureImageRotation keeps the last value seen before a pause.
     */
    public void onResume() {
        // 注册传感器方向监听
        sensorManager.registerListener(deviceOrientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // The camera reopens only when released or never started (state 0) and parameters exist. A
        // first onResume before startCamera therefore opens nothing, and a resume while the camera
        // is running does not open a second device.
        if (mCameraPreviewState == 0 && mCameraParams != null) {
            doStartCamera();
        }
    }

    /**
     * releaseCamera resets the preview state to 0, which is what lets the next onResume reopen the
     * camera.
     */
    public void onPause() {
        // 取消传感器方向监听
        sensorManager.unregisterListener(deviceOrientationListener);
        releaseCamera();
    }

    /**
     * The params object is kept by reference. switchCamera and switchFlash later change its facing
     * and flash in place, and onResume reuses it.
     */
    public void startCamera(CameraParams params) {
        mCameraParams = params;
        doStartCamera();
    }

    @SuppressLint("MissingPermission")
    private void doStartCamera() {
        try {
            // 更新预览状态
            mCameraPreviewState = 1;
            isCapturing = false;

            // 获取屏幕方向
            getDisplayRotation();

            // 获取传感器方向
            getSensorOrientation();

            // 获取相机状态
            mBackgroundThread = new HandlerThread("CameraThread");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            mCameraId = getCameraId(mCameraParams.getFacing());
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);

            // 获取当前相机是否支持闪光灯
            Boolean available = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE counts as no flash, which turns switchFlash into a
            // no-op.
            isFlashSupport = available == null ? false : available;

            // 获取相机是否支持自动对焦
            int[] afAvailableModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // AF counts as available unless the mode list is missing, empty, or holds only OFF.
            // Example: {OFF} gives false, while {OFF, AUTO, CONTINUOUS_PICTURE} gives true. This
            // flag decides whether preview uses continuous-picture AF and whether takePhoto locks
            // focus first.
            isAfAvailable = !(afAvailableModes == null || afAvailableModes.length == 0 || (afAvailableModes.length == 1 && afAvailableModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF));

            // 打开相机
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // 保存相机对象
                    mCameraDevice = camera;
                    // The order matters: both readers are sized from mPreviewSize, and the session
                    // needs both reader surfaces. Any exception here, including no matching size,
                    // is only logged, so the device stays open with no session.
                    try {
                        // 选择最优输出尺寸
                        chooseOptimalSize();

                        // 设置预览帧数图像处理器
                        setPreviewImageReader();

                        // 设置拍照图像处理器
                        setCaptureImageReader();

                        // 创建相机会话
                        createCameraSession();
                    } catch (Exception e) {
                        Log.e(TAG, "start camera (ID: " + mCameraId + ") failed.");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Clearing mCameraDevice makes a late onConfigured ignore its session and lets
                    // releaseCamera skip the device.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Opening camera (ID: " + mCameraId + ") failed.");
            e.printStackTrace();
        }
    }

    /**
     * 获取指定前后置的相机ID
     *
     * @param facing 前后置
     * @return 相机ID
     * @throws CameraAccessException 相机异常
     */
    private String getCameraId(CameraFacingEnum facing) throws CameraAccessException {
        // Any facing other than CAMERA_FRONT maps to the back lens. The first id in
        // getCameraIdList order with that LENS_FACING wins.
        int face = facing == CameraFacingEnum.CAMERA_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] cameraIdList = mCameraManager.getCameraIdList();
        for (String id : cameraIdList) {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == face) {
                return id;
            }
        }
        // If no camera reports the wanted facing, the LENS_FACING constant itself becomes the id:
        // "0" for front and "1" for back.
        return Integer.toString(face);
    }

    /**
     * 创建相机会话
     */
    private void createCameraSession() throws CameraAccessException {
        // The take-picture callback is reset to state 1 before the repeating request it listens to
        // starts. The preview request targets only the preview reader; the capture reader is added
        // to the session only so still captures can target it later.
        mTakePictureCaptureCallback.setState(1);
        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());

        // When a session already exists, its repeating request is stopped before the new session
        // is created.
        if (mCameraSession != null) {
            mCameraSession.stopRepeating();
        }

        List<Surface> surfaces = Arrays.asList(
                mPreviewImageReader.getSurface(),
                mCaptureImageReader.getSurface());
        // The session callbacks run on the background handler.
        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // A device that was closed or disconnected while the session was being configured
                // leaves the session unused.
                if (mCameraDevice == null) return;
                mCameraSession = session;
                if (mOnCameraListener != null) {
                    // onBeforePreview fires only if a listener was set before this point, and
                    // always before the first repeating request.
                    mOnCameraListener.onBeforePreview(mCameraParams.isFrontCamera());
                }
                updatePreviewRequest();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                Log.e(TAG, "Failed to configure capture session.");
            }
        }, mBackgroundHandler);
    }

    /**
     * 重置预览请求
     */
    private void updatePreviewRequest() {
        // Rewrites the AF mode and the flash settings on the shared builder, then (re)starts the
        // repeating preview with the take-picture callback. It runs at session start, on a flash
        // change, after unlockFocus and after manual focus completes. Each run replaces the
        // repeating request that startManualFocus installed.
        if (mCameraSession == null) return;
        try {
            if (isAfAvailable) {
                mPreviewRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        // 连续自动对焦
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                mPreviewRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);
            }

            // 闪光灯模式
            setFlashMode(mPreviewRequestBuilder);

            // 开始发送预览请求
            mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mTakePictureCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放相机和锁住相机线程。
     */
    public void releaseCamera() {
        // The steps run in order: session, device, the two readers, then the thread. Each is
        // null-checked, so a repeated call or a call before any start only resets the state.
        if (mCameraSession != null) {
            mCameraSession.close();
            mCameraSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }
        if (mCaptureImageReader != null) {
            mCaptureImageReader.close();
            mCaptureImageReader = null;
        }
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued on the camera thread run before its looper
            // stops.
            mBackgroundThread.quitSafely();
        }
        mCameraPreviewState = 0;
    }

    /**
     * 切换摄像头
     *
     * @param facingEnum 相机枚举值
     */
    public void switchCamera(CameraFacingEnum facingEnum) {
        // Only a real change of facing restarts the camera. The full release and reopen re-reads
        // the orientation, capabilities and output size for the new lens. startCamera must have
        // run first, because mCameraParams is read here.
        if (mCameraParams.getFacing() != facingEnum) {
            releaseCamera();
            mCameraParams.setFacing(facingEnum);
            doStartCamera();
        }
    }

    /**
     * 切换闪光灯
     *
     * @param flashEnum 闪光灯类型
     */
    public void switchFlash(CameraFlashEnum flashEnum) {
        // Without flash support the requested mode is not even stored in the params.
        if (!isFlashSupport) {
            return;
        }

        mCameraParams.setFlash(flashEnum);
        // The new flash mode takes effect by rebuilding the repeating preview request.
        updatePreviewRequest();
    }

    /**
     * 获取设备方向
     */
    private final SensorEventCallback deviceOrientationListener = new SensorEventCallback() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Holds the lock of the listener object while writing mDeviceOrientation.
            synchronized (this) {
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }
                float[] values = event.values;
                float ux = values[0];
                float uy = values[1];

                // Gravity is in m/s². A near-zero x axis means upright or upside down, and y
                // decides between them; a near-zero y axis lets x choose 90 or 270. Example:
                // ux=0.3, uy=9.7 gives 0, and ux=-9.6, uy=0.2 gives 270. When both axes are small
                // (lying flat) or both large (tilted diagonally), the last orientation is kept.
                if (ux < 1.5 && ux > -1.5) {
                    if (uy > 1.5) {
                        mDeviceOrientation = 0;
                    } else if (uy < -1.5) {
                        mDeviceOrientation = 180;
                    }
                } else if (uy < 1.5 && uy > -1.5) {
                    if (ux > 1.5) {
                        mDeviceOrientation = 90;
                    } else if (ux < -1.5) {
                        mDeviceOrientation = 270;
                    }
                }
            }
        }
    };

    /**
     * 屏幕方向传感器相关
     */
    private final SensorManager sensorManager;

    /**
     * 设置闪光灯模式
     *
     * @param requestBuilder CaptureRequest.Builder对象
     */
    private void setFlashMode(CaptureRequest.Builder requestBuilder) {
        // CONTROL_MODE_AUTO is needed for the AE mode below to apply. AUTO and ON leave FLASH_MODE
        // off and let the AE mode fire the flash; TORCH uses plain AE with FLASH_MODE_TORCH for a
        // steady light.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        switch (mCameraParams.getFlash()) {
            case FLASH_OFF: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case FLASH_AUTO: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case FLASH_TORCH: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            }
            case FLASH_ON: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
        }
    }

    /**
     * 自动对焦区域
     */
    private Rect manualFocusRect = null;

    /**
     * 开始手动对焦。
     *
     * @param e   点击事件
     * @param viewWidth 相机容器宽度
     * @param viewHeight 相机容器高度
     */
    public void startManualFocus(@NonNull MotionEvent e, int viewWidth, int viewHeight) {

        // 相机传感器区域
        Rect sensorRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // 计算手动对焦区
        manualFocusRect = CameraUtils.getManualFocusRect(e.getX(), e.getY(), viewWidth, viewHeight, mPreviewSize.getWidth(),
                mPreviewSize.getHeight(), sensorRect, getPreviewImageRotation(), mCameraParams.isFrontCamera());

        // 手动对焦
        MeteringRectangle focusArea = new MeteringRectangle(manualFocusRect, 800);
        // Needs a configured session, characteristics and preview size, so it may only be called
        // after preview has started. The tapped rectangle, weight 800 on the Camera2 0–1000 scale,
        // serves as both the AF and the AE region.
        MeteringRectangle[] focusAreaArray = {focusArea};
        // Runs before the AF mode is changed below. The callback's onReady later writes
        // originAfMode and originAeMode back to the builder.
        mManualFocusCaptureCallback.backupOriginAfAndAeMode(mPreviewRequestBuilder);
        mManualFocusCaptureCallback.setState(1);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, focusAreaArray);
        // The AF trigger below starts a single scan in AUTO mode.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // The start triggers are sent once as a single capture, then set to IDLE before the builder
        // becomes the repeating request, so the scan is not restarted with every frame.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, focusAreaArray);
        // A precapture trigger makes AE meter over the tapped area as well.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        try {
            // The one-off capture carries the START triggers and reports to the manual-focus
            // callback.
            mCameraSession.capture(mPreviewRequestBuilder.build(), mManualFocusCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // From here the repeating preview reports to the manual-focus callback instead of the
            // take-picture callback. This lasts until its onReady calls updatePreviewRequest.
            mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mManualFocusCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 拍照功能
     */
    public void takePhoto() {
        // isCapturing blocks overlapping photos. Only the capture reader's listener clears it,
        // after each photo image, and doStartCamera clears it on a restart.
        if (isCapturing) return;

        isCapturing = true;
        // With AF the photo waits for a focus lock. Without AF the still capture is sent at once.
        if (isAfAvailable) {
            lockFocus();
        } else {
            captureStillPicture();
        }
    }

    /**
     * 自动对焦后拍照功能
     */
    private void lockFocus() {
        // 拍照前自动对焦
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            mTakePictureCaptureCallback.setState(2);
            // Sends one capture with AF_TRIGGER_START after moving the take-picture callback to
            // state 2. The callback's onPreCaptureRequired and onReady overrides below carry the
            // sequence on, and onReady issues the still capture. The null handler sends results to
            // the calling thread's looper.
            mCameraSession.capture(mPreviewRequestBuilder.build(), mTakePictureCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解锁焦点，重置自动对焦状态
     */
    private void unlockFocus() {
        // Sends AF_TRIGGER_CANCEL once to free the locked focus. It runs from the capture reader's
        // listener after each photo when AF is available.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            mCameraSession.capture(mPreviewRequestBuilder.build(), mTakePictureCaptureCallback, null);
            setFlashMode(mPreviewRequestBuilder);
            // The trigger goes back to IDLE before the repeating request is rebuilt, so the cancel
            // is not sent with every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            updatePreviewRequest();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍摄静态图片。在相机焦点锁定后调用。
     */
    private void captureStillPicture() {
        try {
            // The photo uses its own STILL_CAPTURE request that targets only the capture reader.
            // It copies the preview's AF mode and applies the current flash mode, and the image
            // comes back through the capture reader's listener with no capture callback.
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mCaptureImageReader.getSurface());
            // Set auto-focus.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // 闪光灯模式
            setFlashMode(captureBuilder);
            mCameraSession.capture(captureBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置预览获取的帧数据回调
     */
    private void setPreviewImageReader() {
        // YUV_420_888 at mPreviewSize, holding up to 9 images. Each image the listener acquires is
        // closed in finally, which keeps the reader from running out of buffers.
        mPreviewImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 9);
        mPreviewImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (reader == null) return;
                Image img = reader.acquireNextImage();
                if (img == null) return;
                // The first delivered frame moves the state from 1 to 2. State 0 is never changed
                // here.
                if (mCameraPreviewState == 1) {
                    mCameraPreviewState = 2;
                }
                try {
                    if (mOnCameraListener != null) {
                        // Frames are converted only when a listener is set; otherwise they are
                        // just closed. The preview rotation follows the screen orientation.
                        final byte[] nv21 = ImageUtils.generateNV21Data(img);
                        final CameraNV21Data frame = new CameraNV21Data(nv21, img.getWidth(), img.getHeight());
                        final int rotation = getPreviewImageRotation();
                        final boolean isFrontCamera = mCameraParams.isFrontCamera();
                        mOnCameraListener.onPreview(frame, rotation, isFrontCamera);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    img.close();
                }
            }
        }, mBackgroundHandler);
    }

    /**
     * 设置拍摄图像的帧数据回调
     */
    private void setCaptureImageReader() {
        // Photos use the same size as the preview (mPreviewSize), with room for a single image.
        mCaptureImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 1);
        mCaptureImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (reader == null) return;
                Image img = reader.acquireNextImage();
                if (img == null) return;
                try {
                    if (mOnCameraListener != null) {
                        final byte[] nv21 = ImageUtils.generateNV21Data(img);
                        final CameraNV21Data frame = new CameraNV21Data(nv21, img.getWidth(), img.getHeight());
                        // The photo rotation follows the accelerometer orientation rather than the
                        // screen.
                        final int rotation = getCaptureImageRotation();
                        final boolean isFrontCamera = mCameraParams.isFrontCamera();
                        mOnCameraListener.onTakePicture(frame, rotation, isFrontCamera);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This block runs even when the listener or the conversion throws. Unlocking
                    // focus and clearing isCapturing here lets takePhoto be used again.
                    img.close();
                    // 解除锁定自动对焦
                    if (isAfAvailable) {
                        unlockFocus();
                    }
                    isCapturing = false;
                }
            }
        }, mBackgroundHandler);
    }

    /**
     * 选择最优的相机输出尺寸
     */
    private void chooseOptimalSize() throws Exception {
        // Both exceptions below reach the catch in onOpened and are only logged.
        StreamConfigurationMap configs = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final Size[] outputSizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
        if (outputSizes.length == 0) {
            throw new Exception("未获取到相机分辨率列表！");
        }

        // 筛选符合宽高比要求的相机高分辨率
        List<Size> optimizedSizes = Arrays.stream(outputSizes)
                .filter(item -> mCameraParams.getAspectRatio().match(item.getWidth(), item.getHeight()))
                .filter(item -> Math.min(item.getWidth(), item.getHeight()) <= 1080 && Math.max(item.getWidth(), item.getHeight()) <= 1920)
                .sorted(Comparator.comparing(Size::getWidth).reversed())
                .collect(Collectors.toList());
        if (optimizedSizes.isEmpty()) {
            throw new Exception("未获取到相机分辨率列表！");
        }

        mPreviewSize = optimizedSizes.get(0);
    }

    /**
     * 获取当前预览时图像的旋转角度
     */
    public int getPreviewImageRotation() {
        // Front camera: (sensor + screen) mod 360. Back camera: (sensor − screen) mod 360.
        // Example: back sensor 90 with screen 270 gives -180 % 360 = -180, which the correction
        // below turns into 180. Front sensor 270 with screen 90 gives 0.
        int rotation;
        if (mCameraParams.isFrontCamera()) {
            rotation = (mSensorOrientation + mScreenOrientation) % 360;
        } else {
            rotation = (mSensorOrientation - mScreenOrientation) % 360;
        }
        // Java's % keeps the sign of the dividend, so negative results are shifted into 0–359.
        if (rotation < 0) rotation += 360;
        return rotation;
    }

    /**
     * 获取当前拍照时图像的旋转角度
     */
    public int getCaptureImageRotation() {
        // Same formula as the preview rotation, but with the accelerometer orientation. Example:
        // back sensor 90 with the device at 90 gives 0, and with the device at 270 gives -180,
        // which becomes 180.
        int rotation;
        if (mCameraParams.isFrontCamera()) {
            rotation = (mSensorOrientation + mDeviceOrientation) % 360;
        } else {
            rotation = (mSensorOrientation - mDeviceOrientation) % 360;
        }
        if (rotation < 0) rotation += 360;
        return rotation;
    }

    /**
     * 获取传感器方向
     */
    private void getSensorOrientation() {
        int result = 0;
        try {
            // The id is looked up again here because doStartCamera calls this before it sets
            // mCameraId. An access error leaves the orientation at 0.
            String cameraId = getCameraId(mCameraParams.getFacing());
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            result = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mSensorOrientation = result;
    }

    /**
     * 获取屏幕旋转角度
     */
    private void getDisplayRotation() {
        // Maps the Surface rotation constants to degrees. Any other value stays 0.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int result = 0;
        switch (rotation) {
            case Surface.ROTATION_0: {
                result = 0;
                break;
            }
            case Surface.ROTATION_90: {
                result = 90;
                break;
            }
            case Surface.ROTATION_180: {
                result = 180;
                break;
            }
            case Surface.ROTATION_270: {
                result = 270;
                break;
            }
        }
        mScreenOrientation = result;
    }

    /**
     * 设置OnCameraImageReadListener
     *
     * @param l OnCameraImageReadListener对象
     */
    public void setOnCameraImageReadListener(OnCameraListener l) {
        // Can be set at any time. The readers check the listener on each image, but
        // onBeforePreview fires only if the listener is set before the session is configured.
        mOnCameraListener = l;
    }

    /**
     * 相机事件监听
     */
    public interface OnCameraListener {
        /**
         * 相机开启预览前监听
         *
         * @param isFrontCamera 是否前置摄像头
         */
        void onBeforePreview(boolean isFrontCamera);

        /**
         * 预览帧回调
         *
         * @param image         帧数据
         * @param rotation      当前相机图像旋转角度
         * @param isFrontCamera 是否前置摄像头
         */
        void onPreview(CameraNV21Data image, int rotation, boolean isFrontCamera);

        /**
         * 拍照帧回调
         *
         * @param image         帧数据
         * @param rotation      当前相机图像旋转角度
         * @param isFrontCamera 是否前置摄像头
         */
        void onTakePicture(CameraNV21Data image, int rotation, boolean isFrontCamera);
    }

    /**
     * 拍照回调类
     */
    private final TakePictureCaptureCallback mTakePictureCaptureCallback = new TakePictureCaptureCallback() {

        @Override
        public void onPreCaptureRequired() {
            // Sends the AE precapture trigger once, in a single capture reported back to this same
            // callback, after moving it to state 4.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(4);
            try {
                mCameraSession.capture(mPreviewRequestBuilder.build(), this, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // The trigger is reset to IDLE right after the build, so later requests built from the
            // shared builder do not trigger precapture again.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        }

        @Override
        public void onReady() {
            // Takes the photo with a separate still request, then returns the callback to state 1,
            // the state the repeating preview was started with.
            captureStillPicture();
            setState(1);
        }
    };

    /**
     * 手动对焦回调类
     */
    private final ManualFocusCaptureCallback mManualFocusCaptureCallback = new ManualFocusCaptureCallback() {

        @Override
        public void onReady() {
            // 对焦完成。
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // Cancels both the AF and the AE precapture triggers in one capture once the manual
            // focus is done.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            // The cancel is sent once; the repeating preview carries the triggers IDLE.
            try {
                mCameraSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // The triggers go back to IDLE before the repeating request is rebuilt, as the
            // existing note requires.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            // 恢复原来的自动对焦模式和自动曝光模式
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, originAfMode);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, originAeMode);

            // Restarts the repeating preview with the take-picture callback, which ends the
            // manual-focus callback's role.
            updatePreviewRequest();
        }
    };
}
