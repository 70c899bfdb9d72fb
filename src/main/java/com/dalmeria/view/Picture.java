package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalmeria.inevent.R;

/**
 * Round picture of a person or a logo. Whatever image it holds is clipped to a circle.
 */
public class Picture extends ImageView {

    private final Path clip = new Path();

    public Picture(Context context) {
        super(context);
    }

    public Picture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Draws text, usually a person's initials, in white on the app's colour, shrunk to fit.
     *
     * @param rounded true draws a circle (for plain ImageViews), false fills the whole square
     */
    public static Bitmap drawTextToBitmap(Context context, String text, boolean rounded) {
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.actionBarBackground));
        if (rounded) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawColor(paint.getColor());
        }

        if (text == null) text = "";
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.4f);
        // Long texts are shrunk so they stay inside the circle.
        float maxWidth = size * 0.8f;
        float width = paint.measureText(text);
        if (width > maxWidth) {
            paint.setTextSize(paint.getTextSize() * maxWidth / width);
        }
        float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, size / 2f, baseline, paint);
        return bitmap;
    }
}
