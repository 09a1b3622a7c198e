/*
 * Stores the client ID that the push SDK assigns to this device in a static field, overwriting it
 * on each callback, so other code can read it.
 */
package com.zenronix.hodo.palm.service;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;

/**
 * 接收推送 SDK 的回调：保存分配给本机的推送 ID（cid）。
 */
public class IntentService extends GTIntentService {

    /** 推送 ID，未分配时为 null */
    public static String cid;

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.i("IntentService", "推送 ID: " + clientid);
        cid = clientid;
    }
}
