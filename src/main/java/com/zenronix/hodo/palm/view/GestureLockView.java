/*
 * Tracks touches over a 3x3 grid of nodes. Each touch event adds any node whose circle holds the
 * finger, in order of first contact, and then redraws. On release the ordered nodes become a digit
 * string that is passed to the listener. onTouchEvent and onDraw share the touched list and the
 * last finger position, and clear() resets both along with the wrong flag.
 */
package com.zenronix.hodo.palm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.zenronix.hodo.palm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势图案：3x3 个点，手指经过的点依次连线，抬起时把图案（点的序号 1-9 组成的字符串）交给监听者。
 */
public class GestureLockView extends View {

    public interface OnGestureListener {
        void onGestureDrawn(String pattern);
    }

    private final Drawable normal;
    private final Drawable pressed;
    private final Drawable wrong;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds node indices 0-8 in the order first touched; each node appears at most once.
     */
    private final List<Integer> touched = new ArrayList<Integer>();
    private OnGestureListener listener;
    private boolean showWrong;
    /**
     * -1 means no finger is down, so no trailing line is drawn.
     */
    private float lastX = -1;
    private float lastY = -1;

    public GestureLockView(Context context) {
        super(context);
        normal = context.getResources().getDrawable(R.drawable.gesture_node_normal);
        pressed = context.getResources().getDrawable(R.drawable.gesture_node_pressed);
        wrong = context.getResources().getDrawable(R.drawable.gesture_node_wrong);
        linePaint.setStrokeWidth(8);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /** 以错误状态显示刚画出的图案，直到下次触摸 */
    public void showWrong() {
        showWrong = true;
        invalidate();
    }

    public void clear() {
        touched.clear();
        showWrong = false;
        lastX = lastY = -1;
        invalidate();
    }

    private float centerX(int node) {
        // Columns come from node % 3 and rows from node / 3. With a 900-px width the centers are
        // at 150, 450 and 750, and radius() is 100 when 900 is the smaller side.
        return getWidth() / 3f * (node % 3 + 0.5f);
    }

    private float centerY(int node) {
        return getHeight() / 3f * (node / 3 + 0.5f);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // There is no break: a down event clears the old pattern and then falls through,
                // so the node under the finger is picked up at once.
                clear();
            case MotionEvent.ACTION_MOVE:
                for (int node = 0; node < 9; node++) {
                    float dx = x - centerX(node);
                    float dy = y - centerY(node);
                    // Only the current point is tested, so a node crossed entirely between two
                    // events is not added.
                    if (!touched.contains(node) && dx * dx + dy * dy <= radius() * radius()) {
                        touched.add(node);
                    }
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                lastX = lastY = -1;
                if (!touched.isEmpty() && listener != null) {
                    StringBuilder pattern = new StringBuilder();
                    // Indices shift up by one, so touching the top row from left to right gives
                    // "123".
                    for (int node : touched) pattern.append(node + 1);
                    listener.onGestureDrawn(pattern.toString());
                }
                break;
            default:
                // Other actions, such as cancel, are not consumed.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        linePaint.setColor(showWrong ? 0xFFE53935 : 0xFF1E88E5);
        for (int i = 1; i < touched.size(); i++) {
            canvas.drawLine(centerX(touched.get(i - 1)), centerY(touched.get(i - 1)),
                    centerX(touched.get(i)), centerY(touched.get(i)), linePaint);
        }
        // While the finger is down, a line follows it from the last node.
        if (!touched.isEmpty() && lastX >= 0) {
            int last = touched.get(touched.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), lastX, lastY, linePaint);
        }
        int r = (int) radius();
        for (int node = 0; node < 9; node++) {
            Drawable d = !touched.contains(node) ? normal : showWrong ? wrong : pressed;
            d.setBounds((int) centerX(node) - r, (int) centerY(node) - r, (int) centerX(node) + r, (int) centerY(node) + r);
            d.draw(canvas);
        }
    }
}
