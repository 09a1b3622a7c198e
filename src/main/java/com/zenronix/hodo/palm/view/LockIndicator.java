/*
 * Draws a 3x3 preview of a stored pattern string and highlights each node whose digit (1-9)
 * appears anywhere in the string; order is ignored and no lines are drawn.
 */
package com.zenronix.hodo.palm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zenronix.hodo.palm.R;

/**
 * 手势图案的小预览：九个点，图案经过的点高亮。
 */
public class LockIndicator extends View {

    private final Drawable normal;
    private final Drawable pressed;
    private String path = "";

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        normal = context.getResources().getDrawable(R.drawable.lock_pattern_node_normal);
        pressed = context.getResources().getDrawable(R.drawable.lock_pattern_node_pressed);
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells are squares sized from the smaller side and laid out from the top-left. Example:
        // 300 px gives cells of 100, radius 33 and centers at 50, 150 and 250.
        int cell = Math.min(getWidth(), getHeight()) / 3;
        int r = cell / 3;
        for (int node = 0; node < 9; node++) {
            int cx = cell * (node % 3) + cell / 2;
            int cy = cell * (node / 3) + cell / 2;
            Drawable d = path.indexOf(String.valueOf(node + 1)) >= 0 ? pressed : normal;
            d.setBounds(cx - r, cy - r, cx + r, cy + r);
            d.draw(canvas);
        }
    }
}
