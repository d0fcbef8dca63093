package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

/** Stand-in for the IM SDK's result callback of a request that answers with a value. */
public interface ImSdkValueCallback<T> {
    void onSuccess(T value);

    void onFailure(Error error);
}
