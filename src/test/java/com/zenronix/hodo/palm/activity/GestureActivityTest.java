/*
 * Drives the gesture lock screens with real touch events and checks what they save and answer.
 * draw turns a digit string into one swipe over the pattern view, and start opens a screen with a
 * take_type title. The tests read the saved pattern through CommonTools and check the result code
 * each screen finishes with.
 */
package com.zenronix.hodo.palm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.common.CommonTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureActivityTest {

    /** Draws the pattern (nodes 1-9) on the screen's pattern view with touch events. */
    static void draw(Activity activity, String pattern) {
        View view = ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= pattern.length(); i++) {
            // The loop runs one step past the last digit and reuses the last node for the up
            // event. Digits map to nodes 0-8, so '6' is node 5.
            int node = pattern.charAt(Math.min(i, pattern.length() - 1)) - '1';
            // Centre of the node's cell in a 3×3 grid: node 5 is column 2, row 1, so x = width/3 ×
            // 2.5 and y = height/3 × 1.5.
            float x = view.getWidth() / 3f * (node % 3 + 0.5f);
            float y = view.getHeight() / 3f * (node / 3 + 0.5f);
            // Down at the first node, up at the last, and moves in between, with each event one
            // millisecond after the one before.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pattern.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
    }

    static <T extends Activity> T start(Class<T> screen, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("take_type", title);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void editSavesAPatternDrawnTwiceAndAnswersNine() {
        GestureEditActivity edit = start(GestureEditActivity.class, "添加手势密码");
        // A three-node pattern leaves the screen open. The four-node pattern drawn twice
        // afterwards finishes it with code 9.
        draw(edit, "123");
        assertFalse(edit.isFinishing());
        draw(edit, "1236");
        draw(edit, "1236");
        assertTrue(edit.isFinishing());
        assertEquals(9, shadowOf(edit).getResultCode());
        assertEquals("1236", CommonTools.getGestureString(edit));
    }

    @Test
    public void editWithTwoDifferentPatternsSavesNothing() {
        GestureEditActivity edit = start(GestureEditActivity.class, "添加手势密码");
        draw(edit, "1236");
        draw(edit, "7895");
        assertFalse(edit.isFinishing());
        assertNull(CommonTools.getGestureString(edit));
        // 重新设置 starts over: the second pattern is now the first
        edit.findViewById(R.id.text_reset).performClick();
        draw(edit, "7895");
        draw(edit, "7895");
        assertEquals("7895", CommonTools.getGestureString(edit));
    }

    @Test
    public void verifyAnswersOneForTheSavedPatternAndTwoWhenForgotten() {
        CommonTools.setGestureString(RuntimeEnvironment.getApplication(), "14789");
        GestureVerifyActivity verify = start(GestureVerifyActivity.class, "验证手势密码");
        draw(verify, "1478");
        // Drawing only a prefix of the saved pattern does not pass.
        assertFalse(verify.isFinishing());
        draw(verify, "14789");
        assertTrue(verify.isFinishing());
        assertEquals(1, shadowOf(verify).getResultCode());

        GestureVerifyActivity forgot = start(GestureVerifyActivity.class, "验证手势密码");
        // Forgetting answers 2 and echoes the take_type title in the result intent.
        forgot.findViewById(R.id.text_forget_gesture).performClick();
        assertEquals(2, shadowOf(forgot).getResultCode());
        assertEquals("验证手势密码", shadowOf(forgot).getResultIntent().getStringExtra("take_type"));

        GestureVerifyActivity back = start(GestureVerifyActivity.class, "取消手势密码验证");
        // Pressing back on a verify screen with this other title answers 10.
        back.onBackPressed();
        assertEquals(10, shadowOf(back).getResultCode());
    }
}
