/*
 * Edits an integer setting with four buttons that subtract or add a small or large step. Each
 * button clamps the result into minValue..maxValue and persists it at once. Limits and steps come
 * from XML attributes in the constructor, and onSetInitialValue provides the starting value. The
 * click handlers wired in onBindView all change the shared value field.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansator.sublauncher.R;

public class IntValueChangePreference extends Preference {
  /**
   * Read from storage only in onSetInitialValue, then changed in memory by the buttons and by
   * setValue.
   */
  private int value;
  private int minValue = 0;
  private int maxValue = 1000;
  private int smallStep = 1;
  private int largeStep = 10;

  public IntValueChangePreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    setWidgetLayoutResource(R.layout.preference_int_value_change);

    // The attribute defaults replace the field initializers, so with no XML values the range is
    // -1000000..1000000 and the steps are 1 and 5.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IntValueChangePreference);
    minValue = array.getInt(R.styleable.IntValueChangePreference_sl_min_value, -1000000);
    maxValue = array.getInt(R.styleable.IntValueChangePreference_sl_max_value, 1000000);
    largeStep = array.getInt(R.styleable.IntValueChangePreference_sl_large_step, 5);
    smallStep = array.getInt(R.styleable.IntValueChangePreference_sl_small_step, 1);
    array.recycle();
  }

  @Override
  protected void onBindView(View v) {
    super.onBindView(v);

    //小さい-ボタン
    final Button minus1Button = (Button) v.findViewById(R.id.preference_minus_1);
    // Button labels are built from the steps, so smallStep 1 shows "-1" and largeStep 5 shows
    // "-5".
    minus1Button.setText("-" + String.valueOf(smallStep));
    minus1Button.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        value = value - smallStep;
        //minValue以下の値は設定しない
        if (value < minValue) {
          value = minValue;
        }
        persistInt(value);
      }
    });
    //大きい-ボタン
    final Button minus2Button = (Button) v.findViewById(R.id.preference_minus_2);
    minus2Button.setText("-" + String.valueOf(largeStep));
    minus2Button.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        value = value - largeStep;
        //minValue以下の値は設定しない
        if (value < minValue) {
          value = minValue;
        }
        persistInt(value);
      }
    });

    //小さい＋ボタン
    final Button plus1Button = (Button) v.findViewById(R.id.preference_plus_1);
    plus1Button.setText("+" + String.valueOf(smallStep));
    plus1Button.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        value = value + smallStep;
        // Upper clamp: with maxValue 1000 and value 1000, the small plus gives 1001, which is
        // stored as 1000.
        if (value > maxValue) {
          value = maxValue;
        }
        persistInt(value);
      }
    });

    //大きい＋ボタン
    final Button plus2Button = (Button) v.findViewById(R.id.preference_plus_2);
    plus2Button.setText("+" + String.valueOf(largeStep));
    plus2Button.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        value = value + largeStep;
        if (value > maxValue) {
          value = maxValue;
        }
        persistInt(value);
      }
    });
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Uses 130 when the default-value attribute holds no integer.
    return a.getInteger(index, 130);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue,
                                   Object defaultValue) {
    // Restoring falls back to the current field, which is 0 unless set earlier. Otherwise the XML
    // default is taken and written, so later reads find a stored value.
    if (restorePersistedValue == true) {
      value = getPersistedInt(value);
    } else {
      value = (Integer) defaultValue;
      persistInt(value);
    }
  }

  /**
   * Changes only the in-memory value, with no clamping; nothing is stored until a button is
   * pressed.
   */
  public void setValue(int value) {
    this.value = value;
  }
}
