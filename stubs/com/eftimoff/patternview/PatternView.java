/*
 * Replacement for com.eftimoff.patternview.PatternView, which is not served here: a 3x3 grid of
 * dots drawn in code. A drag links the dots it passes; lifting the finger reports the pattern.
 * getPatternString() gives the linked cells in order as "row-column" pairs joined by "&".
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final List<Integer> cells = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private boolean inStealthMode;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        pathPaint.setColor(Color.rgb(255, 64, 129));
        pathPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder pattern = new StringBuilder();
        for (int cell : cells) {
            if (pattern.length() > 0) {
                pattern.append('&');
            }
            pattern.append(cell / 3).append('-').append(cell % 3);
        }
        return pattern.toString();
    }

    public void clearPattern() {
        cells.clear();
        invalidate();
    }

    private float centerX(int cell) {
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                // Falls through: the dot under the first touch is linked too.
            case MotionEvent.ACTION_MOVE:
                int column = (int) (event.getX() * 3 / getWidth());
                int row = (int) (event.getY() * 3 / getHeight());
                if (column >= 0 && column < 3 && row >= 0 && row < 3) {
                    int cell = row * 3 + column;
                    float dx = event.getX() - centerX(cell), dy = event.getY() - centerY(cell);
                    // Only the inner part of a cell links it, so a drag along an edge skips it.
                    float radius = Math.min(getWidth(), getHeight()) / 8f;
                    if (dx * dx + dy * dy <= radius * radius && !cells.contains(cell)) {
                        cells.add(cell);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!cells.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 24f;
        for (int cell = 0; cell < 9; cell++) {
            canvas.drawCircle(centerX(cell), centerY(cell), radius, dotPaint);
        }
        if (!inStealthMode) {
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)), centerX(cells.get(i)), centerY(cells.get(i)), pathPaint);
            }
        }
    }
}
