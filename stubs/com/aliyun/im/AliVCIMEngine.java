package com.aliyun.im;

import android.content.Context;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImUser;

/**
 * Stand-in for the live IM SDK's engine. The IM service is not to be had: it lives here as static
 * in-memory state (groups in ImGroupManager, group messages in ImMessageManager), answered
 * synchronously on the caller's thread. This engine is the one client of the process.
 */
public class AliVCIMEngine {
    private static final AliVCIMEngine INSTANCE = new AliVCIMEngine();

    ImSdkConfig config;
    ImUser user;
    private final ImGroupManager groupManager = new ImGroupManager(this);
    private final ImMessageManager messageManager = new ImMessageManager(this);

    public static AliVCIMEngine instance() {
        return INSTANCE;
    }

    /** 0 when the config names the app (appId and appSign), -1 otherwise. */
    public int init(Context context, ImSdkConfig config) {
        if (config.appId == null || config.appSign == null) {
            return -1;
        }
        this.config = config;
        return 0;
    }

    public void unInit() {
        config = null;
        user = null;
        groupManager.listeners.clear();
        messageManager.listeners.clear();
    }

    public void login(ImLoginReq req, ImSdkCallback callback) {
        if (config == null) {
            callback.onFailure(new Error("not initialized"));
        } else if (req.user.userId == null || req.user.userId.isEmpty()) {
            callback.onFailure(new Error("userId is empty"));
        } else {
            user = req.user;
            callback.onSuccess();
        }
    }

    public void logout(ImSdkCallback callback) {
        user = null;
        callback.onSuccess();
    }

    public ImGroupManager getGroupManager() {
        return groupManager;
    }

    public ImMessageManager getMessageManager() {
        return messageManager;
    }
}
