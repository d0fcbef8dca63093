package com.aliyun.im.common;

/** Stand-in for the IM SDK's error: why a request failed. */
public class Error {
    private final String msg;

    public Error(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
