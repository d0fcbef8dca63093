package com.lanrinex.bean;

/**
 * 雷达图、柱状图数据 (0x36)：寸、关、尺各 6 项，按 RS 的字段顺序；
 * 幅值和宽度为 100 倍
 */
public class RC {
    public int cunAmpMax, cunEmergeForce, cunWidth, cunAwRatio, cunVitalPres, cunSolid;
    public int guanAmpMax, guanEmergeForce, guanWidth, guanAwRatio, guanVitalPres, guanSolid;
    public int chiAmpMax, chiEmergeForce, chiWidth, chiAwRatio, chiVitalPres, chiSolid;
}
