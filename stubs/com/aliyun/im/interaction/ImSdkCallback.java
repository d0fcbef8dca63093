package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

/** Stand-in for the IM SDK's result callback of a request. */
public interface ImSdkCallback {
    void onSuccess();

    void onFailure(Error error);
}
