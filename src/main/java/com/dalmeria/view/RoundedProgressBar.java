package com.dalmeria.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dalmeria.inevent.R;

/**
 * Horizontal progress bar with rounded ends: a grey track filled from the left with the app's
 * colour. The percent is a fraction from 0 to 1.
 */
public class RoundedProgressBar extends View implements ISmoothTarget {

    private float percent = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int progressColor;

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressColor = ContextCompat.getColor(context, R.color.actionBarBackground);
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public void setPercent(float percent) {
        this.percent = Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    public void setSmoothPercent(float percent) {
        ObjectAnimator.ofFloat(this, "percent", this.percent, percent).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = height / 2;

        paint.setColor(Color.LTGRAY);
        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (percent > 0) {
            paint.setColor(progressColor);
            // The fill is never narrower than the bar's height, so its ends stay round.
            rect.right = getPaddingLeft() + Math.max(height, width * percent);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
