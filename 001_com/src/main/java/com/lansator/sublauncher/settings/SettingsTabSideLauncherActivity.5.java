package com.lansator.sublauncher.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseAdapter;

import com.lansator.sublauncher.controller.MainService;

/**
 * Settings screen that reacts to every side launcher preference write. Each key is handled by
 * exactly one branch, which ends with return, so no later branch runs; a key that matches nothing
 * falls off the end with nothing done. Every key passed to findPreference must exist in the loaded
 * hierarchy with the cast type, or the branch throws NullPointerException or ClassCastException.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Used as the package context for every MainService intent. It must be non-null before the
     * first change arrives, since each intent is built from it.
     */
    Context context;


    /**
     * The key must be non-null, because every branch calls key.equals on it. The branches for bars
     * 1 to 4 share one layout and differ only in key names, defaults and the bar index passed to
     * sendTempMarkBar. The branches for icons 1 to 4 share another layout.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Intent intent;
        boolean bEnable = true;

        //IgnitionBar1:有効無効
        if(key.equals("sidelauncher_view_ignition_bar_enabled"))
        {
            // The first ignition bar defaults to enabled when the key is missing; bars two to four
            // default to disabled.
            bEnable = sharedPreferences.getBoolean(key, true);
            // Sets the checkbox from the stored value so the box matches even when the write came
            // from code other than this checkbox. If the value already matches, the box is left as
            // it is.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                // The pause runs on the thread that delivers this callback, which for
                // SharedPreferences listeners is the main thread. Toggles and list choices wait
                // 500 ms, sliders 100 ms, and the screen does not respond during that time. An
                // interrupt only prints a stack trace; sleep has already cleared the interrupt
                // flag, and the service is still started afterwards.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Starting MainService with action "show" is how each change here reaches the service.
            // The same intent is sent for every ignition bar and floating icon key; the key itself
            // is not put in the intent.
            startService(intent);

            // The first argument is the zero-based bar index: the first bar passes 0 and the
            // fourth passes 3. Every call in this listener passes false as the second argument.
            // Haptics and gesture keys never call it; length, position, thickness, side,
            // orientation, enable and colour keys do.
            sendTempMarkBar(0, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
            // setSummary(int) resolves a string resource. The first id is used when the bar is
            // enabled and the second when it is disabled. This must come before getSummary below,
            // which reads the resolved text back so it can be recoloured.
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            // The span covers the whole summary from 0 to its length. Setting the spanned copy
            // back replaces the plain text just set, so the colour follows whichever of the two
            // strings was picked.
            SpannableString ss = new SpannableString(barscreen.getSummary());
            // Opaque teal marks an enabled entry and opaque dark grey a disabled one. The same
            // pair is used for every enabled/disabled summary in this listener.
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // A nested PreferenceScreen's row is drawn by its parent's adapter, so changing the
            // child screen's summary does not repaint the parent list by itself.
            // notifyDataSetChanged forces that redraw. The parent must be a PreferenceScreen whose
            // root adapter is a BaseAdapter, or the cast throws.
            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_orientation_control"))
        {
            // A missing key reads as "0", which must appear in the values array to get a non-empty
            // label.
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            // The stored value is matched against the entries of `text`, and the label shown comes
            // from the same index in `keys`. So the two arrays must line up index for index, and
            // `text` must have at least as many entries as `keys` or the loop throws. If nothing
            // matches, the summary stays empty. If a value appears twice, the last matching index
            // wins because the loop does not stop early.
            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837509);
            String[] text = getResources().getStringArray(2130837514);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_position"))
        {
            // The first bar's position defaults to "1"; bars two and four default to "0" and bar
            // three to "2". This only matters when the key is missing.
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_position", "1");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837508);
            String[] text = getResources().getStringArray(2130837513);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_length_factor"))
        {
            // 47 + 0 is simply 47, the same default used by the fourth bar.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_length_factor", 47 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor");
            // Integer maths maps the stored slider value onto a 5..100 percent scale. A stored 0
            // shows "5%" and 100 shows "100%". The default 47 gives 95 * 47 = 4465, then / 100 =
            // 44, then + 5 = "49%". Multiplying before dividing keeps the precision that dividing
            // first would drop.
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                // Slider changes wait 100 ms before notifying the service, while toggles and list
                // choices above wait 500 ms.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_positon_adjust_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
            value = value - 25;
            // The value is shifted so the default 25 shows "0%". A stored 30 shows "+5%" and 10
            // shows "-15%". Only positive offsets get an explicit plus; negatives already carry
            // their minus sign. String.valueOf on a String returns the same text.
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_thickness_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor");
            // Thickness shows as a bare number with no unit. The default 44 gives 36 * 44 = 1584,
            // / 100 = 15, + 2 = 17. A stored 0 shows 2 and 100 shows 38.
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_color"))
        {
            // Colour changes update no summary; the branch only notifies the service and then
            // calls sendTempMarkBar.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            // The vibration time slider can be used only while haptic feedback is on. This is read
            // after the service has already been started, so the service is told before the
            // slider's enabled state changes.
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            // The stored value is shown unchanged as milliseconds; the default 50 shows "50 msec".
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_swipe_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
            // The display is centred on the stored 50: the default shows 0, a stored 0 shows -50
            // and 100 shows 50. Scroll sensitivity uses the same centring.
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
            // Both operands before the string are ints, so 100 + value * 100 is added up first and
            // only then joined to " ms". The default 20 shows "2100 ms" and a stored 0 shows "100
            // ms". Putting a string earlier in the chain would turn the sum into text
            // concatenation.
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar2
        if(key.equals("sidelauncher_view_ignition_bar2_enabled"))
        {
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar2_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar2_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar2_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837509);
            String[] text = getResources().getStringArray(2130837514);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_position"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_position", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837508);
            String[] text = getResources().getStringArray(2130837513);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_length_factor"))
        {
            // This bar's default is 27, which shows 95 * 27 = 2565, / 100 = 25, + 5 = "30%". The
            // first and fourth bars default to 47 instead.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_length_factor", 27);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_positon_adjust_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_positon_adjust_factor", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_thickness_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_thickness_factor", 44);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_color"))
        {
            // For bars two to four the colour branch calls sendTempMarkBar before the pause and
            // startService; the first bar calls it afterwards.
            sendTempMarkBar(1, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar2_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_swipe_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar3
        if(key.equals("sidelauncher_view_ignition_bar3_enabled"))
        {
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar3_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar3_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar3_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837509);
            String[] text = getResources().getStringArray(2130837514);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_position"))
        {
            // The third bar's position defaults to "2".
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_position", "2");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837508);
            String[] text = getResources().getStringArray(2130837513);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_length_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_length_factor", 27);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_positon_adjust_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_positon_adjust_factor", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_thickness_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_thickness_factor", 44);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_color"))
        {
            sendTempMarkBar(2, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar3_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_swipe_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar4
        if(key.equals("sidelauncher_view_ignition_bar4_enabled"))
        {
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar4_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar4_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar4_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837509);
            String[] text = getResources().getStringArray(2130837514);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_position"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_position", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837508);
            String[] text = getResources().getStringArray(2130837513);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_length_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_length_factor", 47 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_positon_adjust_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_positon_adjust_factor", 25 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_thickness_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_thickness_factor", 44 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_color"))
        {
            sendTempMarkBar(3, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar4_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_swipe_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //FloatingIcon1
        if(key.equals("sidelauncher_view_floating_icon_enabled"))
        {
            // Floating icons have no sendTempMarkBar call; after the checkbox is synced, only the
            // service and the summaries are updated.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Same summary-and-colour pattern as the ignition bars, applied to this icon's own
            // settings screen, which sits under the shared bar and icon parent refreshed below.
            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon_enabled", true);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_orientation_control"))
        {
            // Uses the same orientation arrays as the ignition bars, so stored values must come
            // from the same value set.
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 5);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
            // Same formula as the ignition bars, but this icon's default is 5, which shows "600
            // ms" rather than "2100 ms".
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon_gesture_flick_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
            // Flick sensitivity shows as (value + 10) * 10. The default 40 shows 500 and a stored
            // 0 shows 100.
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_fixed_position_x"))
        {
            // Fixed position, effect and background colour keys update no summary; they only pause
            // and notify the service.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_transparency"))
        {
            // Transparency shows the raw stored percentage; the default 100 shows "100%".
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_width"))
        {
            // Both the summary and the preference's own value are refreshed from storage, so the
            // widget and its label agree when the write did not come from this widget. Width and
            // height both default to 130.
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon2
        if(key.equals("sidelauncher_view_floating_icon2_enabled"))
        {
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon2_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon2_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon2_enabled", true);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon2_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon2_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon2_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon2_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon2_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon2_gesture_flick_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon2_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_fixed_position_x"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_width"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon3
        if(key.equals("sidelauncher_view_floating_icon3_enabled"))
        {
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon3_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon3_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon3_enabled", true);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon3_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon3_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon3_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon3_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon3_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon3_gesture_flick_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon3_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_fixed_position_x"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_width"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon4
        if(key.equals("sidelauncher_view_floating_icon4_enabled"))
        {
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon4_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon4_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon4_enabled", true);
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon4_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(2130837507);
            String[] text = getResources().getStringArray(2130837512);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon4_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon4_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon4_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon4_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon4_gesture_flick_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_floating_icon4_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_fixed_position_x"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_width"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //ブラックリスト
        if(key.equals("sidelauncher_blacklist_ignition_bar_settings"))
        {
            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
            String lists = sharedPreferences.getString("sidelauncher_blacklist_ignition_bar_settings", "");
            // An empty string counts as off and any non-empty list counts as on, whatever it
            // contains. A missing key reads as "" and so shows as off.
            bEnable = !lists.isEmpty();
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);
            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // The blacklist screens sit under a different parent screen from the bars and icons,
            // so that parent's adapter is the one refreshed. The plain Preference is cast to
            // PreferenceScreen before its adapter is read.
            Preference p = findPreference("sidelauncher_blacklist_settings");
            ((BaseAdapter)((PreferenceScreen)p).getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_blacklist_floating_icon_settings"))
        {
            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
            String lists = sharedPreferences.getString("sidelauncher_blacklist_floating_icon_settings", "");
            bEnable = !lists.isEmpty();
            barscreen.setSummary(bEnable ? 2131558760 : 2131558759);
            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            Preference p = findPreference("sidelauncher_blacklist_settings");
            ((BaseAdapter)((PreferenceScreen)p).getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_blacklist_monitoring_interval"))
        {
            // The default 9 is the value shown as "1000ms".
            int value = sharedPreferences.getInt("sidelauncher_blacklist_monitoring_interval", 9);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval");
            seekbar.setSummary(String.valueOf((value + 1) * 100 ) + "ms");

            // The poll interval goes straight into MainService's static field; no intent is sent.
            // It therefore reaches only the MainService class loaded in this process, and it takes
            // effect without the pause and startService step the other branches use. The default 9
            // gives (9 + 1) * 100 = 1000 ms, and a stored 0 gives 100 ms.
            MainService.pollIntervalMs = (value + 1) * 100;
            return;
        }


        //タイルエッジ太さ
        if(key.equals("sidelauncher_tileedge_thickness"))
        {
            // Only the summary is refreshed here; nothing is sent to the service.
            int value = sharedPreferences.getInt("sidelauncher_tileedge_thickness", 12);

            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_tileedge_thickness");
            // Each slider step is a quarter. The default 12 shows "3.0" and a stored 1 shows
            // "0.25".
            float disp = (float)value * 0.25f;
            p2.setSummary(String.valueOf(disp));

            return;
        }

        //Side Launcherタイムアウト無効
        if(key.equals("sidelauncher_no_timeout"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_timeout", true);
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_timeout");
            // The check is inverted: the timeout slider can be used only while "no timeout" is
            // off. With the default true, the slider starts disabled.
            p2.setEnabled(!bEnable);

            return;
        }
        //Side Launcherタイムアウト時間
        else if(key.equals("sidelauncher_timeout"))
        {
            // Only the summary is refreshed; this branch sends no intent and writes no flag.
            int value = sharedPreferences.getInt("sidelauncher_timeout", 120);

            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_timeout");
            // Seconds are 1 plus 0.04 per step, worked out in float. The default 120 gives (100 +
            // 480) / 100 = "5.8seconds", and a stored 0 gives "1.0seconds". No space separates the
            // number and the unit.
            float disp = 100.0f + ((float)value*4);
            disp /= 100.0f;
            p2.setSummary(String.valueOf(disp) + "seconds");

            return;
        }
        //Side Launcherメニュー事のハプティクス
        else if(key.equals("sidelauncher_menu_haptics_feedback"))
        {
            //DBアップデートを通知
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // commit writes synchronously before the slider is toggled. A callback for
            // "sidelauncher_db_updated_flag" matches no branch here, so it ends without action.
            // SharedPreferences only reports keys whose value actually changed, so writing true
            // over an existing true produces no callback.
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();

            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_menu_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_menu_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
            // Unlike the bar and icon vibration summaries, this one has no space before "msec". It
            // sends no intent to MainService; the flag written below is what records the change.
            seekbar.setSummary(String.valueOf(value) + "msec");

            //DBアップデートを通知
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same flag as the menu haptics toggle, written after the summary. A slider move and a
            // toggle both raise it.
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();

            return;
        }

        //Side Launcherアイコンサイズ
        else if(key.equals("sidelauncher_background_icon_size"))
        {
            int value = sharedPreferences.getInt("sidelauncher_background_icon_size", 60);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
            // Shows the size offset by 10. The default 60 shows "70%" and a stored 0 shows "10%".
            seekbar.setSummary(String.valueOf(10 + value) + "%");

            return;
        }
        else if(key.equals("sidelauncher_background_icon"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_background_icon", false);
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
            p2.setEnabled(bEnable);

            return;
        }

        //背景画像有効化
        else if(key.equals("sidelauncher_background_image_enable"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_background_image_enable", false);
            IconPreferenceScreen p2 = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
            IconPreferenceScreen p3 = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
            SeekBarPreference p4 = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            // Both image pickers and the transparency slider follow the enable switch. The icon
            // alpha is set separately because a disabled preference does not fade its icon.
            p2.setEnabled(bEnable);
            // getIcon can return null, so alpha is changed only when an icon is present. Alpha 30
            // dims it while disabled and 255 restores it fully.
            if(p2.getIcon() != null) {
                p2.getIcon().setAlpha(bEnable ? 255 : 30);
            }
            p3.setEnabled(bEnable);
            if(p3.getIcon() != null) {
                p3.getIcon().setAlpha(bEnable ? 255 : 30);
            }
            p4.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_background_image_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_background_image_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            return;
        }

        //Side Launcher文字サイズ
        else if(key.equals("sidelauncher_title_size"))
        {
            // The int is widened to float so that dividing by 10.0f keeps the fraction. The
            // default 25 shows 100 / 10 = "10.0" and a stored 3 shows "1.2".
            float value = sharedPreferences.getInt("sidelauncher_title_size", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_title_size");
            seekbar.setSummary(String.valueOf((value*4) / 10.0f));
            return;
        }
        else if(key.equals("sidelauncher_no_title"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_title", false);

            ColorPickerPreference p1 = (ColorPickerPreference)findPreference("sidelauncher_title_color");
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_title_size");
            CheckBoxPreference p3 = (CheckBoxPreference)findPreference("sidelauncher_lower_title");
            SeekBarPreference p4 =(SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");

            // Inverted like the timeout: hiding titles disables the title size, selected-adjust,
            // lower-title and colour settings, and showing titles enables them again.
            p2.setEnabled(!bEnable);
            p4.setEnabled(!bEnable);
            p3.setEnabled(!bEnable);

            p1.setEnabled(!bEnable);

            return;
        }

        //ページ番号
        else if(key.equals("sidelauncher_page_size"))
        {
            // Same scale as the title size: the default 25 shows "10.0".
            float value = sharedPreferences.getInt("sidelauncher_page_size", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_page_size");
            seekbar.setSummary(String.valueOf((value*4) / 10.0f));
            return;
        }
        else if(key.equals("sidelauncher_no_page"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_page", false);

            ColorPickerPreference p1 = (ColorPickerPreference)findPreference("sidelauncher_page_color");
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_page_size");

            // Inverted: hiding the page number disables its size and colour settings.
            p2.setEnabled(!bEnable);

            p1.setEnabled(!bEnable);

            return;
        }

        else if(key.equals("sidelauncher_menu_animation"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_animation", false);

            SeekBarPreference p3 = (SeekBarPreference)findPreference("sidelauncher_animation_speed");
            CheckBoxPreference p4 = (CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition");

            // The animation speed and light-ignition option are usable only while menu animation
            // is on. The default here is off.
            p3.setEnabled(bEnable);
            p4.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_menu_animation_page"))
        {
            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_animation_page", true);

            // Only the page speed slider follows this switch.
            SeekBarPreference p1 =(SeekBarPreference)findPreference("sidelauncher_animation_page_speed");
            // Page animation defaults to on, so its speed slider starts enabled when the key is
            // missing.
            p1.setEnabled(bEnable);

            return;
        }

        //スクリーンキーボードの状態を取得するサービスの有効化
        else if(key.equals("sidelauncher_softkeyboard_monitor_enabled")) {
            boolean enable = sharedPreferences.getBoolean(key, false);
            // Unlike the other service branches, this one does not pause. The action name alone
            // tells MainService whether to start or stop the keyboard monitor, and both paths send
            // exactly one intent.
            if(enable) {
                intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor");
            } else {
                intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.stop_softkeyboard_monitor");
            }

            //サービスにも変更を伝える
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ecomode_battery_threshold")) {
            // Only the battery threshold summary is refreshed; nothing is sent to the service.
            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold");

            int ratio = sharedPreferences.getInt("sidelauncher_ecomode_battery_threshold", 40);
            String disp = String.valueOf(ratio) + "%";
            // The summary spans two lines: the percentage, then a string resource below it. The
            // default 40 shows "40%" on the first line.
            disp += "\n" + getString(2131558718);
            seekbar.setSummary(disp);

            return;
        }

    }


}
