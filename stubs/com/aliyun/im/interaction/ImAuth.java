package com.aliyun.im.interaction;

/** Stand-in for the IM SDK's login auth: what the app server signed for the user. */
public class ImAuth {
    public final String nonce;
    public final long timestamp;
    public final String role;
    public final String token;

    public ImAuth(String nonce, long timestamp, String role, String token) {
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.role = role;
        this.token = token;
    }
}
