package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's recent-messages request of a group. */
public class ImListRecentMessageReq {
    public String groupId;
}
