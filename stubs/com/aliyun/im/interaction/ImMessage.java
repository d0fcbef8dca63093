package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's message as delivered and listed. */
public class ImMessage {
    public String messageId;
    public ImUser sender;
    public int type;
    public ImMessageLevel level;
    public String data;
}
