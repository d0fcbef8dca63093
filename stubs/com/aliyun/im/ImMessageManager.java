/*
 * Keeps group messages in the static GROUP_MESSAGES map, serves them only to group members, and
 * hands each sent message synchronously to this engine's listeners.
 */
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImDeleteMessageReq;
import com.aliyun.im.interaction.ImListRecentMessageReq;
import com.aliyun.im.interaction.ImListRecentMessageRsp;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImSendMessageToGroupReq;
import com.aliyun.im.interaction.ImSendMessageToGroupRsp;
import com.aliyun.im.interaction.ImSendMessageToUserReq;
import com.aliyun.im.interaction.ImSendMessageToUserRsp;
import com.aliyun.im.interaction.ImUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the IM SDK's message manager; GROUP_MESSAGES is the service's side (group id ->
 * messages, oldest first). Group requests are answered for members only. A message reaches this
 * engine's listeners when its user is the receiver (C2C) or a member of the group: the one user
 * online in this process.
 */
public class ImMessageManager {
    static final Map<String, List<ImMessage>> GROUP_MESSAGES = new HashMap<>();
    final ArrayList<ImMessageListener> listeners = new ArrayList<>();
    private final AliVCIMEngine engine;

    ImMessageManager(AliVCIMEngine engine) {
        this.engine = engine;
    }

    public void addMessageListener(ImMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(ImMessageListener listener) {
        listeners.remove(listener);
    }

    public void sendC2cMessage(ImSendMessageToUserReq req, ImSdkValueCallback<ImSendMessageToUserRsp> callback) {
        if (engine.user == null) {
            callback.onFailure(new Error("not logged in"));
            return;
        }
        ImMessage msg = message(req.type, req.data);
        ImSendMessageToUserRsp rsp = new ImSendMessageToUserRsp();
        rsp.messageId = msg.messageId;
        callback.onSuccess(rsp);
        if (engine.user.userId.equals(req.receiverId)) {
            for (ImMessageListener listener : listeners) {
                listener.onRecvC2cMessage(msg);
            }
        }
    }

    public void sendGroupMessage(ImSendMessageToGroupReq req, ImSdkValueCallback<ImSendMessageToGroupRsp> callback) {
        if (!ImGroupManager.isMember(req.groupId, engine.user)) {
            callback.onFailure(new Error("not in group " + req.groupId));
            return;
        }
        ImMessage msg = message(req.type, req.data);
        msg.level = req.level;
        GROUP_MESSAGES.computeIfAbsent(req.groupId, k -> new ArrayList<>()).add(msg);
        ImSendMessageToGroupRsp rsp = new ImSendMessageToGroupRsp();
        rsp.messageId = msg.messageId;
        callback.onSuccess(rsp);
        for (ImMessageListener listener : listeners) {
            listener.onRecvGroupMessage(msg, req.groupId);
        }
    }

    public void listRecentMessage(ImListRecentMessageReq req, ImSdkValueCallback<ImListRecentMessageRsp> callback) {
        if (!ImGroupManager.isMember(req.groupId, engine.user)) {
            callback.onFailure(new Error("not in group " + req.groupId));
            return;
        }
        ImListRecentMessageRsp rsp = new ImListRecentMessageRsp();
        rsp.messageList = new ArrayList<>(GROUP_MESSAGES.getOrDefault(req.groupId, List.of()));
        callback.onSuccess(rsp);
    }

    public void deleteMessage(ImDeleteMessageReq req, ImSdkCallback callback) {
        List<ImMessage> messages = GROUP_MESSAGES.getOrDefault(req.groupId, new ArrayList<>());
        if (!ImGroupManager.isMember(req.groupId, engine.user)
                || !messages.removeIf(m -> m.messageId.equals(req.messageId))) {
            callback.onFailure(new Error("no message " + req.messageId + " in group " + req.groupId));
            return;
        }
        callback.onSuccess();
        for (ImMessageListener listener : listeners) {
            listener.onDeleteGroupMessage(req.messageId, req.groupId);
        }
    }

    private ImMessage message(int type, String data) {
        ImMessage msg = new ImMessage();
        msg.messageId = UUID.randomUUID().toString();
        // each message carries its own copy of the sending user, as one sent over the wire would
        msg.sender = new ImUser();
        msg.sender.userId = engine.user.userId;
        msg.sender.userExtension = engine.user.userExtension;
        msg.type = type;
        msg.data = data;
        return msg;
    }
}
