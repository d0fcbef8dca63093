package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's group send answer: the id the message was given. */
public class ImSendMessageToGroupRsp {
    public String messageId;
}
