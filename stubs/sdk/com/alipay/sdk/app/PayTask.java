package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here). It takes no
 * payment: every order answers resultStatus 4000 (payment failed) unless a test sets another
 * answer with {@link #setAnswer}.
 */
public class PayTask {

    private static String answerStatus = "4000";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus that the next orders answer. */
    public static void setAnswer(String resultStatus) {
        answerStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", answerStatus);
        result.put("result", "9000".equals(answerStatus) ? orderInfo : "");
        return result;
    }
}
