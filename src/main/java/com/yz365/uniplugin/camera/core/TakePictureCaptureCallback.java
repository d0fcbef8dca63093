/*
 * Drives the focus and exposure wait before a still capture, fed by both partial and completed
 * capture results. The owner sets state 2 after triggering focus, and process either goes to ready
 * or calls onPreCaptureRequired. After that call the owner triggers precapture and sets 4, and the
 * state passes through 5 until exposure leaves precapture. States 1 and 3 are ignored, so after
 * onReady nothing more happens until the owner sets a state again.
 */
package com.yz365.uniplugin.camera.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * 拍照前对焦、测光的状态机。状态：
 * 1 - 预览中，不处理结果
 * 2 - 已发出对焦触发，等待对焦锁定
 * 3 - 可以拍照（onReady 之后由调用方设回 1）
 * 4 - 已发出预测光触发，等待预测光开始
 * 5 - 等待预测光结束
 */
public abstract class TakePictureCaptureCallback extends CameraCaptureSession.CaptureCallback {

    private int mState = 1;

    public void setState(int state) {
        mState = state;
    }

    /**
     * 对焦已锁定但曝光未收敛，需要发出预测光触发（并 setState(4)）
     */
    public abstract void onPreCaptureRequired();

    /**
     * 对焦、曝光就绪，可以拍照
     */
    public abstract void onReady();

    private void process(CaptureResult result) {
        switch (mState) {
            case 2: {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                // No AF state means focus is not reported, so capture proceeds at once; other AF
                // states, such as still scanning, leave the state at 2 for the next result.
                if (afState == null) {
                    ready();
                } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Locked focus with AE converged or unreported is enough; any other AE state
                    // needs a precapture sequence.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        ready();
                    } else {
                        // The state stays 2 here, so until the owner switches to 4, each further
                        // locked result calls onPreCaptureRequired again.
                        onPreCaptureRequired();
                    }
                }
                break;
            }
            case 4: {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Waits for AE to enter precapture or report flash required before watching for
                // its end; a null AE state moves straight to 5.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    mState = 5;
                }
                break;
            }
            case 5: {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Any AE state other than PRECAPTURE, including null, ends the wait.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    ready();
                }
                break;
            }
        }
    }

    private void ready() {
        // Set to 3 before onReady, so later results fall through the switch and cannot fire
        // onReady twice.
        mState = 3;
        onReady();
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        process(partialResult);
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        process(result);
    }
}
