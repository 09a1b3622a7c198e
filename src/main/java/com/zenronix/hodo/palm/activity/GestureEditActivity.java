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
import com.zenronix.hodo.palm.view.LockIndicator;

/**
 * 设置手势密码：画两次相同的图案（至少 4 个点）后保存，返回 9。
 */
public class GestureEditActivity extends Activity implements GestureLockView.OnGestureListener {

    /** 手势密码保存成功 */
    public static final int GESTURE_SUCCESS = 9;

    private TextView textTip;
    private LockIndicator lockIndicator;
    private GestureLockView gestureView;
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        ((TextView) findViewById(R.id.text_title)).setText(getIntent().getStringExtra("take_type"));
        textTip = (TextView) findViewById(R.id.text_tip);
        lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        gestureView = new GestureLockView(this);
        gestureView.setOnGestureListener(this);
        ((FrameLayout) findViewById(R.id.gesture_container)).addView(gestureView);
        findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.text_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstPattern = null;
                lockIndicator.setPath(null);
                gestureView.clear();
                tip(getString(R.string.set_gesture_pattern), false);
            }
        });
    }

    @Override
    public void onGestureDrawn(String pattern) {
        if (firstPattern == null) {
            if (pattern.length() < 4) {
                gestureView.showWrong();
                tip(getString(R.string.set_gesture_pattern_reason), true);
                return;
            }
            firstPattern = pattern;
            lockIndicator.setPath(pattern);
            gestureView.clear();
            tip("请再次绘制解锁图案", false);
        } else if (firstPattern.equals(pattern)) {
            CommonTools.setGestureString(this, pattern);
            setResult(GESTURE_SUCCESS, new Intent());
            finish();
        } else {
            gestureView.showWrong();
            tip("与上一次绘制不一致，请重新绘制", true);
        }
    }

    private void tip(String text, boolean wrong) {
        textTip.setText(text);
        textTip.setTextColor(wrong ? Color.RED : Color.DKGRAY);
        if (wrong) textTip.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }
}
