/*
 * Exercises AliLiveImModule under Robolectric and records every global event and callback result
 * after a fastjson round trip, so asserts see the JSON a JavaScript caller would. Calls follow the
 * module's order: liveInit, then login, then group or message calls. A call made out of order
 * comes back with code -1 and a message naming what is missing. Group and message listeners are
 * registered under a messageKey, which becomes the event name, and each event carries a code
 * naming what happened.
 */
package com.yz365.uniplugin_media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class AliLiveImModuleTest {
    // What JS gets: events and results as the host hands them on, through fastjson.
    private final List<JSONObject> events = new ArrayList<>();
    private AliLiveImModule m;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m = new AliLiveImModule();
        // The event data is flattened into a JSON object and the event name is added under
        // "event", beside the data's own fields.
        m.mUniSDKInstance = m.mWXSDKInstance = new UniSDKInstance(activity, (event, data) -> {
            JSONObject e = js(data);
            e.put("event", event);
            events.add(e);
        });
    }

    @After
    public void tearDown() {
        // Runs even after a test has called unInit itself, so a second unInit must be harmless.
        m.unInit();
    }

    /**
     * Serialises and then parses, turning beans and maps into a plain JSONObject.
     */
    private static JSONObject js(Object o) {
        return JSON.parseObject(JSON.toJSONString(o));
    }

    /**
     * kv must alternate String keys and values; an odd count fails on kv[i + 1].
     */
    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Passes null data when no pairs are given, which nullDataIsAnErrorResult relies on; asserting
     * exactly one result before returning means only answers delivered during the call pass.
     */
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, Object... kv) {
        List<Object> results = new ArrayList<>();
        method.accept(kv.length == 0 ? null : json(kv), results::add);
        assertEquals(1, results.size());
        return js(results.get(0));
    }

    /**
     * code 0 with "成功" is success throughout; -1 carries a reason in msg.
     */
    private static void assertResult(int code, String msg, JSONObject r) {
        assertEquals(code, r.getIntValue("code"));
        assertEquals(msg, r.getString("msg"));
    }

    /**
     * Checks only the newest event, so callers use it right after the call that should raise it.
     */
    private JSONObject lastEvent(String key, String code) {
        JSONObject e = events.get(events.size() - 1);
        assertEquals(key, e.getString("event"));
        assertEquals(code, e.getString("code"));
        return e;
    }

    /**
     * liveInit answers by return value and login through the callback; an SDK result of 0 in data
     * means the config was accepted.
     */
    private void loginAs(String userId) {
        assertEquals(0, js(m.liveInit(json("deviceId", "d1", "appId", "app", "appSign", "sign"))).getIntValue("data"));
        assertResult(0, "成功", call(m::login, "userId", userId, "nonce", "n", "timestamp", 1L, "role", "admin", "appToken", "t"));
    }

    @Test
    public void liveInitWrapsTheSdkResultAndUnInitEndsIt() {
        JSONObject r = js(m.liveInit(json("deviceId", "d1", "appId", "app", "appSign", "sign")));
        assertResult(0, "成功", r);
        assertEquals(0, r.getIntValue("data"));
        // a refused config still comes back under code 0, the SDK's result in data
        r = js(m.liveInit(json("deviceId", "d1")));
        assertResult(0, "成功", r);
        assertEquals(-1, r.getIntValue("data"));

        assertResult(0, "成功", js(m.unInit()));
        // After unInit, login is refused just as before any init.
        assertResult(-1, "not initialized", call(m::login, "userId", "u1"));
    }

    @Test
    public void loginAfterInitOnlyWithAUserAndLogout() {
        assertResult(-1, "not initialized", call(m::login, "userId", "u1"));
        // This config has no deviceId and its result is ignored; loginAs inits again with a full
        // config.
        m.liveInit(json("appId", "app", "appSign", "sign"));
        loginAs("u1");

        // logout takes no data, so a lambda fits it to call's two-argument shape.
        assertResult(0, "成功", call((d, cb) -> m.logout(cb)));
        // After logout, group calls fail on login rather than on init.
        assertResult(-1, "not logged in", call(m::joinGroup, "groupId", "g0"));
    }

    @Test
    public void joinAndLeaveGroupTellTheGroupListener() {
        loginAs("u1");
        assertResult(0, "成功", js(m.addGroupListener(json("messageKey", "grp"))));

        // Joining answers with memberCount 1 and tells the group listener, whose event names the
        // group and the joining user.
        JSONObject r = call(m::joinGroup, "groupId", "g1");
        assertResult(0, "成功", r);
        assertEquals(1, r.getJSONObject("data").getIntValue("memberCount"));
        JSONObject e = lastEvent("grp", "onMemberChange");
        assertEquals("g1", e.getString("groupId"));
        assertEquals(1, e.getIntValue("memberCount"));
        assertEquals("u1", e.getJSONArray("joinUsers").getJSONObject(0).getString("userId"));

        assertResult(0, "成功", call(m::leaveGroup, "groupId", "g1"));
        e = lastEvent("grp", "onMemberChange");
        assertEquals(0, e.getIntValue("memberCount"));
        assertEquals("u1", e.getJSONArray("leaveUsers").getJSONObject(0).getString("userId"));
        // Leaving a second time is refused, naming the group.
        assertResult(-1, "not in group g1", call(m::leaveGroup, "groupId", "g1"));
    }

    @Test
    public void sentMessagesAnswerWithTheirIdAndReachTheListener() {
        loginAs("u1");
        assertResult(0, "成功", js(m.addMessageListener(json("messageKey", "msg"))));
        // Sending to a group not joined is refused.
        assertResult(-1, "not in group g2", call(m::sendGroupMessage, "groupId", "g2", "data", "hi"));
        call(m::joinGroup, "groupId", "g2");

        // type passes through unchanged, and level 1 arrives in the received message as HIGH.
        JSONObject r = call(m::sendGroupMessage, "groupId", "g2", "data", "hi", "type", 3, "level", 1);
        assertResult(0, "成功", r);
        JSONObject e = lastEvent("msg", "onRecvGroupMessage");
        assertEquals("g2", e.getString("groupId"));
        JSONObject msg = e.getJSONObject("msg");
        assertEquals(r.getJSONObject("data").getString("messageId"), msg.getString("messageId"));
        assertEquals("hi", msg.getString("data"));
        assertEquals(3, msg.getIntValue("type"));
        assertEquals("HIGH", msg.getString("level"));
        assertEquals("u1", msg.getJSONObject("sender").getString("userId"));
        // a level the SDK has no value for is thrown and caught
        assertResult(-1, "unknown message level 7", call(m::sendGroupMessage, "groupId", "g2", "level", 7));

        // A C2C message to oneself reaches the same listener as onRecvC2cMessage, with the
        // messageId the send returned.
        r = call(m::sendC2cMessage, "receiverId", "u1", "data", "psst", "type", 2);
        assertResult(0, "成功", r);
        msg = lastEvent("msg", "onRecvC2cMessage").getJSONObject("msg");
        assertEquals(r.getJSONObject("data").getString("messageId"), msg.getString("messageId"));
        assertEquals("psst", msg.getString("data"));
    }

    @Test
    public void listRecentMessageAndDeleteMessage() {
        loginAs("u1");
        m.addMessageListener(json("messageKey", "msg"));
        call(m::joinGroup, "groupId", "g3");
        // The first id is kept to check list order and deletion.
        String first = call(m::sendGroupMessage, "groupId", "g3", "data", "a").getJSONObject("data").getString("messageId");
        call(m::sendGroupMessage, "groupId", "g3", "data", "b");

        // Messages are listed oldest first: the first one sent is at index 0.
        JSONArray list = call(m::listRecentMessage, "groupId", "g3").getJSONObject("data").getJSONArray("messageList");
        assertEquals(2, list.size());
        assertEquals(first, list.getJSONObject(0).getString("messageId"));
        assertEquals("b", list.getJSONObject(1).getString("data"));
        List<Object> listed = new ArrayList<>();
        m.listRecentMessage(json("groupId", "g3"), listed::add);
        // read from the JSON text the callback carries, where a sender shared with the first message would be a $ref
        assertEquals("u1", JSONPath.extract(JSON.toJSONString(listed.get(0)), "$.data.messageList[1].sender.userId"));

        // Deleting raises onDeleteGroupMessage with msgId and groupId and removes the message from
        // the list; deleting it again is refused, naming both.
        assertResult(0, "成功", call(m::deleteMessage, "groupId", "g3", "messageId", first));
        JSONObject e = lastEvent("msg", "onDeleteGroupMessage");
        assertEquals(first, e.getString("msgId"));
        assertEquals("g3", e.getString("groupId"));
        list = call(m::listRecentMessage, "groupId", "g3").getJSONObject("data").getJSONArray("messageList");
        assertEquals(1, list.size());
        assertEquals("b", list.getJSONObject(0).getString("data"));
        assertResult(-1, "no message " + first + " in group g3", call(m::deleteMessage, "groupId", "g3", "messageId", first));
    }

    @Test
    public void nullDataIsAnErrorResult() {
        // Null data gives code -1, both for a direct-return call and for a callback call.
        assertEquals(-1, js(m.liveInit(null)).getIntValue("code"));
        assertEquals(-1, call(m::joinGroup).getIntValue("code"));
    }
}
