package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's C2C send answer: the id the message was given. */
public class ImSendMessageToUserRsp {
    public String messageId;
}
