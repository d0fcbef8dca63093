/*
 * Plain fields holding the measurement values carried by one end frame.
 */
package app.bean;

/**
 * 结束帧 (0x45) 的测量数据
 */
public class Measurement {
    public int numEffCycle;
    public float feat;
    public float norm;
    public int level;
    public float cycleAvg;
    public float cycleDiff;
}
