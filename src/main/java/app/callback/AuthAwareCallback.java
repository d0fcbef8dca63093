/*
 * Callback for server requests with success, error and session-expiry outcomes.
 */
package app.callback;

/**
 * 服务器请求回调，在主线程回调
 */
public interface AuthAwareCallback<T> {
    void onSuccess(T data);

    void onError(String error);

    /**
     * 登录会话过期（服务器返回 401）
     */
    void onSessionExpired();
}
