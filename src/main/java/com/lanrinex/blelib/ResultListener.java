package com.lanrinex.blelib;

import java.util.List;

/**
 * 双手融合结果回调
 */
public interface ResultListener {
    void onResult(String url, List<String> result);
}
