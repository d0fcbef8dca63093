/*
 * Exposes the Aliyun IM engine to uni-app JavaScript: engine setup and teardown, login and logout,
 * joining and leaving groups, sending, listing and deleting messages, and forwarding group and
 * message events. Every method reaches the engine through the AliVCIMEngine.instance() singleton,
 * so the state set by liveInit and login is shared by all module instances. Setup, teardown and
 * listener methods return a ResultVO directly. The others answer through the JS callback, from the
 * SDK's onSuccess or onFailure, or from the catch block when building or issuing the request
 * throws. Results use the nested ResultVO, with code 0 for success and -1 for every failure.
 */
package com.yz365.uniplugin_media;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImDeleteMessageReq;
import com.aliyun.im.interaction.ImGroupInfoStatus;
import com.aliyun.im.interaction.ImGroupListener;
import com.aliyun.im.interaction.ImGroupMuteStatus;
import com.aliyun.im.interaction.ImJoinGroupReq;
import com.aliyun.im.interaction.ImJoinGroupRsp;
import com.aliyun.im.interaction.ImLeaveGroupReq;
import com.aliyun.im.interaction.ImListRecentMessageReq;
import com.aliyun.im.interaction.ImListRecentMessageRsp;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageLevel;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImSendMessageToGroupReq;
import com.aliyun.im.interaction.ImSendMessageToGroupRsp;
import com.aliyun.im.interaction.ImSendMessageToUserReq;
import com.aliyun.im.interaction.ImSendMessageToUserRsp;
import com.aliyun.im.interaction.ImUser;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class AliLiveImModule extends UniModule {

    String TAG = "AliLiveImModule";
    /**
     * The listeners last added by addGroupListener and addMessageListener, whichever module added
     * them.
     */
    private static ImGroupListener sGroupListener;
    private static ImMessageListener sMessageListener;

    /**
     * Marked uiThread = false, like every method here, so uni-app calls it off the UI thread; the
     * JS side gets the returned ResultVO as a synchronous result.
     */
    @UniJSMethod(uiThread = false)
    public ResultVO liveInit(JSONObject data) {
        Log.e(TAG, "liveInit--");
        try {
            // fastjson's getString yields null for a missing key, and the value is passed to the
            // engine unchecked. A null data object throws here and comes back as an error result
            // with code -1 and the exception's message.
            String deviceId = data.getString("deviceId");
            String appId = data.getString("appId");
            String appSign = data.getString("appSign");
            ImSdkConfig config = new ImSdkConfig();
            config.deviceId = deviceId;
            config.appId = appId;
            config.appSign = appSign;
            Context context = mUniSDKInstance.getContext();
            int rt = AliVCIMEngine.instance().init(context, config);
            // The engine's int return is wrapped in a success result whatever its value, so the
            // caller must check data as well as code: init returning 5 yields code 0, msg "成功",
            // data 5.
            return ResultVO.success(rt);
        } catch (Throwable throwable) {
            Log.e(TAG, "初始化出错", throwable);
            return ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void login(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "login--");
        // Without a callback the method returns before touching the engine, so no login is
        // attempted; the same guard opens every callback-based method below.
        if (callback == null) {
            return;
        }

        try {
            String userId = data.getString("userId");
            Log.e(TAG, "login userId--" + userId);
            String userExtension = data.getString("userExtension");

            String nonce = data.getString("nonce");
            // getLongValue yields 0 when the key is absent, so a missing timestamp is sent as 0
            // instead of failing here.
            long timestamp = data.getLongValue("timestamp");
            String role = data.getString("role");
            String appToken = data.getString("appToken");

            ImLoginReq req = new ImLoginReq();
            req.user.userId = userId;
            req.user.userExtension = userExtension;
            req.userAuth = new ImAuth(nonce, timestamp, role, appToken);
            AliVCIMEngine.instance().login(req, new ImSdkCallback() {
                @Override
                public void onSuccess() {
                    callback.invoke(ResultVO.success());
                }

                @Override
                public void onFailure(Error error) {
                    // Only error.getMsg() is forwarded; every failure reaches JS with the fixed
                    // code -1.
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "登录出错", throwable);
            // Covers exceptions thrown while reading data or issuing the request, not failures
            // that the SDK reports later through onFailure.
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void logout(UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        try {
            AliVCIMEngine.instance().logout(new ImSdkCallback() {
                @Override
                public void onSuccess() {
                    callback.invoke(ResultVO.success());
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "登出出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, ""));
        }
    }

    @UniJSMethod(uiThread = false)
    public ResultVO unInit() {
        try {
            // Synchronous like liveInit; only a thrown exception turns into an error result.
            AliVCIMEngine.instance().unInit();
            return ResultVO.success();
        } catch (Throwable throwable) {
            Log.e(TAG, "登出出错", throwable);
            return ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void joinGroup(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "joinGroup--" + data);
        if (callback == null) {
            return;
        }

        try {
            String groupId = data.getString("groupId");
            ImJoinGroupReq req = new ImJoinGroupReq();
            req.groupId = groupId;
            AliVCIMEngine.instance().getGroupManager().joinGroup(req, new ImSdkValueCallback<ImJoinGroupRsp>() {
                @Override
                public void onSuccess(ImJoinGroupRsp imJoinGroupRsp) {
                    // The SDK response object is passed whole as data, without picking out fields.
                    callback.invoke(ResultVO.success(imJoinGroupRsp));
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "加入群组出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void leaveGroup(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "leaveGroup--" + data);
        if (callback == null) {
            return;
        }

        try {
            String groupId = data.getString("groupId");
            ImLeaveGroupReq req = new ImLeaveGroupReq();
            req.groupId = groupId;
            AliVCIMEngine.instance().getGroupManager().leaveGroup(req, new ImSdkCallback() {
                @Override
                public void onSuccess() {
                    callback.invoke(ResultVO.success());
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "离开群组出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public ResultVO addGroupListener(JSONObject data) {
        try {
            // Read before the old listener is removed, so a call with a null data object throws
            // and leaves the current listener attached.
            String messageKey = data.getString("messageKey");
            // Each call replaces the listener that an earlier call, from this or an older module,
            // added, so every event is fired once.
            if (sGroupListener != null) {
                AliVCIMEngine.instance().getGroupManager().removeGroupListener(sGroupListener);
            }
            // The listener captures messageKey and this module's mUniSDKInstance, so events go to
            // the instance and key of the most recent call.
            sGroupListener = new ImGroupListener() {
                @Override
                public void onMemberChange(String groupId, int memberCount, ArrayList<ImUser> joinUsers, ArrayList<ImUser> leaveUsers) {
                    JSONObject msg = new JSONObject();
                    // Every event has one shape: "code" names the callback and the other keys
                    // carry its arguments, so JS dispatches on code.
                    msg.put("code", "onMemberChange");
                    msg.put("groupId", groupId);
                    msg.put("memberCount", memberCount);
                    msg.put("joinUsers", joinUsers);
                    msg.put("leaveUsers", leaveUsers);
                    // If addMessageListener was given the same messageKey, group and message
                    // events arrive on one global event and can be told apart only by code.
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

                @Override
                public void onExit(String groupId, int reason) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onExit");
                    msg.put("groupId", groupId);
                    msg.put("reason", reason);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

                @Override
                public void onMuteChange(String groupId, ImGroupMuteStatus imGroupMuteStatus) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onMuteChange");
                    msg.put("groupId", groupId);
                    msg.put("status", imGroupMuteStatus);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

                @Override
                public void onInfoChange(String groupId, ImGroupInfoStatus imGroupInfoStatus) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onInfoChange");
                    msg.put("groupId", groupId);
                    msg.put("info", imGroupInfoStatus);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }
            };
            // Registered only after any earlier listener is removed, so this module keeps at most
            // one group listener attached through sGroupListener.
            AliVCIMEngine.instance().getGroupManager().addGroupListener(sGroupListener);
            return ResultVO.success();
        } catch (Throwable throwable) {
            Log.e(TAG, "监听群组状态", throwable);
            return ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public ResultVO addMessageListener(JSONObject data) {
        try {
            // Same scheme as addGroupListener: one global event named by messageKey, with "code"
            // naming the callback. Each call replaces the listener of the call before.
            String messageKey = data.getString("messageKey");
            if (sMessageListener != null) {
                AliVCIMEngine.instance().getMessageManager().removeMessageListener(sMessageListener);
            }
            sMessageListener = new ImMessageListener() {

                @Override
                public void onRecvC2cMessage(ImMessage imMessage) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onRecvC2cMessage");
                    // The SDK message is passed whole under "msg"; unlike the two group events,
                    // this one carries no groupId.
                    msg.put("msg", imMessage);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

                @Override
                public void onRecvGroupMessage(ImMessage imMessage, String groupId) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onRecvGroupMessage");
                    msg.put("msg", imMessage);
                    msg.put("groupId", groupId);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

                @Override
                public void onDeleteGroupMessage(String msgId, String groupId) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "onDeleteGroupMessage");
                    msg.put("msgId", msgId);
                    msg.put("groupId", groupId);
                    mUniSDKInstance.fireGlobalEventCallback(messageKey, msg);
                }

            };
            // The message listener is tracked apart from sGroupListener, so replacing one never
            // removes the other.
            AliVCIMEngine.instance().getMessageManager().addMessageListener(sMessageListener);
            return ResultVO.success();
        } catch (Throwable throwable) {
            Log.e(TAG, "监听消息出错", throwable);
            return ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void sendC2cMessage(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "sendC2cMessage--" + data);
        if (callback == null) {
            return;
        }

        try {
            // getIntValue yields 0 for a missing key, so an absent type is sent as type 0.
            int type = data.getIntValue("type");
            // The message body is read from the "data" key of the request object.
            String content = data.getString("data");
            String receiverId = data.getString("receiverId");
            ImSendMessageToUserReq req = new ImSendMessageToUserReq();
            req.type = type;
            req.data = content;
            req.receiverId = receiverId;
            AliVCIMEngine.instance().getMessageManager().sendC2cMessage(req, new ImSdkValueCallback<ImSendMessageToUserRsp>() {
                @Override
                public void onSuccess(ImSendMessageToUserRsp imSendMessageToUserRsp) {
                    callback.invoke(ResultVO.success(imSendMessageToUserRsp));
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "发送C2C消息出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void sendGroupMessage(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "sendGroupMessage--" + data);
        if (callback == null) {
            return;
        }

        try {
            int level = data.getIntValue("level");
            int type = data.getIntValue("type");
            String content = data.getString("data");
            String groupId = data.getString("groupId");
            ImSendMessageToGroupReq req = new ImSendMessageToGroupReq();
            // The level arrives as an int and goes through ImMessageLevel.forValue; a missing
            // level is read as 0 before that conversion.
            req.level = ImMessageLevel.forValue(level);
            req.type = type;
            req.data = content;
            req.groupId = groupId;
            AliVCIMEngine.instance().getMessageManager().sendGroupMessage(req, new ImSdkValueCallback<ImSendMessageToGroupRsp>() {
                @Override
                public void onSuccess(ImSendMessageToGroupRsp imSendMessageToGroupRsp) {
                    callback.invoke(ResultVO.success(imSendMessageToGroupRsp));
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "在群组内发送全员消息出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void listRecentMessage(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "listRecentMessage--" + data);
        if (callback == null) {
            return;
        }

        try {
            String groupId = data.getString("groupId");
            ImListRecentMessageReq req = new ImListRecentMessageReq();
            // No request field other than groupId is set.
            req.groupId = groupId;
            AliVCIMEngine.instance().getMessageManager().listRecentMessage(req, new ImSdkValueCallback<ImListRecentMessageRsp>() {
                @Override
                public void onSuccess(ImListRecentMessageRsp imListRecentMessageRsp) {
                    callback.invoke(ResultVO.success(imListRecentMessageRsp));
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "查询最近消息列表出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void deleteMessage(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "deleteMessage--" + data);
        if (callback == null) {
            return;
        }

        try {
            String groupId = data.getString("groupId");
            // The JS key is "messageId", while the group event that reports a deletion uses
            // "msgId" for the same kind of value.
            String msgId = data.getString("messageId");
            ImDeleteMessageReq req = new ImDeleteMessageReq();
            req.groupId = groupId;
            req.messageId = msgId;
            AliVCIMEngine.instance().getMessageManager().deleteMessage(req, new ImSdkCallback() {
                @Override
                public void onSuccess() {
                    callback.invoke(ResultVO.success());
                }

                @Override
                public void onFailure(Error error) {
                    callback.invoke(ResultVO.error(ResultVO.USER_ERROR, error.getMsg()));
                }
            });
        } catch (Throwable throwable) {
            Log.e(TAG, "删除消息出错", throwable);
            callback.invoke(ResultVO.error(ResultVO.USER_ERROR, throwable.getMessage()));
        }
    }

    /**
     * Every ResultVO reference in this module resolves to this nested class. Unlike the ResultVO
     * built on ResultCode, success here uses the fixed code SUCCESS = 0 and the fixed message
     * "成功".
     */
    public static class ResultVO {
        public static final int SUCCESS = 0;
        public static final int USER_ERROR = -1;
        /**
         * 错误码
         */
        private int code;
        /**
         * 提示信息
         */
        private String msg;
        /**
         * 具体的内容
         */
        private Object data;

        public static ResultVO success() {
            // Leaves data null, as seen in the results of logout, leaveGroup, deleteMessage and
            // unInit.
            return success(null);
        }

        public static ResultVO success(Object data) {
            ResultVO rt = new ResultVO();
            rt.setCode(SUCCESS);
            rt.setMsg("成功");
            rt.setData(data);
            return rt;
        }

        public static ResultVO error(int code, String msg) {
            // Every error path in this module calls this form with USER_ERROR, so data is null on
            // every failure the module reports.
            return error(code, msg, null);
        }

        public static ResultVO error(int code, String msg, Object data) {
            ResultVO rt = new ResultVO();
            rt.setCode(code);
            rt.setMsg(msg);
            rt.setData(data);
            return rt;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }
}
