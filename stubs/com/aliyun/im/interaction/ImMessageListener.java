package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's message events. */
public interface ImMessageListener {
    void onRecvC2cMessage(ImMessage msg);

    void onRecvGroupMessage(ImMessage msg, String groupId);

    void onDeleteGroupMessage(String msgId, String groupId);
}
