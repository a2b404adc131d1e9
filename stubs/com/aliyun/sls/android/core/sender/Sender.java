// Stand-in for the Aliyun log service Android SDK: the send-result listener.
package com.aliyun.sls.android.core.sender;

import com.aliyun.sls.android.producer.LogProducerResult;

public interface Sender {
    interface Callback {
        /** Called once for every log sent, with the feature that produced it. */
        void onCallback(String feature, LogProducerResult result);
    }
}
