package com.calteren.cyrino.core.Base;

/**
 * 通用Code值
 */
public class JMCode {
    //成功
    public final static int CODE_SUCCESS = 0;
    //初始化成功
    public final static int INIT_SUCCESS = 0;
    //初始化失败
    public final static int INIT_FAILED = -999;

}
