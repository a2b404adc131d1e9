package com.calteren.jm.accountou.inf;

import com.calteren.jm.accountou.model.AccountLoginChannels;

/**
 * 账户登录方式请求回调接口
 */
public interface JMAccountChannelsCallback {
    /**
     * 请求回调
     * @param accountLoginChannels 账户登录渠道信息
     */
    void onResult(AccountLoginChannels accountLoginChannels);
}
