package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's user: id and extension text. */
public class ImUser {
    public String userId;
    public String userExtension;
}
