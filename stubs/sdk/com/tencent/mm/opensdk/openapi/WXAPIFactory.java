package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory (a billing service, not rebuilt here). There is no
 * WeChat app on this device: a request is kept in {@link #lastRequest} and logged, nothing is
 * delivered, and sendReq answers false.
 */
public class WXAPIFactory {

    /** The last request handed to any API, for a reader of the log or a test. */
    public static PayReq lastRequest;

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(PayReq request) {
                lastRequest = request;
                Log.i("WXAPI", "no WeChat app: request " + request.prepayId + " for " + appId + " not delivered");
                return false;
            }
        };
    }
}
