package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance (the host program is not rebuilt). It wraps the
 * host Activity and hands every event a plug-in fires to the one listener the host registered.
 */
public class UniSDKInstance {
    /** What the host listens with: global events by name, component events as "ref.type". */
    public interface EventListener {
        void onEvent(String event, Map<String, Object> data);
    }

    private final Context context;
    private final EventListener listener;

    public UniSDKInstance(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        listener.onEvent(eventName, params);
    }
}
