/*
 * Hosts the camera preview. A Camera2Manager delivers NV21 frames, which are rotated and mirrored
 * and then drawn into a GPUImageView with a plain pass-through filter. Every 1500 ms a frame is
 * also turned into a 224x224 mirrored bitmap for the analysis listener. Captured photos go through
 * the same rotate and mirror step, are converted to a bitmap and saved in the background, and the
 * saved path is passed to the take-picture listener. The frame size sets the on-screen size of
 * both the GPU view and the focus overlay. Taps on the preview start the focus animation and ask
 * the manager to focus.
 */
package com.yz365.uniplugin.camera.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yz365.uniplugin.camera.R;
import com.yz365.uniplugin.camera.core.Camera2Manager;
import com.yz365.uniplugin.camera.core.CameraSaveTask;
import com.yz365.uniplugin.camera.model.CameraAspectRatio;
import com.yz365.uniplugin.camera.model.CameraFacingEnum;
import com.yz365.uniplugin.camera.model.CameraFlashEnum;
import com.yz365.uniplugin.camera.model.CameraNV21Data;
import com.yz365.uniplugin.camera.model.CameraParams;
import com.yz365.uniplugin.camera.utils.CameraUtils;
import com.yz365.uniplugin.camera.utils.ImageUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class CameraPreviewView extends RelativeLayout {
    private static final String TAG = CameraPreviewView.class.getSimpleName();

    private Activity mActivity;
    private Camera2Manager mCameraManager;
    private GPUImageView mGPUImageView;
    private GPUImageFilter mNoImageFilter;
    /**
     * Set false by startCamera and true on the first frame after it, so OnPreviewedListener fires
     * once per start.
     */
    private boolean isCameraPreviewing = false;
    private FocusView mFocusView;

    /**
     * Read on every analysed frame; when true, the 224x224 analysis bitmap is also shown in
     * mTempPreviewImageView.
     */
    private boolean mShowTempPreviewImage = false;
    private ImageView mTempPreviewImageView;

    private OnPreviewedListener mOnPreviewedListener;
    private OnTakePictureListener mOnTakePictureListener;
    private OnAnalysisListener mOnAnalysisListener;
    /**
     * elapsedRealtime of the last analysis. It is reset to 0 before each preview, so the next
     * frame is analysed without waiting out the 1500 ms interval.
     */
    private long mLastAnalysisResultTime = 0L;

    /**
     * Size of the last transformed frame, zero until the first frame arrives; a change triggers a
     * relayout of the GPU view and the focus overlay.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    public CameraPreviewView(Activity activity) {
        this(activity, null, 0, 0);
    }

    public CameraPreviewView(Activity activity, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(activity, attrs, defStyleAttr, defStyleRes);
        this.mActivity = activity;
        // Inflation must come before initView, which looks up the child views by id.
        LayoutInflater.from(activity).inflate(R.layout.view_camera_preview, this);
        initView();
        initCamera();
    }

    private void initView() {
        mGPUImageView = findViewById(R.id.gpu_image);
        mNoImageFilter = new GPUImageFilter();
        updateGPUImageFilterValue();

        mFocusView = findViewById(R.id.focus_view);
        // Returning true consumes the whole gesture, which is what lets ACTION_UP arrive. Only the
        // lift starts focusing, and the focus view's size is passed to the manager along with the
        // event.
        mGPUImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mFocusView.startFocus(event.getX(), event.getY());
                    mCameraManager.startManualFocus(event, mFocusView.getWidth(), mFocusView.getHeight());
                }
                return true;
            }
        });
        mTempPreviewImageView = findViewById(R.id.temp_preview_image);
        mTempPreviewImageView.setVisibility(mShowTempPreviewImage ? View.VISIBLE : View.GONE);
    }

    private void initCamera() {
        mCameraManager = new Camera2Manager(mActivity);
        mCameraManager.setOnCameraImageReadListener(new Camera2Manager.OnCameraListener() {
            @Override
            public void onBeforePreview(boolean isFrontCamera) {
                // Runs on the UI thread. It clears the previous image and restores the
                // pass-through filter before new frames are drawn.
                mActivity.runOnUiThread(() -> {
                    mLastAnalysisResultTime = 0L;
                    mGPUImageView.getGPUImage().deleteImage();
                    // continuous rendering
                    mGPUImageView.setRenderMode(GPUImageView.RENDERMODE_CONTINUOUSLY);
                    updateGPUImageFilterValue();
                });
            }

            @Override
            public void onPreview(CameraNV21Data data, int rotation, boolean isFrontCamera) {
                if (!isCameraPreviewing) {
                    isCameraPreviewing = true;
                    if (mOnPreviewedListener != null) {
                        mOnPreviewedListener.handler();
                    }
                }
                // Width and height below are read from the rotated and mirrored data, which is
                // what the view displays.
                CameraNV21Data cameraNV21Data = CameraUtils.transformNV21RotateAndMirror(data, rotation, isFrontCamera);
                // Only a size change touches the layout, and that work is posted to the UI thread,
                // where layout params are set.
                if (previewWidth != cameraNV21Data.getWidth() || previewHeight != cameraNV21Data.getHeight()) {
                    previewWidth = cameraNV21Data.getWidth();
                    previewHeight = cameraNV21Data.getHeight();
                    mActivity.runOnUiThread(() -> {
                        updateGPUImageViewWidthAndHeight();
                    });
                }
                mGPUImageView.updatePreviewFrame(cameraNV21Data.getNv21Data(), cameraNV21Data.getWidth(), cameraNV21Data.getHeight());

                // 配置时间，每间隔一段时间就去分析一次
                if (SystemClock.elapsedRealtime() - mLastAnalysisResultTime >= 1500) {
                    // The same frame is decoded to a bitmap and then cropped and scaled by
                    // handleBeforeAnalysis. The timestamp is taken after the listener returns, so
                    // a slow listener lengthens the gap between analyses.
                    Bitmap previewBitmap = ImageUtils.transformNv21ToBitmap(cameraNV21Data.getNv21Data(), cameraNV21Data.getWidth(), cameraNV21Data.getHeight());
                    Bitmap analysisBitmap = handleBeforeAnalysis(previewBitmap);

                    if (mShowTempPreviewImage) {
                        // post moves setImageBitmap onto the UI thread.
                        mTempPreviewImageView.post(() -> mTempPreviewImageView.setImageBitmap(analysisBitmap));
                    }

                    if (mOnAnalysisListener != null) {
                        mOnAnalysisListener.handler(analysisBitmap);
                    }
                    mLastAnalysisResultTime = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onTakePicture(CameraNV21Data data, int rotation, boolean isFrontCamera) {
                // Photos use the same rotate and mirror step as the preview but skip
                // handleBeforeAnalysis, so the saved image keeps the frame's full size.
                CameraNV21Data cameraNV21Data = CameraUtils.transformNV21RotateAndMirror(data, rotation, isFrontCamera);
                Bitmap pictureBitmap = ImageUtils.transformNv21ToBitmap(cameraNV21Data.getNv21Data(), cameraNV21Data.getWidth(), cameraNV21Data.getHeight());
                takePictureSaveWithoutFilters(pictureBitmap);
            }
        });
    }

    public void startCamera(CameraFlashEnum flashEnum, CameraFacingEnum facingEnum) {
        // Cleared so that the first frame of this start fires OnPreviewedListener again.
        isCameraPreviewing = false;
        CameraParams params = new CameraParams();
        params.setFlash(flashEnum);
        params.setFacing(facingEnum);
        // The aspect ratio is fixed at 9:16; only flash and facing come from the caller.
        params.setAspectRatio(CameraAspectRatio.RATIO_9_16);
        mCameraManager.startCamera(params);
    }

    /**
     * Produces a 224x224 bitmap flipped left to right. A frame narrower than 3:4 is first cut to a
     * vertically centred band of width x round(4*width/3). For example, 720x1280 gives 960 rows
     * starting at y = (1280-960)/2 = 160; x works out to -120 and is clamped to 0, so the full
     * width is kept. A wider frame is scaled whole.
     */
    private Bitmap handleBeforeAnalysis(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        if (width / (float) height < 3f / 4f) {
            // crop
            int cropOriginalWidth = Math.round(4f * width / 3f);
            final int x = (width - cropOriginalWidth) / 2;
            final int y = (height - cropOriginalWidth) / 2;
            float cropWidth = width;
            float cropHeight = cropOriginalWidth;
            // Each scale factor maps its side to 224 pixels. The second postScale flips
            // horizontally, and createBitmap shifts the flipped result back to non-negative
            // coordinates.
            float cropScaleX = 224 / cropWidth;
            float cropScaleY = 224 / cropHeight;
            Matrix cropMatrix = new Matrix();
            cropMatrix.postScale(cropScaleX, cropScaleY);
            cropMatrix.postScale(-1, 1);
            return Bitmap.createBitmap(source, x < 0 ? 0 : x, y < 0 ? 0 : y, width, cropOriginalWidth, cropMatrix, false);
        } else {
            float cropWidth = width;
            float cropHeight = height;
            float cropScaleX = 224 / cropWidth;
            float cropScaleY = 224 / cropHeight;
            Matrix cropMatrix = new Matrix();
            cropMatrix.postScale(cropScaleX, cropScaleY);
            cropMatrix.postScale(-1, 1);
            return Bitmap.createBitmap(source, 0, 0, width, height, cropMatrix, false);
        }
    }

    public void onPause() {
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    public void onResume() {
        if (mCameraManager != null) {
            mCameraManager.onResume();
        }
    }

    /**
     * Releases the manager, clears its listener and drops the reference. The null checks in
     * onPause, onResume, switchCamera, switchFlash and takePhoto then turn later calls into
     * no-ops.
     */
    public void onDestroy() {
        if (mCameraManager != null) {
            mCameraManager.releaseCamera();
            mCameraManager.setOnCameraImageReadListener(null);
            mCameraManager = null;
        }
    }

    public void switchCamera(CameraFacingEnum facingEnum) {
        if (mCameraManager != null) {
            mCameraManager.switchCamera(facingEnum);
        }
    }

    public void switchFlash(CameraFlashEnum flashEnum) {
        if (mCameraManager != null) {
            mCameraManager.switchFlash(flashEnum);
        }
    }

    public void takePhoto() {
        if (mCameraManager != null) {
            mCameraManager.takePhoto();
        }
    }

    /**
     * Fits the preview to the screen width at previewWidth:previewHeight, or to the screen height
     * if that would be too tall. A 720x1280 preview (w2h 0.5625) on a 1080x2340 screen gives
     * 1080x1920. On a 1080x1800 screen, 1920 exceeds 1800, so the size becomes (int)(1800*0.5625)
     * = 1012 x 1800.
     */
    private void updateGPUImageViewWidthAndHeight() {
        // 保持图像输出比例但是图像大小适应屏幕
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        //螢幕寬
        int deviceWidth = dm.widthPixels;
        //螢幕高
        int deviceHeight = dm.heightPixels;

        int width = deviceWidth;
        // 长宽比
        float w2h = (float) previewWidth / previewHeight;
        int height = (int) (width / w2h);

        // 高度大于屏幕高度的时候，需要从里面取出一个图像出来
        if (height > deviceHeight) {
            height = deviceHeight;
            width = (int) (height * w2h);
        }

        ViewGroup.LayoutParams vlp = mGPUImageView.getLayoutParams();
        vlp.width = width;
        vlp.height = height;
        mGPUImageView.setLayoutParams(vlp);
        mGPUImageView.setRatio(w2h);
        mGPUImageView.requestRender();

        // The focus overlay takes the preview's size, so the width and height passed to
        // startManualFocus match the visible preview area.
        ViewGroup.LayoutParams focusViewLp = mFocusView.getLayoutParams();
        focusViewLp.width = width;
        focusViewLp.height = height;
        mFocusView.setLayoutParams(focusViewLp);
    }

    private void updateGPUImageFilterValue() {
        // The plain GPUImageFilter draws each frame unchanged.
        mGPUImageView.setFilter(mNoImageFilter);
        mGPUImageView.requestRender();
    }

    private void takePictureSaveWithoutFilters(Bitmap bitmap) {
        // The file is named by the current epoch milliseconds.
        String fileName = System.currentTimeMillis() + ".jpg";
        CameraSaveTask cameraSaveTask = new CameraSaveTask(mActivity, bitmap, fileName, new CameraSaveTask.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(String path) {
                if (mOnTakePictureListener != null) {
                    mOnTakePictureListener.handler(path);
                }
            }
        });
        // Runs on the shared thread pool, so several saves can run at once; each one reports its
        // own path through the listener.
        cameraSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setShowTempPreviewImage(boolean showImage) {
        if (mTempPreviewImageView != null) {
            // The visibility changes at once; the flag takes effect on the next analysed frame.
            mTempPreviewImageView.setVisibility(showImage ? View.VISIBLE : View.GONE);
        }
        mShowTempPreviewImage = showImage;
    }

    public void setOnPreviewedListener(OnPreviewedListener listener) {
        this.mOnPreviewedListener = listener;
    }

    public void setOnTakePictureListener(OnTakePictureListener listener) {
        mOnTakePictureListener = listener;
    }

    public void setOnAnalysisListener(OnAnalysisListener listener) {
        this.mOnAnalysisListener = listener;
    }

    public interface OnPreviewedListener {
        public void handler();
    }

    public interface OnTakePictureListener {
        public void handler(String path);
    }

    public interface OnAnalysisListener {
        public void handler(Bitmap bitmap);
    }
}
