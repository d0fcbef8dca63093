package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's join-group answer: the group and its member count. */
public class ImJoinGroupRsp {
    public String groupId;
    public int memberCount;
}
