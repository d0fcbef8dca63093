package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's group info status (only named by ImGroupListener). */
public class ImGroupInfoStatus {
}
