// Stand-in for the Aliyun log service Android SDK: the outcome of sending one log.
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK,
    LOG_PRODUCER_PARAMETERS_INVALID,
    LOG_PRODUCER_SEND_NETWORK_ERROR,
    LOG_PRODUCER_SEND_UNAUTHORIZED,
    LOG_PRODUCER_SEND_SERVER_ERROR
}
