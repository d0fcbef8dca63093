/*
 * Keeps membership in the static GROUPS map and reports each join or leave by the engine's user to
 * this engine's listeners, after the request's callback has run.
 */
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImGroupListener;
import com.aliyun.im.interaction.ImJoinGroupReq;
import com.aliyun.im.interaction.ImJoinGroupRsp;
import com.aliyun.im.interaction.ImLeaveGroupReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM SDK's group manager; GROUPS is the service's side (group id -> members by
 * user id). Member changes go to this engine's listeners, its user being the one joining or leaving.
 */
public class ImGroupManager {
    static final Map<String, Map<String, ImUser>> GROUPS = new HashMap<>();
    final ArrayList<ImGroupListener> listeners = new ArrayList<>();
    private final AliVCIMEngine engine;

    ImGroupManager(AliVCIMEngine engine) {
        this.engine = engine;
    }

    static boolean isMember(String groupId, ImUser user) {
        return user != null && GROUPS.containsKey(groupId) && GROUPS.get(groupId).containsKey(user.userId);
    }

    public void addGroupListener(ImGroupListener listener) {
        listeners.add(listener);
    }

    public void removeGroupListener(ImGroupListener listener) {
        listeners.remove(listener);
    }

    public void joinGroup(ImJoinGroupReq req, ImSdkValueCallback<ImJoinGroupRsp> callback) {
        ImUser user = engine.user;
        if (user == null) {
            callback.onFailure(new Error("not logged in"));
            return;
        }
        Map<String, ImUser> members = GROUPS.computeIfAbsent(req.groupId, k -> new LinkedHashMap<>());
        members.put(user.userId, user);
        ImJoinGroupRsp rsp = new ImJoinGroupRsp();
        rsp.groupId = req.groupId;
        rsp.memberCount = members.size();
        callback.onSuccess(rsp);
        memberChange(req.groupId, new ArrayList<>(List.of(user)), new ArrayList<>());
    }

    public void leaveGroup(ImLeaveGroupReq req, ImSdkCallback callback) {
        ImUser user = engine.user;
        if (!isMember(req.groupId, user)) {
            callback.onFailure(new Error("not in group " + req.groupId));
            return;
        }
        GROUPS.get(req.groupId).remove(user.userId);
        callback.onSuccess();
        memberChange(req.groupId, new ArrayList<>(), new ArrayList<>(List.of(user)));
    }

    private void memberChange(String groupId, ArrayList<ImUser> joined, ArrayList<ImUser> left) {
        int count = GROUPS.get(groupId).size();
        for (ImGroupListener listener : listeners) {
            listener.onMemberChange(groupId, count, joined, left);
        }
    }
}
