package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's group message level, sent as an int. */
public enum ImMessageLevel {
    NORMAL(0), HIGH(1);

    private final int value;

    ImMessageLevel(int value) {
        this.value = value;
    }

    public static ImMessageLevel forValue(int value) {
        for (ImMessageLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("unknown message level " + value);
    }
}
