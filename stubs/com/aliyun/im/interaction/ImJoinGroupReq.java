package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's join-group request. */
public class ImJoinGroupReq {
    public String groupId;
}
