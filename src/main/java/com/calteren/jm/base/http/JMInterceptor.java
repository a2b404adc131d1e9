/*
 * One link in the request chain: it gets a Chain, may change the request and pass it on through
 * proceed, or may answer by itself.
 */
package com.calteren.jm.base.http;

import java.io.IOException;

/**
 * 请求拦截器：可改写请求、重试或直接返回响应。
 */
public interface JMInterceptor {

    JMRawResponse intercept(Chain chain) throws IOException;

    /** 拦截器链：request() 为当前请求，proceed() 交给下一个拦截器。 */
    interface Chain {

        JMRequest request();

        JMRawResponse proceed(JMRequest request) throws IOException;
    }
}
