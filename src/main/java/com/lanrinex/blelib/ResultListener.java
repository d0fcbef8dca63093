package com.lanrinex.blelib;

import java.util.List;

/**
 * 双手融合结果回调；请求失败时 url 与 result 为 null
 */
public interface ResultListener {
    void onResult(String url, List<String> result);
}
