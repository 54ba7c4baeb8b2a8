/*
 * Builds an HSV color picker inside an AlertDialog: a vertical hue bar, a saturation/value box and
 * an optional alpha slider all edit the shared hsv array and alpha field, and each edit repaints
 * the new-color swatch from getColor(). Knob positions are derived back from hsv by the two update
 * methods, which need measured view sizes, so they first run from a one-shot global layout
 * listener. OK reports the composed ARGB color through the callback, while Cancel or a dialog
 * cancel reports onCancelled. The reset button reloads hsv and alpha from the original color.
 */
package com.lansator.sublauncher.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.sublauncher.R;

/**
 * Callers construct it, then call show() or use getDialog(); the callback may be null, in which
 * case the buttons only close the dialog.
 */
public class ColorPickerDialog {
	public interface ColorPickerCallback {
		// call if decided ok
		void onColorSelected(ColorPickerDialog dialog, int color);
		// call if canceled
		void onCancelled(ColorPickerDialog dialog);
	}
	
	final ImageView 	hueKnob;
	final View 			hueBar; 
	final ColorPickerBox satValBox; 
	final ImageView 	satValKnob;
	final ViewGroup 	knobParent;
	final View 			oldColorView; 
	final View 			newColorView;
	final SeekBar		alphaBar;
	final Button		resetButton;
	final AlertDialog 	dialog; 
	final ColorPickerCallback callback; 
	final int			originalColor; 
    /**
     * Hue in degrees from 0 up to but not including 360, then saturation and value in 0..1;
     * together with alpha this is the only record of the chosen color.
     */
    final float[] hsv = new float[3];
    /**
     * Range 0..255; it is joined to hsv only in getColor.
     */
    int alpha = 0;
    
