package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's C2C send request. */
public class ImSendMessageToUserReq {
    public int type;
    public String data;
    public String receiverId;
}
