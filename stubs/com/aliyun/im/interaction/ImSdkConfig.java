package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's engine config. */
public class ImSdkConfig {
    public String deviceId;
    public String appId;
    public String appSign;
}
