package com.aliyun.im.interaction;

import java.util.ArrayList;

/** Stand-in for the IM SDK's group events (the mute and info changes are not sent by this stand-in's service). */
public interface ImGroupListener {
    void onMemberChange(String groupId, int memberCount, ArrayList<ImUser> joinUsers, ArrayList<ImUser> leaveUsers);

    void onExit(String groupId, int reason);

    void onMuteChange(String groupId, ImGroupMuteStatus status);

    void onInfoChange(String groupId, ImGroupInfoStatus info);
}
