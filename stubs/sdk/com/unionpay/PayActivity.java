package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay wallet's pay screen: finishes at once with the stand-in's answer.
 */
public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", UPPayAssistEx.answer);
        if (UPPayAssistEx.answerData != null) {
            data.putExtra("result_data", UPPayAssistEx.answerData);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
