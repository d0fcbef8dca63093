package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's group send request. */
public class ImSendMessageToGroupReq {
    public ImMessageLevel level;
    public int type;
    public String data;
    public String groupId;
}
