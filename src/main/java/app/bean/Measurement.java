package app.bean;

/**
 * 结束帧 (0x45) 的测量数据
 */
public class Measurement {
    public int type;
    public float x;
    public float y;
    public int count;
    public float scaleX;
    public float scaleY;
}
