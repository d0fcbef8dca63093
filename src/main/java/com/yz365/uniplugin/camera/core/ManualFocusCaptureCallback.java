/*
 * Watches capture results after a manual focus trigger and calls onReady once autofocus settles.
 * The owner saves the current AF and AE modes with backupOriginAfAndAeMode, fires the trigger and
 * calls setState(1). Partial and completed results both pass through process, which ignores
 * everything while the state is 0.
 */
package com.yz365.uniplugin.camera.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * 手动对焦的状态机。状态：
 * 0 - 空闲
 * 1 - 已发出对焦触发，等待对焦结束（锁定或失败）后回调 onReady
 */
public abstract class ManualFocusCaptureCallback extends CameraCaptureSession.CaptureCallback {

    /**
     * 手动对焦前的自动对焦模式和自动曝光模式，onReady 时恢复
     */
    protected Integer originAfMode;
    protected Integer originAeMode;

    /**
     * Starts idle, so results arriving before setState(1) are ignored.
     */
    private int mState = 0;

    public void setState(int state) {
        mState = state;
    }

    public void backupOriginAfAndAeMode(CaptureRequest.Builder builder) {
        // Either field stays null if the builder has no value for its key.
        originAfMode = builder.get(CaptureRequest.CONTROL_AF_MODE);
        originAeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
    }

    /**
     * 对焦完成
     */
    public abstract void onReady();

    private void process(CaptureResult result) {
        if (mState != 1) {
            return;
        }
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // A null AF state counts as finished, so the wait cannot hang on a device that reports
        // none; scanning states keep waiting.
        if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            // Reset before onReady, so the next result, partial or complete, cannot call onReady a
            // second time.
            mState = 0;
            onReady();
        }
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
