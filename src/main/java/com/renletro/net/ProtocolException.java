package com.renletro.net;

/**
 * 协议格式错误产生的异常。
 *
 */
public class ProtocolException
        extends Exception {

}
