package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay SDK (a billing service, not rebuilt here): starts its pay screen for
 * a result, as the real one does. The screen takes no payment: it answers pay_result "fail" unless
 * a test sets another answer with {@link #setAnswer}.
 */
public class UPPayAssistEx {

    static String answer = "fail";
    static String answerData;

    /** For tests only: the pay_result (and result_data) that the pay screen answers. */
    public static void setAnswer(String payResult, String resultData) {
        answer = payResult;
        answerData = resultData;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, 10);
        return 0;
    }
}
