package com.lansator.sublauncher.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation / value square of the colour picker for the current hue: white to the hue from
 * left to right, darkened to black from top to bottom.
 */
public class ColorPickerBox extends View {
	private final Paint paint = new Paint();
	private final float[] hsv = { 1f, 1f, 1f };

	public ColorPickerBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHue(float hue) {
		hsv[0] = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Shader value = new LinearGradient(0, 0, 0, getHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
