/*
 * Keeps a colour as a persisted int. The XML default is parsed once. A click opens
 * ColorPickerDialog seeded with the current and the default colour. A chosen colour is saved, and
 * painted into the widget swatch, only after the change listener accepts it.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import com.lansator.sublauncher.R;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * An int colour preference: a click opens ColorPickerDialog, and the widget shows the colour.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.ColorPickerCallback {
	private int defaultColor = 0xffffffff;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_color_widget);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Long.decode reads hex such as 0xff336699, which is too large for an int. Narrowing the
		// long keeps the low 32 bits, so alpha stays in the top byte.
		defaultColor = (int) Long.decode(a.getString(index)).longValue();
		return defaultColor;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object value) {
		// Writes the default only on first use. A restored value is already stored and is read
		// when needed.
		if (!restore && value != null) {
			persistInt((Integer) value);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View swatch = view.findViewById(R.id.color_widget);
		if (swatch != null) {
			swatch.setBackgroundColor(getPersistedInt(defaultColor));
		}
	}

	@Override
	protected void onClick() {
		new ColorPickerDialog(getContext(), getPersistedInt(defaultColor), defaultColor,
				String.valueOf(getTitle()), false, this).show();
	}

	public void onColorSelected(ColorPickerDialog dialog, int color) {
		if (callChangeListener(color)) {
			persistInt(color);
			// notifyChanged rebinds the view so that onBindView repaints the swatch with the new
			// colour.
			notifyChanged();
		}
	}

	public void onCancelled(ColorPickerDialog dialog) {
	}
}
