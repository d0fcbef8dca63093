/*
 * Creates the host view lazily on the first getHostView call, ignores the parent argument, and
 * sends each event to the instance's global callback under "ref.type".
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * Stand-in for the uni-app component base class: the host view is created once through
 * initComponentHostView, and fireEvent goes to the host's listener as "ref.type".
 */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private final AbsComponentData mData;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.mUniSDKInstance = instance;
        this.mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(mUniSDKInstance.getContext());
        }
        return mHost;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireGlobalEventCallback(mData.mRef + "." + type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
