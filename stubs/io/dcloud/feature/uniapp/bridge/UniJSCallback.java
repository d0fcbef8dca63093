package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app bridge callback: the host hands one in and reads what is invoked. */
public interface UniJSCallback {
    void invoke(Object data);

    /** The host keeps this callback for further calls; after invoke it is released. */
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
