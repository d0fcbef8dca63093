/*
 * A uni-app component that gives JavaScript a camera preview view and a tongue classifier. The
 * flash_mode and is_front props only set defaults, which are read when startCamera runs. The
 * permission methods ask for camera and storage access, and the permission callback starts the
 * camera once access is granted. startCamera connects the view's preview, photo and frame
 * listeners to JS events, and creates the classifier if none exists yet. Each analysed frame goes
 * to the classifier once its model is ready, and results come back as onAnalysis or
 * onAnalysisError. Every event is posted to the host activity's UI thread before it is fired, and
 * the activity lifecycle calls are passed on to the view.
 */
package com.yz365.uniplugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.yz365.uniplugin.camera.classifier.TongueClassifier;
import com.yz365.uniplugin.camera.model.CameraFacingEnum;
import com.yz365.uniplugin.camera.model.CameraFlashEnum;
import com.yz365.uniplugin.camera.views.CameraPreviewView;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class CameraPreviewModule extends UniComponent<CameraPreviewView> {

  private static final String TAG = "CameraPreviewModule";
  /**
   * Used to pick this component's request out of the permission results in
   * onRequestPermissionsResult; results with other codes are ignored here.
   */
  private static final int REQUEST_CODE = 11111;
  /**
   * Both permissions are asked for in one system call.
   */
  private final static String[] permissions = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,//存储权限
    Manifest.permission.CAMERA,
  };
  /**
   * The facing and flash defaults take effect only at the next startCamera; changing a prop does
   * not change a camera that is already running.
   */
  private CameraFacingEnum defaultFacing = CameraFacingEnum.CAMERA_FRONT;
  private CameraFlashEnum defaultFlash = CameraFlashEnum.FLASH_OFF;
  /**
   * Set in initComponentHostView, and then used for creating views and posting every event to the
   * UI thread.
   */
  private Activity mActivity;// 宿主环境 activity
  private CameraPreviewView mCameraPreviewView;

  public CameraPreviewModule(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
  }

  @UniComponentProp(name = "flash_mode")
  public void setFlashMode(String value) {
    defaultFlash = CameraFlashEnum.transform(value);
  }

  @UniComponentProp(name = "is_front")
  public void setIsFront(boolean isFront) {
    defaultFacing = CameraFacingEnum.transform(isFront);
  }

  @UniComponentProp(name = "show_float_preview")
  public void setShowFloatPreview(boolean show) {
    // Before the host view exists, this flag is dropped, not stored.
    if (mCameraPreviewView != null) {
      mCameraPreviewView.setShowTempPreviewImage(show);
    }
  }

  @Override
  protected CameraPreviewView initComponentHostView(Context context) {
    //拿取uni-app的宿主环境的activity
    mActivity = (Activity) mUniSDKInstance.getContext();
    mCameraPreviewView = new CameraPreviewView(mActivity);
    return mCameraPreviewView;
  }

  @UniJSMethod(uiThread = false)
  public void requestPermissions() {
    // The camera starts only from the permission callback, and only when every requested
    // permission is granted (storage aside from Android 13 on).
    if (mUniSDKInstance.getContext() != null) {
      // 拿到 Activity 的 Context
      PermissionControler.requestPermissions(mActivity, permissions, REQUEST_CODE);
    }
  }

  /**
   * Works like requestPermissions, but first sets the facing that the permission-triggered
   * startCamera will use.
   */
  @UniJSMethod(uiThread = false)
  public void requestPermissions2(boolean isFront) {
    this.defaultFacing = CameraFacingEnum.transform(isFront);

    if (mUniSDKInstance.getContext() != null) {
      // 拿到 Activity 的 Context
      PermissionControler.requestPermissions(mActivity, permissions, REQUEST_CODE);
    }
  }

  /**
   * Opens the system all-files-access settings screen only when both the target SDK and the device
   * are Android 11 or later and that access is not yet held. It does not wait for the user's
   * choice.
   */
  private void requestPermissions_all_files() {
    // Android 11 及以上申请所有文件访问权限
    int targetSdkVersion = mUniSDKInstance.getContext().getApplicationInfo().targetSdkVersion;
    if (targetSdkVersion >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (!Environment.isExternalStorageManager()) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        mUniSDKInstance.getContext().startActivity(intent);
      }
    }
  }

  /**
   * 监听系统抛出的事件， 通过权限请求的回调响应
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The superclass sees every result first; only this component's own request code goes on to
    // the check below.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CODE) {
      // 权限请求回调
      if (verifyPermissions(permissions, grantResults)) {
        startCamera();
      }
    }
  }

  /**
   * True only if every result is granted; an empty result, as from a cancelled request, counts as
   * denied. The storage permission is never granted from Android 13 on, and is not waited for
   * there.
   */
  private boolean verifyPermissions(String[] permissions, int[] grantResults) {
    // Starts true only for a non-empty result, then ANDs in each entry that is not skipped. For
    // example, on Android 12 with [storage, camera] and results [DENIED, GRANTED], the result is
    // false; on Android 13 the same input gives true.
    boolean isGranted = grantResults.length > 0;

    for (int i = 0; i < permissions.length; i++) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
        continue;
      }
      // Reads grantResults by the same index as permissions, which relies on the two arrays lining
      // up.
      int result = grantResults[i];
      // 只要有一个权限被拒绝，就视为未授权
      isGranted &= (result == PackageManager.PERMISSION_GRANTED);
    }

    return isGranted;
  }

  @UniJSMethod(uiThread = false)
  public void startCamera() {
    // Normally this is the host view from initComponentHostView; a new view is made only if none
    // exists yet.
    if (mCameraPreviewView == null) {
      mCameraPreviewView = new CameraPreviewView(mActivity);
    }
    // The listeners are attached before the view's camera starts, so the first preview and frames
    // already reach them.
    initCameraPreviewView();
    // A classifier made by an earlier loadAIModel is kept, with its model.
    if (mTongueClassifier == null) {
      initTongueClassifier();
    }
  }

  private void initCameraPreviewView() {
    // Each startCamera call replaces the earlier listeners rather than adding more.
    mCameraPreviewView.setOnPreviewedListener(new CameraPreviewView.OnPreviewedListener() {
      @Override
      public void handler() {
        mActivity.runOnUiThread(() -> fireEvent("onPreviewed", null));
      }
    });
    mCameraPreviewView.setOnTakePictureListener(new CameraPreviewView.OnTakePictureListener() {
      @Override
      public void handler(String pictureFilePath) {
        mActivity.runOnUiThread(() -> {
          // JS receives the photo as { detail: { path } }.
          Map<String, Object> data = new HashMap<>();
          Map<String, Object> detail = new HashMap<>();
          detail.put("path", pictureFilePath);
          data.put("detail", detail);
          fireEvent("onTakePhoto", data);
        });
      }
    });
    mCameraPreviewView.setOnAnalysisListener(new CameraPreviewView.OnAnalysisListener() {
      @Override
      public void handler(Bitmap previewFrameBitmap) {
        // Frames that arrive before a model is loaded, or after releaseModel, are dropped.
        // Detection runs synchronously on whichever thread delivers the frame.
        if (mTongueClassifier != null && mTongueClassifier.isModelReady()) {
          mTongueClassifier.detect(previewFrameBitmap);
        }
      }
    });

    // Uses the current defaults, which come from the props or from requestPermissions2.
    mCameraPreviewView.startCamera(defaultFlash, defaultFacing);
  }

  /**
   * Created by startCamera or loadAIModel, whichever runs first, and reused after that.
   */
  private TongueClassifier mTongueClassifier;

  /**
   * Creating the classifier loads no model; that happens only in loadAIModel. This method maps
   * each of the four classifier callbacks to its own JS event.
   */
  private void initTongueClassifier() {
    mTongueClassifier = new TongueClassifier(mActivity);
    mTongueClassifier.setListener(new TongueClassifier.Listener() {
      @Override
      public void loadModelSuccess() {
        Log.i(TAG, "loadModelSuccess: ");
        mActivity.runOnUiThread(() -> fireEvent("onLoadAIModelSuccess", null));
      }

      @Override
      public void loadModelError(String errorMessage) {
        Log.i(TAG, "loadModelError: " + errorMessage);
        mActivity.runOnUiThread(() -> {
          Map<String, Object> data = new HashMap<>();
          Map<String, Object> detail = new HashMap<>();
          detail.put("message", errorMessage);
          data.put("detail", detail);
          fireEvent("onLoadAIModelError", data);
        });
      }

      @Override
      public void detectSuccess(String result) {
        Log.i(TAG, "detectSuccess: " + result);
        // The classifier's result string is passed to JS as it is, without parsing.
        mActivity.runOnUiThread(() -> {
          Map<String, Object> data = new HashMap<>();
          Map<String, Object> detail = new HashMap<>();
          detail.put("result", result);
          data.put("detail", detail);
          fireEvent("onAnalysis", data);
        });
      }

      @Override
      public void detectError(String errorMessage) {
        Log.i(TAG, "detectError: " + errorMessage);
        mActivity.runOnUiThread(() -> {
          Map<String, Object> data = new HashMap<>();
          Map<String, Object> detail = new HashMap<>();
          detail.put("message", errorMessage);
          data.put("detail", detail);
          fireEvent("onAnalysisError", data);
        });
      }
    });
  }

  /**
   * Unzipping and native model loading happen synchronously inside this call.
   */
  @UniJSMethod(uiThread = true)
  public void loadAIModel(String modelZipFilePath) {
    // Created on demand so a model can be loaded before the camera starts; a later startCamera
    // keeps it.
    if (this.mTongueClassifier == null) {
      initTongueClassifier();
    }
    Log.i(TAG, "loadAIModel: modelZipFilePath:" + modelZipFilePath);
    // Every outcome is reported through onLoadAIModelSuccess or onLoadAIModelError, including a
    // blank or missing path.
    this.mTongueClassifier.initFromModelZipFile(modelZipFilePath);
  }


  @UniJSMethod(uiThread = false)
  public void releaseCamera() {
    if (mCameraPreviewView != null) {
      mCameraPreviewView.onDestroy();
    }
  }

  @UniJSMethod(uiThread = false)
  public void switchCamera(boolean front) {
    if (mCameraPreviewView != null) {
      // Switches at once but leaves defaultFacing unchanged, so a later startCamera goes back to
      // the prop value.
      mCameraPreviewView.switchCamera(front ? CameraFacingEnum.CAMERA_FRONT : CameraFacingEnum.CAMERA_BACK);
    }
  }

  /**
   * 切换闪关灯模式
   *
   * @param flash
   *     - 0 为关闭
   *     - 1 为 开启
   *     - 2 为 自动
   *     - 3 为 手电筒
   */
  @UniJSMethod(uiThread = false)
  public void switchFlash(int flash) {
    if (mCameraPreviewView != null) {
      // Values outside 0 to 3 are ignored without notice, and defaultFlash is not updated.
      switch (flash) {
        case 0:
          mCameraPreviewView.switchFlash(CameraFlashEnum.FLASH_OFF);
          break;
        case 1:
          mCameraPreviewView.switchFlash(CameraFlashEnum.FLASH_ON);
          break;
        case 2:
          mCameraPreviewView.switchFlash(CameraFlashEnum.FLASH_AUTO);
          break;
        case 3:
          mCameraPreviewView.switchFlash(CameraFlashEnum.FLASH_TORCH);
          break;
      }
    }
  }

  @UniJSMethod(uiThread = false)
  public void takePhoto() {
    // The saved file path arrives later through the onTakePhoto event.
    if (mCameraPreviewView != null) {
      mCameraPreviewView.takePhoto();
    }
  }

  @Override
  public void onActivityResume() {
    super.onActivityResume();
    if (mCameraPreviewView != null) {
      mCameraPreviewView.onResume();
    }
  }

  @Override
  public void onActivityPause() {
    super.onActivityPause();
    if (mCameraPreviewView != null) {
      mCameraPreviewView.onPause();
    }
  }

  @Override
  public void onActivityDestroy() {
    // The order is view first, then the classifier's ready flag, then the superclass.
    if (mCameraPreviewView != null) {
      mCameraPreviewView.onDestroy();
    }
    if (mTongueClassifier != null) {
      mTongueClassifier.releaseModel();
    }
    super.onActivityDestroy();
  }
}
