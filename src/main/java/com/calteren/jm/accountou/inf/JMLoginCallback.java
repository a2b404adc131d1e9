package com.calteren.jm.accountou.inf;

import com.calteren.jm.ou.model.LoginResponseData;

/**
 * 登录结果回调
 */
public interface JMLoginCallback {
    /**
     * @param resultCode 结果码
     * @param resultMsg 附加信息
     * @param resultData 登录返回结果数据
     * @param errorMsg 错误信息
     */
    void onResult(int resultCode, String resultMsg, LoginResponseData resultData, String errorMsg);
}
