/*
 * Status codes for initialization and scheme parsing: positive values mean ready, negative values
 * mean an error.
 */
package com.zalrevio.entity;

/**
 * 状态码
 */
public class StatusCode {

    // 初始化与 scheme 解析状态码
    public static final int INIT_READY = 10000001;
    public static final int INIT_ERROR = -8001;
    public static final int PARSE_SCHEME_READY = 10000002;
    public static final int PARSE_SCHEME_ERROR = -8002;


}
