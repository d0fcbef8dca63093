package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's login request: the user and the auth sent with it. */
public class ImLoginReq {
    public ImUser user = new ImUser();
    public ImAuth userAuth;
}
