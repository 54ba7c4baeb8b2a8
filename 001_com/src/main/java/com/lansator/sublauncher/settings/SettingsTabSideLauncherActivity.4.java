package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Settings screen for the side launcher. onCreate only fills summaries, enabled states and click
 * listeners from the values already stored. Each ignition bar (1-4) and floating icon (1-4)
 * repeats the same block under its own key prefix.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set to this activity in onCreate. Used for openFileInput and the database backup check.
	 */
	Context context;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call. Every lookup below would return null until the
		// XML is inflated.
		addPreferencesFromResource(R.xml.preference_settings_tab_side_launcher);
		context = this;

	    // All the getX fallbacks below decide what the summary shows before the user has stored a
	    // value.
	    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(SettingsTabSideLauncherActivity.this);

	    //////////////////////////////////////////////////////////////
		//基本設定	
	    //////////////////////////////////////////////////////////////
		//イグニッションバーの配置設定
	    PreferenceScreen pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
	    // Bar 1 falls back to shown (true). Bars 2-4 and all floating icons fall back to hidden
	    // (false).
	    boolean show = myPref.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
	    // The summary is set from the resource id first so that getSummary returns the resolved
	    // text, which is then wrapped in a colour span.
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        SpannableString text = new SpannableString(pfs.getSummary());
        // The first colour is used when the item is enabled and the second when it is disabled.
        // The span covers the whole text.
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    // The list summary is built by hand: the stored value is looked up in the values array and
	    // the title at the same position is shown.
	    ListPreference listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_side");
	    String value = myPref.getString("sidelauncher_view_ignition_bar_side", "0");
	    String[] entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    String[] entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		String valueStr = "";
		// The titles and values arrays must be the same length and in the same order, because
		// entValues is indexed by the titles length. If a value occurs twice, the later title
		// wins.
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    // This passes the stored value back as the default. It does not change what is already
	    // stored.
	    listPref.setDefaultValue(value);
	    // If the stored value matches no entry, the summary is set to the empty string.
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_position");
	    // Bar 1 position falls back to "1". Bars 2 and 4 fall back to "0" and bar 3 to "2".
	    value = myPref.getString("sidelauncher_view_ignition_bar_position", "1");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    SeekBarPreference numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor");
	    // Default 47 gives 47*95/100 = 44 in integer division, plus 5, which shows "49%". A stored
	    // 0 shows 5% and 100 shows 100%.
	    int num = myPref.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
	    // A stored 25 is the centre. 30 shows "+5%", 20 shows "-5%", and 25 shows "0%", since zero
	    // gets no plus sign.
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    // Default 44 gives 44*36/100 = 15 in integer division, plus 2, which shows "17". The
	    // summary has no unit.
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
	    // A stored 50 is neutral and shows "0". Unlike the position adjust summary, positive
	    // values get no "+" sign.
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
	    // Each step is 100 ms with a 100 ms floor. The default 20 shows "2100 ms" and a stored 0
	    // shows "100 ms".
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    SeekBarPreference seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
		// The stored value is shown as is, in milliseconds. The default is 50.
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50)) + "msec");
		// The duration slider is usable only while haptic feedback for this bar is on, which is
		// off by default.
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false));

		//イグニッションバーごとのアプリ名の設定	    
		Preference pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal");
	    // Gesture indexes follow a pattern: 1000 + 100 * (bar number - 1) + gesture number. Bar 1
	    // uses 1001-1006 and bar 4 uses 1301-1306, with gestures 1-6 in this order.
	    pref.setSummary(getAppNameByIndex(1001));
	    // One shared listener class serves every gesture entry, so it has to tell them apart by
	    // the preference itself.
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1002));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1003));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1004));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1005));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1006));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
	    //イグニッションバー２
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar2_settings");
	    // Bar 2 falls back to hidden, unlike bar 1.
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar2_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar2_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_position");
	    value = myPref.getString("sidelauncher_view_ignition_bar2_position", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_length_factor");
	    // Bars 2 and 3 fall back to 27, which shows 27*95/100 + 5 = 30%. Bars 1 and 4 fall back to
	    // 47, which shows 49%.
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_length_factor", 27);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar2_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar2_haptics_feedback", false));

		//ジェスチャーの初期化
		pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_horizontal");
	    // Bar 2 gestures use the 1100 range. Bar 3 uses 1200 and bar 4 uses 1300.
	    pref.setSummary(getAppNameByIndex(1101));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1102));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1103));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1104));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1105));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1106));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
	    //イグニッションバー３
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar3_settings");
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar3_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar3_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_position");
	    // Bar 3 position falls back to "2".
	    value = myPref.getString("sidelauncher_view_ignition_bar3_position", "2");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_length_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_length_factor", 27);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+3));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar3_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar3_haptics_feedback", false));

		//ジェスチャ−設定の初期化2
		pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_horizontal");
	    pref.setSummary(getAppNameByIndex(1201));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1202));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1203));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1204));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1205));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1206));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));


	    //////////////////////////////////////////////////////////////
	    //イグニッションバー４
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar4_settings");
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar4_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar4_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_position");
	    value = myPref.getString("sidelauncher_view_ignition_bar4_position", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_length_factor");
	    // Bar 4 length falls back to 47, the same as bar 1, which shows 49%.
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_length_factor", 47);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar4_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar4_haptics_feedback", false));
		
		//ジェスチャ設定３
		pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_horizontal");
	    pref.setSummary(getAppNameByIndex(1301));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1302));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1303));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1304));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1305));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1306));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

		//ゲスチャー
	    pref = (Preference)findPreference("sidelauncher_launcher_tile_gesture_flick_down");
	    // Launcher tile flicks use their own 2000 range: 2001 for down and 2002 for up.
	    pref.setSummary(getAppNameByIndex(2001));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_launcher_tile_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(2002));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));
	    
	    //タイルの縁の太さの設定
	    numPref = (SeekBarPreference)findPreference("sidelauncher_tileedge_thickness");
	    // Each step is a quarter unit. The default 12 gives the float 3.0, which is shown as
	    // "3.0".
	    num = myPref.getInt("sidelauncher_tileedge_thickness", 12);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*0.25f));
	    
	    
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン1	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
	    // Floating icon 1 falls back to hidden.
	    show = myPref.getBoolean("sidelauncher_view_floating_icon_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
	    // Floating icons use the same 100 ms steps as the bars but fall back to 5, which shows
	    // "600 ms".
	    num = myPref.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
	    // The stored value is offset by 10 and then scaled by 10. The default 40 shows "500" and a
	    // stored 0 shows "100".
	    num = myPref.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_transparency");
	    // Shown as a plain percentage. The default is 100.
	    num = myPref.getInt("sidelauncher_view_floating_icon_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    // The image and size listeners are shared by all four floating icons. They work out which
	    // icon was tapped from the preference key.
	    findPreference("sidelauncher_view_floating_icon_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    // Only the summaries come from the stored width and height. Both fall back to 130.
	    IntValueChangePreference intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon_orientation_control");
	    // Floating icons reuse the ignition bar orientation arrays, so the stored values mean the
	    // same thing for both.
	    value = myPref.getString("sidelauncher_view_floating_icon_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);


	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false));
	    
		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_left");
	    // Floating icon gestures use 3000 + 100 * (icon number - 1) + 20 to 26: left 20, right 21,
	    // down 22, up 23, single tap 24, double tap 25, long press 26.
	    pref.setSummary(getAppNameByIndex(3020));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3021));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_up");
	    // Flick up is 3023 and flick down is 3022, the reverse of the order the entries are set up
	    // here.
	    pref.setSummary(getAppNameByIndex(3023));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3022));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3024));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3025));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3026));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    
	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン2	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon2_settings");
	    show = myPref.getBoolean("sidelauncher_view_floating_icon2_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_floating_icon2_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon2_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon2_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon2_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon2_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon2_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon2_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon2_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}


	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);
	    
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon2_haptics_feedback", false));

	    
		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_left");
	    pref.setSummary(getAppNameByIndex(3120));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3121));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3123));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3122));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3124));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3125));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3126));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    
	    


	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン3	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon3_settings");
	    show = myPref.getBoolean("sidelauncher_view_floating_icon3_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_floating_icon3_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon3_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon3_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon3_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon3_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon3_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon3_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon3_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}


	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon3_haptics_feedback", false));

		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_left");
	    pref.setSummary(getAppNameByIndex(3220));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3221));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3223));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3222));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3224));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3225));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3226));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    


	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン4
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon4_settings");
	    show = myPref.getBoolean("sidelauncher_view_floating_icon4_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_floating_icon4_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon4_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon4_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon4_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon4_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon4_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon4_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon4_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}


	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon4_haptics_feedback", false));

		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_left");
	    pref.setSummary(getAppNameByIndex(3320));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3321));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3323));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3322));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3324));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3325));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3326));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    


	    
	    //ホームキースワイプの設定	    
		pref = (Preference)findPreference("sidelauncher_homekey_swipe_start");
	    // 4000 is the home key swipe index. HomeKeySwipeClickListener sends the same number as the
	    // index extra and as the request code, so the three must agree.
	    pref.setSummary(getAppNameByIndex(4000));
	    pref.setOnPreferenceClickListener(new HomeKeySwipeClickListener(SettingsTabSideLauncherActivity.this));
	    
	    PreferenceScreen ps = (PreferenceScreen) findPreference("pref_sidelauncher_homekey_swipe_start");
	    // The home key swipe screen can be used only on API 16 (Jelly Bean) and later.
	    ps.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN );


	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(イグニッションバー)
	    //////////////////////////////////////////////////////////////
	    Preference blackListPref = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
 	    //ブラックリスト変更のためのClickListener設定 
	    blackListPref.setOnPreferenceClickListener (
	    		new BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity.this)
	    );

	    //ブラックリスト設定時の文字色変更
	    value = myPref.getString("sidelauncher_blacklist_ignition_bar_settings", "");
	    // The blacklist is stored as a string under the same key as its screen. An empty string
	    // means nothing is listed, so the wording and colours are the reverse of the enabled
	    // checks above: empty gives text2 and grey.
	    blackListPref.setSummary(value.isEmpty() ? R.string.settings_footer_text2 : R.string.settings_footer_text1);
	    text = new SpannableString(blackListPref.getSummary());
	    // Colours are swapped compared with the ignition bar blocks because here "empty" plays the
	    // role of "off".
	    text.setSpan(new ForegroundColorSpan(value.isEmpty() ? Color.argb(0xff,0x32,0x32,0x32): Color.argb(0xff,  0,0x64, 0x64) ), 0, text.length(), 0);
	    blackListPref.setSummary(text);

	    
 	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(フローティングアイコン)
	    //////////////////////////////////////////////////////////////
	    blackListPref = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
 	    //ブラックリスト変更のためのClickListener設定 
	    blackListPref.setOnPreferenceClickListener (
	    		new ActivityPromptClickListener(SettingsTabSideLauncherActivity.this)
	    );

	    //ブラックリスト設定時の文字色変更
	    value = myPref.getString("sidelauncher_blacklist_floating_icon_settings", "");
	    // Same rule as the ignition bar blacklist: an empty stored string shows text2 in grey.
	    blackListPref.setSummary(value.isEmpty() ? R.string.settings_footer_text2 : R.string.settings_footer_text1);
	    text = new SpannableString(blackListPref.getSummary());
	    text.setSpan(new ForegroundColorSpan(value.isEmpty() ? Color.argb(0xff,0x32,0x32,0x32): Color.argb(0xff,  0,0x64, 0x64) ), 0, text.length(), 0);
	    blackListPref.setSummary(text);

	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(アプリ抑制)
	    //////////////////////////////////////////////////////////////
	    //ブラックリスト監視間隔
	    numPref = (SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval");
	    // The default 9 shows (9+1)*100 = "1000ms". A stored 0 shows "100ms".
	    num = myPref.getInt("sidelauncher_blacklist_monitoring_interval", 9);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf((num + 1) * 100) + "ms");
	    
	    
	    
        //////////////////////////////////////////////////////////////
		//背景画像
        //////////////////////////////////////////////////////////////
	    //背景画像設定
	    boolean bgImage = myPref.getBoolean("sidelauncher_background_image_enable", false);
	    // Background image entries show a small preview of the chosen image as their icon.
	    IconPreferenceScreen ips_bp = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
	    IconPreferenceScreen ips_bl = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
	    //縦画面壁紙設定バックグランドのアイコン設定
	    int transparency;
	    InputStream ins;
	    // Shared by the portrait and landscape previews. Each decode overwrites it.
	    Bitmap bmp = null;

	    SeekBarPreference seekPref2 = (SeekBarPreference) findPreference("sidelauncher_background_image_transparency");
	    transparency = myPref.getInt("sidelauncher_background_image_transparency", 100);
	    seekPref2.setSummary(String.valueOf(transparency) + "%");
	    
	    ips_bp.setOnPreferenceClickListener( new BackgroundImageClickListener(SettingsTabSideLauncherActivity.this));
	    ips_bl.setOnPreferenceClickListener( new BackgroundImageClickListener(SettingsTabSideLauncherActivity.this));

	    // The image pickers and the transparency slider are usable only while the background image
	    // option is on.
	    ips_bp.setEnabled(bgImage);
	    ips_bl.setEnabled(bgImage);
	    seekPref2.setEnabled(bgImage);
	    
	    
	    // The preference key ends in ".png", but the value stored under it is the file name in the
	    // app's private files. An empty value means no image has been chosen.
	    String fileName = myPref.getString("sidelauncher_bgimage_portrait.png", "");
		if(!fileName.equals("")){
			try {
				// A missing file only skips the preview and leaves the default icon in place.
				ins = context.openFileInput(fileName);
			} catch (FileNotFoundException e) {
				ins = null;
				e.printStackTrace();
			}
				if(ins != null){
					try {
					      // 画像サイズの縮小化
			            BitmapFactory.Options opt = new BitmapFactory.Options();
			            // This decodes at 1/8 width and 1/8 height, which is 1/64 of the pixels.
			            // For example, a 1080x1920 image becomes about 135x240, enough for an
			            // icon.
			            opt.inSampleSize = 8;
			            try{
			            	// If there is not enough memory to decode, the preview is simply left
			            	// out rather than crashing the screen.
			            	bmp = BitmapFactory.decodeStream(ins, null, opt);
			            }catch(OutOfMemoryError e){
			            	bmp = null;
			            }
			            if(bmp != null){
							BitmapDrawable bd = new BitmapDrawable(bmp);
							bd.setAntiAlias(true);
							bd.setFilterBitmap(true);
							if(!bgImage){
								// While the feature is off, the preview is drawn at alpha 30 out
								// of 255 so that it looks greyed out next to the disabled entry.
								bd.setAlpha(30);
							}
							ips_bp.setIcon(bd); 		            
			            }
						// The stream is closed whether or not decoding produced a bitmap.
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
		}
		
		//横画面壁紙設定バックグランドのアイコン設定
		
	    fileName = myPref.getString("sidelauncher_bgimage_landscape.png", "");
		// Same steps as the portrait preview, using the landscape file.
		if(!fileName.equals("")){
			try {
				ins = context.openFileInput(fileName);
			} catch (FileNotFoundException e) {
				ins = null;
				e.printStackTrace();
			}
				if(ins != null){
					try {
					      // 画像サイズの縮小化
			            BitmapFactory.Options opt = new BitmapFactory.Options();
			            opt.inSampleSize = 8;
			            try{
			            	bmp = BitmapFactory.decodeStream(ins, null, opt);
			            }catch(OutOfMemoryError e){
			            	bmp = null;
			            }
			            if(bmp != null){
							BitmapDrawable bd = new BitmapDrawable(bmp);
							bd.setAntiAlias(true);
							bd.setFilterBitmap(true);
							if(!bgImage){
								bd.setAlpha(30);
							}
							ips_bl.setIcon(bd);
			            }
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
		}



	    
	    
        //////////////////////////////////////////////////////////////
		//タイムアウト
        //////////////////////////////////////////////////////////////
		SeekBarPreference timeOut = (SeekBarPreference)findPreference("sidelauncher_timeout");
		// Each step is 0.04 s over a 1 s base. The default 120 gives (4*120+100)/100 = 5.8, shown
		// as "5.8seconds".
		num = myPref.getInt("sidelauncher_timeout", 120);
		timeOut.setDefaultValue(num);
		timeOut.setSummary(String.valueOf((((float)((4*num)+100)) / 100)) + "seconds");
		// The timeout slider is enabled only when "no timeout" is off. Because that option falls
		// back to true, the slider starts disabled.
		timeOut.setEnabled(!myPref.getBoolean("sidelauncher_no_timeout", true));
		
        //////////////////////////////////////////////////////////////
		//バイブレータ
        //////////////////////////////////////////////////////////////
        boolean haptic = myPref.getBoolean("sidelauncher_menu_haptics_feedback", false);
        seekPref = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
		// The menu vibration time can be changed only while menu haptic feedback is on.
		seekPref.setEnabled(haptic);
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_menu_haptics_vibration_time", 50)) + "msec");

        //////////////////////////////////////////////////////////////
		//アイコンの背景版のサイズ
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_background_icon_size", 60);
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
	    seekPref.setDefaultValue(num);
	    // The value is shown offset by 10. The default 60 shows "70%".
	    seekPref.setSummary(String.valueOf(num+10)+"%");
	    // The icon background size is usable only while the icon background option is on.
	    seekPref.setEnabled(myPref.getBoolean("sidelauncher_background_icon", false));

        //////////////////////////////////////////////////////////////
		//アイコンの名称の設定
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_title_size", 25);
	    SeekBarPreference styleSeekPref = (SeekBarPreference)findPreference("sidelauncher_title_size");
	    // Each step is 0.4 as a float. The default 25 shows "10.0".
	    styleSeekPref.setSummary(String.valueOf(4f*(float)num/10f));

	    boolean fiTitle = myPref.getBoolean("sidelauncher_no_title", false);
	    // When titles are turned off, all the title style options below are disabled together.
	    boolean empty = fiTitle;
	    ColorPickerPreference cpp = (ColorPickerPreference)findPreference("sidelauncher_title_color");
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");
      	CheckBoxPreference check = (CheckBoxPreference)findPreference("sidelauncher_lower_title");	
	    // These four must follow the same flag, or title styling could be edited while titles are
	    // hidden.
	    styleSeekPref.setEnabled(!empty);
	    cpp.setEnabled(!empty);
	    check.setEnabled(!empty);
	    seekPref.setEnabled(!empty);
	    
        //////////////////////////////////////////////////////////////
		//ページ名の設定
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_page_size", 25);
	    styleSeekPref = (SeekBarPreference)findPreference("sidelauncher_page_size");
	    // Same 0.4 step as the title size. The default 25 shows "10.0".
	    styleSeekPref.setSummary(String.valueOf(4f*(float)num/10f));
	    fiTitle = myPref.getBoolean("sidelauncher_no_page", false);
	    empty = fiTitle;
	    cpp = (ColorPickerPreference)findPreference("sidelauncher_page_color");
	    styleSeekPref.setEnabled(!empty);
	    cpp.setEnabled(!empty);
	    
	    findPreference("sidelauncher_page_name_change").setOnPreferenceClickListener(new OpenPageNameClickListener(SettingsTabSideLauncherActivity.this));

        //////////////////////////////////////////////////////////////
		//ランチャーメニューのアニメーション
        //////////////////////////////////////////////////////////////
        boolean launch_animation = myPref.getBoolean("sidelauncher_menu_animation", false);
        ((SeekBarPreference)findPreference("sidelauncher_animation_speed")).setEnabled(launch_animation);
        ((CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(launch_animation);
        
        // Page animation falls back to on, while menu animation above falls back to off.
        boolean launch_page_animation = myPref.getBoolean("sidelauncher_menu_animation_page", true);
        ((SeekBarPreference)findPreference("sidelauncher_animation_page_speed")).setEnabled(launch_page_animation);

        //////////////////////////////////////////////////////////////
		//アイコン切り替え
        //////////////////////////////////////////////////////////////
		findPreference("switch_icon_settings").setOnPreferenceClickListener(
				new SwitchIconClickListener(SettingsTabSideLauncherActivity.this));

	    findPreference("sidelauncher_delete_all_items_on_tile").setOnPreferenceClickListener(new ConfirmRebuildClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
		//ソフトキーボードの処理
        //////////////////////////////////////////////////////////////
	    check = (CheckBoxPreference)findPreference("sidelauncher_softkeyboard_monitor_enabled");
 	    // Keyboard monitoring is not offered below API 14 (Ice Cream Sandwich).
 	    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT){
 	    	check.setEnabled(false);
 	    	// setChecked also stores false, so a value stored on an older device is turned off as
 	    	// well.
 	    	check.setChecked(false);
 	    }

	    //////////////////////////////////////////////////////////////
		//バッテリー残時間しきい値
        //////////////////////////////////////////////////////////////
	    SeekBarPreference batPref = (SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold");
	    num = myPref.getInt("sidelauncher_ecomode_battery_threshold", 30);
	    // The threshold is shown as a plain percentage, with the explanation text on a second
	    // line.
	    batPref.setSummary(String.valueOf(num) + "%\n" + getString(R.string.settings_ecomode_battery_threshold_explanation));
	    
	    //////////////////////////////////////////////////////////////
	    //ブラックフィルタオフタイマー
	    //////////////////////////////////////////////////////////////
	    Preference offtimerPref = (Preference)findPreference("sidelauncher_blackfilter_offtimer");
	    offtimerPref.setOnPreferenceClickListener(new OffTimerClickListener(SettingsTabSideLauncherActivity.this));
	    //offtimerパラメータ取得とサマリ更新
	    String offTimerSummary;
	    // Start and end are read only when the timer is on. Both fall back to 0 and are passed to
	    // formatMinutes as minute counts.
	    if(myPref.getBoolean("black_filter_offtimer_enabled", false)){
	    	int startTime = myPref.getInt("black_filter_offtimer_starttime", 0);
	    	int endTime = myPref.getInt("black_filter_offtimer_endtime", 0);
	    	
	    	String startTimeText = PrefsBackup.formatMinutes(startTime);
	    	String endTimeText = PrefsBackup.formatMinutes(endTime);
	    	// The summary has the form "<enabled text>  <start>-><end>".
	    	offTimerSummary = getString(R.string.black_filter_offtimer_enabled) + "  " + startTimeText + "->" + endTimeText;
	    }else{
	    	offTimerSummary = getString(R.string.black_filter_offtimer_disabled);
	    }
	    offtimerPref.setSummary(offTimerSummary);

	    //////////////////////////////////////////////////////////////
	    //登録アプリデータベースのバックアップ処理
	    //////////////////////////////////////////////////////////////
	    Preference pf_save_db = (Preference)findPreference("sidelauncher_save_db_to_sd");
	    pf_save_db.setOnPreferenceClickListener(new CheckDatabaseClickListener(SettingsTabSideLauncherActivity.this));
	    SpannableString pf_text = new SpannableString(pf_save_db.getTitle());
	    // The backup title is coloured so that the two database actions stand apart from the
	    // ordinary settings.
	    pf_text.setSpan(new ForegroundColorSpan(0xffcc6600), 0, pf_text.length(), 0);
	    pf_save_db.setTitle(pf_text);

	    //////////////////////////////////////////////////////////////
	    //登録アプリデータベースの巻き戻し処理
	    //////////////////////////////////////////////////////////////
	    Preference pf_reset_db = (Preference)findPreference("sidelauncher_revert_db_from_sd");
	    pf_reset_db.setOnPreferenceClickListener(new ResetDatabaseClickListener(SettingsTabSideLauncherActivity.this));
	    // Restore is offered only when a backup is found at the time the screen is created.
	    pf_reset_db.setEnabled(RegisteredAppDbHelper.hasBackupOnSd(context));
	    pf_text = new SpannableString(pf_reset_db.getTitle());
	    pf_text.setSpan(new ForegroundColorSpan(0xff660066), 0, pf_text.length(), 0);
	    pf_reset_db.setTitle(pf_text);
	    

	     //////////////////////////////////////////////////////////////
	     //SDカードの保存先フォルダのクリック処理
	     //////////////////////////////////////////////////////////////
	     Preference pf_show_sd_folder = (Preference)findPreference("sidelauncher_sd_save_folder_show");
	     pf_show_sd_folder.setOnPreferenceClickListener(new StoragePathClickListener(SettingsTabSideLauncherActivity.this));
	     
	     //新規ショートカット追加時に削除するアイテム
	     Preference pf_delete_icon_new_shortcut = (Preference)findPreference("sidelauncher_new_shortcut_delete");
	     pf_delete_icon_new_shortcut.setOnPreferenceClickListener(new NewShortcutDeleteClickListener(SettingsTabSideLauncherActivity.this));
	     
	}

	/////////////////////////////////////////////////////////////////////////
	//オンクリックイベント
	/////////////////////////////////////////////////////////////////////////
    private class ActivityPromptClickListener implements Preference.OnPreferenceClickListener {
    	/**
    	 * The activity is held weakly so that this listener does not keep it alive.
    	 */
    	private WeakReference<SettingsTabSideLauncherActivity> activity;
    	
     	ActivityPromptClickListener(SettingsTabSideLauncherActivity act){
    		this.activity = new WeakReference<SettingsTabSideLauncherActivity>(act); 
    	}
  		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The second argument picks the list. 1 is used for the floating icon blacklist and 0
			// for the ignition bar blacklist.
			updateBlacklist(activity.get(),1);
			return true;
		}
    }

    private class BlacklistIgnitionBarClickListener implements Preference.OnPreferenceClickListener {
    	private WeakReference<SettingsTabSideLauncherActivity> activity;
    	
     	BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity act){
    		this.activity = new WeakReference<SettingsTabSideLauncherActivity>(act); 
    	}
  		@Override
		public boolean onPreferenceClick(Preference preference) {
			updateBlacklist(activity.get(),0);
			return true;
		}
    }
    
    
    
    /**
     * Static, so it holds only the weak reference and no hidden link to the outer activity.
     */
    private static class SwitchIconClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	SwitchIconClickListener(Activity activity){
    		this.activity = new WeakReference<Activity>(activity);
    	}
    
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent settings_activity = new Intent(Intent.ACTION_MAIN);
			settings_activity.setClass(activity.get(), SwitchIconSettingsActivity.class);
			// REORDER_TO_FRONT brings an existing icon settings screen forward instead of stacking
			// another copy.
			settings_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.get().startActivity(settings_activity);
			return true;
		}
    	
    }
    
    private static class OpenPageNameClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<SettingsTabSideLauncherActivity> activity;
        OpenPageNameClickListener(SettingsTabSideLauncherActivity activity){
            this.activity =  new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // The application context is used only to build the component name for the Intent. The
            // start itself goes through the activity.
            Intent intent = new Intent(activity.get().getApplicationContext(),PageNameChangeActivity.class);
            activity.get().startActivity(intent);
            return true;
        }
    };    

    private static class HomeKeySwipeClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	HomeKeySwipeClickListener(Activity act){
    		activity = new WeakReference<Activity>(act);
    	}

    	@Override
		public boolean onPreferenceClick(Preference pref) {
	    	// -1 means "no match". For any other key, nothing is started.
	    	int select = -1;

	    	Intent intent = new Intent(activity.get(),GestureSettingsMenuDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    	if(pref.getKey().equals("sidelauncher_homekey_swipe_start")){
	    		select = 4000;
	    		intent.putExtra("homekey_swipe",true);
	    	}else{
	    		select = -1;
	    	}
    		if(select != -1){
    	    	
    	    	intent.putExtra("index", select);
        		// The index is also the request code, so the result can be matched back to this
        		// entry.
        		activity.get().startActivityForResult(intent,select);
    		}
			return true;
		}
    	
    }

    private static class FloatingIconSizeChangeClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	FloatingIconSizeChangeClickListener(Activity act){
    		activity = new WeakReference<Activity>(act);
    	}
    	
		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Floating icons 1-4 map to indexes 0-3. Any other key is sent as -1.
			int index = -1;
			//どのフローティングアイコンかを決める
			if(pref.getKey().equals("sidelauncher_view_floating_icon_size_change"))
				index = 0;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon2_size_change"))
				index = 1;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon3_size_change"))
				index = 2;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon4_size_change"))
				index = 3;

			final Intent intent = new Intent(activity.get().getApplicationContext(), MainService.class);
            intent.setAction("floating_icon_start_size_change_mode");
	        // MainService receives the icon index together with the size change action.
	        intent.putExtra("floating_icon_index", index);
   			activity.get().startService(intent);

			return true;
		}
    }
    
    private class NewShortcutDeleteClickListener implements Preference.OnPreferenceClickListener{
    	/**
    	 * Shows the app list of the outer activity. The weak reference created here is not kept.
    	 */
    	NewShortcutDeleteClickListener(PreferenceActivity activity) {
			new WeakReference<PreferenceActivity>(activity);
		}
    	@Override
    	public boolean onPreferenceClick(Preference preference) {
    		SettingsTabSideLauncherActivity.this.showAppListDialog();
    		return true;
    	}
    	
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The app list is marked not ready whenever the screen is not in the foreground.
    	appListReady = false;
    }
    
	@Override
	protected void onPause() {
		// The flag is cleared before the pause goes through, so nothing treats the list as ready
		// during the pause.
		appListReady = false;
		super.onPause();
		// This must stay paired with the register call in onResume, so the listener is active only
		// while the screen is visible.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// Bar settings screens and bar colour entries notify sendTempMarkBar. The first argument
		// is the bar (0-3 for bars 1-4) and the second is true for the settings screen and false
		// for the colour entry.
		if(preference != null){
			int num = -1;
			if(preference.getKey().equals("sidelauncher_ignition_bar1_settings")) {
				num = 0;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar2_settings")) {
				num = 1;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar3_settings")) {
				num = 2;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar4_settings")) {
				num = 3;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar_color")) {
				num = 0;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar2_color")) {
				num = 1;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar3_color")) {
				num = 2;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar4_color")) {
				num = 3;
				sendTempMarkBar(num,false);
			}
			
		}
				
		// Every click is reported as handled, so an intent attached to a preference is not
		// launched from here. Preferences whose own click listener returns true never reach this
		// method.
		return true;
	}
	
	@Override
	protected void onResume() {
		// Set before the resume goes through, the mirror of onPause.
		appListReady = true;
		super.onResume();
		// Registered on every resume and removed on every pause, which keeps the listener from
		// being registered twice.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean show_filter = sharedPref.getBoolean("change_to_english",false);
        // When "change to English" is on, the locale is switched on each resume. Summaries already
        // built in onCreate keep the strings of the previous locale, because onCreate runs before
        // the first onResume.
        if(show_filter){
            Locale locale_en = Locale.ENGLISH;
            // Locale.setDefault changes the default for the whole process, not just this screen.
            // Nothing here switches it back when the option is turned off.
            Locale.setDefault(locale_en);
            Configuration config;
            config = new Configuration();
            config.locale = locale_en;
            // This updates the resources of the base context, so strings loaded after this point
            // come out in English.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
	}

	/**
	 * True only between onResume and onPause. Cleared on pause and destroy.
	 */
	private boolean appListReady=false;
}
