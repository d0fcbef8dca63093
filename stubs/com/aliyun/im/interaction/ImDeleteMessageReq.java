package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's delete request of a group message. */
public class ImDeleteMessageReq {
    public String groupId;
    public String messageId;
}
