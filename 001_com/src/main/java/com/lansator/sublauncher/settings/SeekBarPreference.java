/*
 * Stores an integer preference edited by a seek bar plus left and right buttons that step by one.
 * Every button press and every released drag goes through onStopTrackingTouch. That method offers
 * the new value to the change listener, keeps it or reverts to savedValue, and persists the
 * outcome.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lansator.sublauncher.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private int maxValue;
	private int value;
	private int savedValue;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxValue = 100;
		
		setWidgetLayoutResource(R.layout.seek_bar);
		// read attribute
		int newMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
				"max", 100);
		// The maximum comes from the android:max attribute, or 100 when absent; the seek bar range
		// is 0 to this value.
		maxValue = newMax;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar_value);
		if( seekBar != null ) {
			seekBar.setMax(maxValue);
			seekBar.setProgress(value);
			seekBar.setOnSeekBarChangeListener(this);
		}
		ImageButton btnLeft = (ImageButton)view.findViewById(R.id.imgBtnLeftSlide);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				value--;
				// Steps are clamped to 0 through maxValue, so pressing left at 0 keeps 0.
				if( value < 0 ) value = 0;
				seekBar.setProgress(value);
				seekBar.invalidate();
				// Reuses the drag-release path, so a button step is also checked by the change
				// listener and persisted.
				onStopTrackingTouch(seekBar);
			}
		});
		ImageButton btnRight = (ImageButton)view.findViewById(R.id.imgBtnRightSlide);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				value++;
				if( value > maxValue ) value = maxValue;
				seekBar.setProgress(value);
				seekBar.invalidate();
				onStopTrackingTouch(seekBar);
			}
		});
	}
	@Override
	protected Object onGetDefaultValue(TypedArray arr, int index) {
		// A default value attribute that cannot be read as an integer gives 50.
		return arr.getInteger(index, 50);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// When nothing has been persisted yet, the fallback is the current field, which is 0
			// on a fresh instance.
			value = getPersistedInt(value);
		} else {
			value = (Integer)defaultValue;
			persistInt(value);
		}
		savedValue = value;
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int newValue = seekBar.getProgress();
		// If the listener rejects the value, the last accepted value is restored and persisted
		// again; the seek bar itself is not moved back here.
		if (this.callChangeListener(Integer.valueOf(newValue))) {
			value = newValue;
		} else {
			value = savedValue;
		}
		persistInt(value);
		savedValue = value;
	}
}
