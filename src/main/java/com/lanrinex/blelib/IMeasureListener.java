/*
 * Callbacks tracing one measurement: start, live three-channel waveforms with heart rate,
 * progress, cancellation, upload and calculation, then a report with its links, name and id, or
 * failure or timeout.
 */
package com.lanrinex.blelib;

import com.lanrinex.bean.RS;

/**
 * 测量过程监听
 */
public interface IMeasureListener {
    void onMeasureStarted();

    void onRealTimeWaveGet(int[] cunWaveData, int[] guanWaveData, int[] chiWaveData, int heartRate);

    void onProgress(int progress);

    void onMeasureCancelled();

    void onStartDataUploadAndCalculate();

    void onPulseResult(RS report, String heatMapUrl, String reportUrl, String pulseName, String measureId);

    void onMeasureFailed();

    void onTimeOut();
}
