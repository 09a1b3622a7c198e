package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's API: the members the app calls.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq request);
}
