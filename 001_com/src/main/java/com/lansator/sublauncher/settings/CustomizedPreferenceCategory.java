/*
 * Recolors the standard category header each time it is bound: the title view gets a grey
 * 0xFF888888 background and white text. The three constructors only pass through to
 * PreferenceCategory.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 設定画面上の PreferenceCategory 表示をカスタマイズする
 */
public class CustomizedPreferenceCategory extends PreferenceCategory {

    public CustomizedPreferenceCategory(Context context) {
        super(context);
    }

    public CustomizedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The header is found by the platform id android.R.id.title, so any layout used for this
        // category must contain a TextView with that id.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setBackgroundColor(0xFF888888);
        titleView.setTextColor(0xFFFFFFFF);
    }

}
