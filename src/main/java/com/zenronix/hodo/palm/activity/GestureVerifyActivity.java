package com.zenronix.hodo.palm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.common.CommonTools;
import com.zenronix.hodo.palm.view.GestureLockView;

/**
 * 验证手势密码：图案正确返回 1，忘记手势或用其他账号登录返回 2，取消返回 10。
 */
public class GestureVerifyActivity extends Activity implements GestureLockView.OnGestureListener {

    public static final int GESTURE_VERIFIED = 1;
    public static final int GESTURE_FORGOTTEN = 2;
    public static final int GESTURE_CANCELLED = 10;

    private TextView textTip;
    private GestureLockView gestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        ((TextView) findViewById(R.id.text_title)).setText(getIntent().getStringExtra("take_type"));
        textTip = (TextView) findViewById(R.id.text_tip);
        gestureView = new GestureLockView(this);
        gestureView.setOnGestureListener(this);
        ((FrameLayout) findViewById(R.id.gesture_container)).addView(gestureView);
        View.OnClickListener forgotten = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(GESTURE_FORGOTTEN);
            }
        };
        findViewById(R.id.text_forget_gesture).setOnClickListener(forgotten);
        findViewById(R.id.text_other_account).setOnClickListener(forgotten);
        findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(GESTURE_CANCELLED);
            }
        });
    }

    @Override
    public void onGestureDrawn(String pattern) {
        if (pattern.equals(CommonTools.getGestureString(this))) {
            answer(GESTURE_VERIFIED);
        } else {
            gestureView.showWrong();
            textTip.setText("密码错误，请重新绘制");
            textTip.setTextColor(Color.RED);
            textTip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
    }

    @Override
    public void onBackPressed() {
        answer(GESTURE_CANCELLED);
    }

    private void answer(int result) {
        setResult(result, new Intent().putExtra("take_type", getIntent().getStringExtra("take_type")));
        finish();
    }
}
