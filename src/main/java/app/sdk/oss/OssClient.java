/*
 * Uploads one local file as an object to Alibaba Cloud OSS, reading endpoint, bucket and
 * credentials from the shared settings file on every call. Each upload builds a new OSSClient with
 * one error retry and starts an asynchronous put. Results reach the caller only through the
 * progress and completion callbacks passed in.
 */
package app.sdk.oss;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import app.callback.HttpUtil;

/**
 * 对象存储上传。endpoint、bucket 与密钥取自设置（SharedPreferences HttpUtil.SETTINGS）：
 * oss_endpoint, oss_bucket, oss_access_key_id, oss_access_key_secret
 */
public class OssClient {
    /**
     * Overwritten by each upload with the endpoint just read, so it holds the value used by the
     * latest call.
     */
    public static String endpoint;
    private static final OssClient INSTANCE = new OssClient();

    public static OssClient getClient() {
        return INSTANCE;
    }

    public void upload(Context context, String objectKey, String filePath,
                       OSSProgressCallback<PutObjectRequest> progressCallback,
                       OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback)
            throws ClientException, ServiceException {
        // Missing keys give a null endpoint and bucket, but an empty key id and secret.
        SharedPreferences settings = context.getSharedPreferences(HttpUtil.SETTINGS, Context.MODE_PRIVATE);
        endpoint = settings.getString("oss_endpoint", null);
        ClientConfiguration configuration = new ClientConfiguration();
        // One retry after a failed attempt, set per client because each upload makes a new client.
        configuration.setMaxErrorRetry(1);
        OSSClient oss = new OSSClient(context, endpoint, new OSSPlainTextAKSKCredentialProvider(
                settings.getString("oss_access_key_id", ""), settings.getString("oss_access_key_secret", "")),
                configuration);
        PutObjectRequest request = new PutObjectRequest(settings.getString("oss_bucket", null), objectKey, filePath);
        request.setProgressCallback(progressCallback);
        oss.asyncPutObject(request, completedCallback);
    }
}
