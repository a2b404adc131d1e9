/*
 * Passes a request through an ordered list of interceptors. Each proceed call gives the
 * interceptor at the current index a new chain positioned at the next index, so each interceptor
 * chooses whether and how to continue.
 */
package com.calteren.jm.base.http.internal;

import com.calteren.jm.base.http.JMInterceptor;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.http.JMRequest;

import java.io.IOException;
import java.util.List;

/**
 * Real implementation of {@link JMInterceptor.Chain} that walks down
 * the interceptor list one at a time.
 *
 * <p>Created by {@link JMHttpClient} for each request.
 */
public final class JMRealChain implements JMInterceptor.Chain {

    private final List<JMInterceptor> interceptors;
    private final int index;
    private final JMRequest request;

    public JMRealChain(List<JMInterceptor> interceptors, int index, JMRequest request) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public JMRequest request() {
        return request;
    }

    @Override
    public JMRawResponse proceed(JMRequest request) throws IOException {
        if (index >= interceptors.size()) {
            throw new IllegalStateException("No interceptor to handle the request (chain exhausted)");
        }
        // Building a new chain leaves this one unchanged, so calling proceed on it again starts
        // again from the same index.
        JMRealChain next = new JMRealChain(interceptors, index + 1, request);
        JMInterceptor interceptor = interceptors.get(index);
        JMRawResponse response = interceptor.intercept(next);
        // A null result fails here, so callers never receive a null response.
        if (response == null) {
            throw new IllegalStateException("Interceptor " + interceptor + " returned null response");
        }
        return response;
    }
}
