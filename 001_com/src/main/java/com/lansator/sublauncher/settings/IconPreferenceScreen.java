/*
 * Shows a preference row with an icon read from the custom sl_icon attribute and drawn in its own
 * panel layout. setIcon replaces the drawable and asks for a redraw, and onBindView copies the
 * current drawable into the row's ImageView on each bind.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lansator.sublauncher.R;

/**
 * Preference Screen with Icon
 * 설정화면 항목에 아이콘 등 표시하기.
 */
public class IconPreferenceScreen extends Preference {
  private Drawable icon;

  public IconPreferenceScreen(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IconPreferenceScreen(Context context, AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.preference_icon_panel);

    TypedArray array = context.obtainStyledAttributes(attrs,
                                                  R.styleable.IconPreferenceScreen, defStyle, 0);
    icon = array.getDrawable(R.styleable.IconPreferenceScreen_sl_icon);
    // The drawable is read before recycling, since a recycled TypedArray can't be used.
    array.recycle();
  }

  @Override
  public Drawable getIcon() {
    return icon;
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);

    ImageView imageView = (ImageView) view.findViewById(R.id.icon);
    if (imageView != null && icon != null) {
      imageView.setImageDrawable(icon);
    }
  }

  @Override
  public void setIcon(Drawable icon) {
    // Notifies only on a real change, so setting an equal drawable again triggers no rebind.
    if ((icon == null && this.icon != null) || (icon != null && !icon.equals(this.icon))) {
      this.icon = icon;
      notifyChanged();
    }
  }
}
