package com.aliyun.im.interaction;

import java.util.ArrayList;

/** Stand-in for the IM SDK's recent-messages answer: the group's messages, oldest first. */
public class ImListRecentMessageRsp {
    public ArrayList<ImMessage> messageList;
}