	public ColorPickerDialog(Context context, int initialColor, 
			int originalColor, String title, boolean fixAlpha, ColorPickerCallback callback) {
		this.callback = callback;
    	
        // colorToHSV drops the alpha channel, so alpha is read separately below.
        Color.colorToHSV(initialColor, hsv);
        
        final View root = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        
        hueBar = root.findViewById(R.id.dialog_color_picker_hue_bar);
        satValBox = (ColorPickerBox) root.findViewById(R.id.dialog_color_picker_saturation_value_box);
        hueKnob = (ImageView) root.findViewById(R.id.dialog_color_picker_knob_hue);
        oldColorView = root.findViewById(R.id.dialog_color_picker_old_color);
        newColorView = root.findViewById(R.id.dialog_color_picker_new_color);
        satValKnob = (ImageView) root.findViewById(R.id.dialog_color_picker_knob_sat_val);
        knobParent = (ViewGroup) root.findViewById(R.id.dialog_color_picker_box);
        alphaBar = (SeekBar) root.findViewById(R.id.dialog_color_picker_alpha_slider_bar);
        
        alpha = Color.alpha(initialColor);
        alphaBar.setProgress(alpha);
        // With fixAlpha false the slider and its label are hidden, but alpha still holds the
        // initial color's alpha, so the result keeps it.
        alphaBar.setVisibility(fixAlpha ? View.VISIBLE : View.GONE);
        
        final TextView alphaText = (TextView) root.findViewById(R.id.dialog_color_picker_alpha_slider_text);
        alphaText.setVisibility(fixAlpha ? View.VISIBLE : View.GONE);
        
        this.originalColor = originalColor;
        resetButton = (Button) root.findViewById(R.id.dialog_color_picker_reset);

        satValBox.setHue(getHue());
        // Only newColorView changes afterwards, so the old swatch stays as a comparison.
        oldColorView.setBackgroundColor(initialColor);
        newColorView.setBackgroundColor(initialColor);
        
        hueBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only down, move and up update the color; any other action is left unconsumed.
				if(event.getAction() != MotionEvent.ACTION_MOVE
						&& event.getAction() != MotionEvent.ACTION_DOWN
						&& event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				
				float y = event.getY(); 
				if(y < 0.f) {
					y = 0.f;
				}
				if(y > hueBar.getMeasuredHeight()) {
					y = hueBar.getMeasuredHeight() - 0.001f; // to avoid looping from 360 degrees to 0 degrees
				}
				// Top of the bar is 360 and bottom is 0: on a 200 px bar, y = 50 gives 360 - 1.8 *
				// 50 = 270 degrees.
				float hue = 360.f - 360.f / hueBar.getMeasuredHeight() * y;
				// 360 and 0 are the same hue; folding keeps hsv[0] below 360.
				if(hue == 360.f)
					hue = 0.f;
				setHue(hue);
				// The box must redraw for the new hue before the swatch shows the combined color.
				satValBox.setHue(getHue());
				updateHueKnobPosition();
				newColorView.setBackgroundColor(getColor());
				return true;
			}
		});
        
        satValBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() != MotionEvent.ACTION_MOVE
						&& event.getAction() != MotionEvent.ACTION_DOWN
						&& event.getAction() != MotionEvent.ACTION_UP) {
					return false; 
				}
				// Clamping to the box keeps saturation and value within 0..1 even when the finger
				// leaves the box.
				float x = event.getX(); 
				float y = event.getY(); 
				if(x < 0.f) {
					x = 0.f;
				}
				if(x > satValBox.getMeasuredWidth()) {
					x = satValBox.getMeasuredWidth();
				}
				if(y < 0.f) {
					y = 0.f;
				}
				if(y > satValBox.getMeasuredHeight()) {
					y = satValBox.getMeasuredHeight();
				}
				
				// Saturation grows left to right and value falls top to bottom: in a 100 x 100
				// box, a touch at (25, 75) gives saturation 0.25 and value 0.25.
				setSaturation(1.f / satValBox.getMeasuredWidth() * x);
				setValue(1.f - (1.f / satValBox.getMeasuredHeight() * y));
				updateSatValKnobPosition();
				newColorView.setBackgroundColor(getColor());
				return true; 
			}
		});
        
        // getColor() is read at click time, so OK reports every edit made so far.
        this.dialog = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(ColorPickerDialog.this.callback != null) {
					ColorPickerDialog.this.callback.onColorSelected(ColorPickerDialog.this, getColor());
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(ColorPickerDialog.this.callback != null)
					ColorPickerDialog.this.callback.onCancelled(ColorPickerDialog.this);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(ColorPickerDialog.this.callback != null)
					ColorPickerDialog.this.callback.onCancelled(ColorPickerDialog.this);
			}
		}).create();
        this.dialog.setView(root, 0, 0, 0, 0);
        if(title != null) {
            this.dialog.setTitle(title);
        }
        
        // Measured sizes and getLeft/getTop are zero before the first layout; this listener places
        // both knobs once afterwards and removes itself so later layouts do not reposition them.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateHueKnobPosition();
				updateSatValKnobPosition();
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
        
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires for setProgress calls such as the reset, so alpha and the swatch
				// follow either way.
				alpha = progress;
				newColorView.setBackgroundColor(getColor());
			}
		});
        
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces all three hsv components and alpha from the original color; the
                // setProgress below also triggers the alpha listener.
                Color.colorToHSV(ColorPickerDialog.this.originalColor, hsv);
                alpha = Color.alpha(ColorPickerDialog.this.originalColor);
                alphaBar.setProgress(alpha);
                updateHueKnobPosition();
                updateSatValKnobPosition();
				newColorView.setBackgroundColor(getColor());
				satValBox.setHue(getHue());
            }
        });
	}
	
	/**
	 * HSVToColor yields an opaque RGB, so the alpha field is applied on top: hsv {0, 1, 1} with
	 * alpha 128 gives 0x80FF0000.
	 */
	private int getColor() {
		int rgb = Color.HSVToColor(hsv); 
		return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}
	
	private float getHue() {
		return hsv[0]; 
	}
	
	private float getSaturation() {
		return hsv[1]; 
	}
	
	private float getValue() {
		return hsv[2]; 
	}
	
	private void setHue(float hue) {
		hsv[0] = hue;
	}
	
	private void setSaturation(float saturation) {
		hsv[1] = saturation;
	}
	
	private void setValue(float value) {
		hsv[2] = value;
	}
	
	public AlertDialog getDialog() {
		return this.dialog; 
	}
	
	/**
	 * Inverse of the hue touch mapping: hue 90 on a 200 px bar gives y = 200 - 50 = 150; hue 0
	 * would give the bottom and is moved to the top to match the fold to 0. The knob is centred on
	 * the bar's left edge at that height; the cast requires the knob to sit in a RelativeLayout.
	 */
	protected void updateHueKnobPosition() {
		float y = hueBar.getMeasuredHeight() - getHue() * hueBar.getMeasuredHeight() / 360.f;
		if(y == hueBar.getMeasuredHeight())
			y = 0.f;
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hueKnob.getLayoutParams();
        layoutParams.leftMargin = (int) (hueBar.getLeft() - Math.floor(hueKnob.getMeasuredWidth()/2) - knobParent.getPaddingLeft()); 
        layoutParams.topMargin = (int) (hueBar.getTop() + y - Math.floor(hueKnob.getMeasuredHeight()/2) - knobParent.getPaddingTop()); 
        hueKnob.setLayoutParams(layoutParams);
	}
	
	/**
	 * Inverse of the box touch mapping: saturation 0.25 and value 0.25 in a 100 px box give x = 25
	 * and y = 75, and the knob is centred on that point.
	 */
	protected void updateSatValKnobPosition() {
		float x = getSaturation() * satValBox.getMeasuredWidth();
		float y = (1.f - getValue()) * satValBox.getMeasuredHeight();
		
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) satValKnob.getLayoutParams();
        layoutParams.leftMargin = (int) (satValBox.getLeft() + x - Math.floor(satValKnob.getMeasuredWidth()/2) - knobParent.getPaddingLeft()); 
        layoutParams.topMargin = (int) (satValBox.getTop() + y - Math.floor(satValKnob.getMeasuredHeight()/2) - knobParent.getPaddingTop()); 
        satValKnob.setLayoutParams(layoutParams);
	}
	
	public void show() {
		this.dialog.show();
	}
}
