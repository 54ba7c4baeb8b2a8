/*
 * Draws a square black outline for color preference widgets, 24 dp per side with a 1 dp stroke,
 * each rounded to whole pixels. The rectangle is inset by the stroke width on every side. For
 * example, at density 2.0 the size is 48 and the stroke is 2, so the outline spans 2 to 46.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ColorPickerPrefWidgetView extends View {
    Paint paint;
    float size;
    float strokeWidth;

    public ColorPickerPrefWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        size = (float)Math.floor(24 * dm.density + 0.5f);
        strokeWidth = (float)Math.floor(1.0f * dm.density + 0.5f);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 枠だけ描画するようにしないといけない。
        canvas.drawRect(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth, paint);
    }

}
