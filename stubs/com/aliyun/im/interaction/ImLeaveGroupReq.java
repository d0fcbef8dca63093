package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's leave-group request. */
public class ImLeaveGroupReq {
    public String groupId;
}
