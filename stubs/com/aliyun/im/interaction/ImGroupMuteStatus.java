package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's group mute status (only named by ImGroupListener). */
public class ImGroupMuteStatus {
}
