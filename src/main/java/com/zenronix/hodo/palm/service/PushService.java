package com.zenronix.hodo.palm.service;

/**
 * 推送服务，由推送 SDK 运行。
 */
public class PushService extends com.igexin.sdk.PushService {
}
