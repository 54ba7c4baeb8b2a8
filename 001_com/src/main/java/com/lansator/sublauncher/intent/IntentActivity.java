/*
 * Turns the action string of the intent that opened this activity into one command, then finishes
 * at once without setting a content view. Most commands either start MainService or
 * KeyAccessibilityService with a service action string, or open one of the side-launcher dialog
 * activities. StartService and StopService write the "service_start" and "service_start_pre" flags
 * in the default SharedPreferences. Several other commands read "service_start" and refuse with a
 * toast when it is false. Numeric extras may arrive as an int or as a string, so each is read as
 * an int first and then parsed from its string form with parseNumber.
 */
package com.lansator.sublauncher.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.KeyAccessibilityService;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.locknow.LockNowPrepareActivity;
import com.lansator.sublauncher.sidelauncher.AppLauncherDialogActivity;
import com.lansator.sublauncher.sidelauncher.BluetoothModeChangeActivity;
import com.lansator.sublauncher.sidelauncher.BrightnessChangeActivity;
import com.lansator.sublauncher.sidelauncher.CurrentTasksListDialogActivity;
import com.lansator.sublauncher.sidelauncher.DataTransportModeChangeActivity;
import com.lansator.sublauncher.sidelauncher.DispOrientationModeChangeActivity;
import com.lansator.sublauncher.sidelauncher.LightChangeActivity;
import com.lansator.sublauncher.sidelauncher.MemoryOptimizeActivity;
import com.lansator.sublauncher.sidelauncher.MirrorQuickActivity;
import com.lansator.sublauncher.sidelauncher.MirrorQuickDummyActivity;
import com.lansator.sublauncher.sidelauncher.NetworkRecoveryActivity;
import com.lansator.sublauncher.sidelauncher.RingerModeChangeActivity;
import com.lansator.sublauncher.sidelauncher.SideLauncherSwitchActivity;
import com.lansator.sublauncher.sidelauncher.WiFiModeChangeActivity;

public class IntentActivity extends Activity {

	/**
	 * Set to this activity in onCreate and used as the Context for most explicit intents built
	 * below.
	 */
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Intent data = getIntent();
		String action = null;
		boolean res = false;
		// A one-pass loop: every path leaves through a break, so an early break skips straight to
		// the shared result check after the loop.
		do
		{
			// A missing intent or missing action leaves res false, so the invalid-action toast is
			// shown with an empty action name.
			if(data == null){
				break;
			}
			
			action = data.getAction();
			if(action == null){
				break;
			}
			
			Intent sendIntent = null;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(action.equals("StartService"))
			{
				{
					// commit() writes synchronously, so both flags are stored before the service
					// start request is sent.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("service_start_pre", true);
					editor.putBoolean("service_start", true);
					editor.commit();
				}
				sendIntent = new Intent(context, MainService.class);
				sendIntent.setAction("com.lansator.sublauncher.controller.MainService.start_service"); //start background service
				startService(sendIntent);
				res = true;
			}
			else if(action.equals("StopService"))
			{
				{
					SharedPreferences.Editor editor =	prefs.edit();
					editor.putBoolean("service_start_pre", false);
					editor.putBoolean("service_start", false);
					editor.commit();
				}
				// Stopping is requested by a broadcast with this action rather than by
				// stopService, so it only has an effect where a receiver is registered for it.
				sendBroadcast(new Intent("com.lansator.sublauncher.controller.MainService.stop_service")); //stop background service
				res = true;
			}
			else if(action.equals("HideBarsIcons"))
			{
				// This and the later guarded commands check only the stored flag, not whether
				// MainService is actually running.
				if(!prefs.getBoolean("service_start", false))
				{
					// res is set so the generic invalid-action toast does not appear on top of
					// this message.
					Toast.makeText(this, R.string.general_guide_invalid_comd_service_status, Toast.LENGTH_LONG).show();
					res = true;
				}
				else
				{
					sendIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
					sendIntent.putExtra("show", false);
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(sendIntent);
					res = true;
				}
			}
			else if(action.equals("ShowBarsIcons"))
			{
				if(!prefs.getBoolean("service_start", false))
				{
					Toast.makeText(this, R.string.general_guide_invalid_comd_service_status, Toast.LENGTH_LONG).show();
					res = true;
				}
				else
				{
					sendIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
					sendIntent.putExtra("show", true);
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(sendIntent);
					res = true;
				}
			}
			else if(action.equals("HideBarsIconsSecond"))
			{
				if(!prefs.getBoolean("service_start", false))
				{
					Toast.makeText(this, R.string.general_guide_invalid_comd_service_status, Toast.LENGTH_LONG).show();
					res = true;
				}
				else
				{
					// getInt returns the -1 default both when the key is missing and when it holds
					// a String, so -1 triggers the string fallback; an int extra of exactly -1 is
					// read again as a string and ends up as 0.
					int hideSeconds = -1;
					String ret = null;
					Bundle bundle = data.getExtras();
					// With no extras nothing is sent, but res is true so no toast is shown either.
					if(bundle == null){
						res = true;
						break;
					}
					hideSeconds = bundle.getInt("hide_seconds", -1);
					if(hideSeconds == -1){
						ret = bundle.getString("hide_seconds", "0");
						if(ret != null){
							hideSeconds = parseNumber(ret, 0);
						}
					}
					
					// Clamped to 0..360 seconds; for example a string "500" parses to 500, clamps
					// to 360 and is sent as 360000.
					if(hideSeconds < 0){
						hideSeconds = 0;
					} else if(hideSeconds > 360){
						hideSeconds = 360;
					}
					
					sendIntent = new Intent(getApplicationContext(), MainService.class); 
					sendIntent.setAction("hide");
					// The service receives milliseconds, hence the factor of 1000.
					sendIntent.putExtra("hide_seconds", hideSeconds * 1000);
					startService(sendIntent);
					res = true;
				}
			}
			else if(action.equals("EnableSwitchBarIcon"))
			{
				if(!prefs.getBoolean("service_start", false))
				{
					Toast.makeText(this, R.string.general_guide_invalid_comd_service_status, Toast.LENGTH_LONG).show();
					res = true;
				}
				else
				{
					int barIconNumber = -1;
					String ret = null;
					Bundle bundle = data.getExtras();
					if(bundle == null){
						res = true;
						break;
					}
					
					// Same int-then-string reading as hide_seconds; a missing or unparsable value
					// becomes 0, and the index is passed on without range checks.
					barIconNumber = bundle.getInt("target_index", -1);
					if(barIconNumber == -1){
						ret = bundle.getString("target_index", "0");
						if(ret != null){
							barIconNumber = parseNumber(ret, 0);
						}
					}

					sendIntent = new Intent(getApplicationContext(), MainService.class);
					sendIntent.setAction("enable_switch_bar_icon");
					sendIntent.putExtra("bar_icon_number", barIconNumber);
					startService(sendIntent);
					res = true;
				}
			}
			else if(action.equals("ShowTile"))
			{
				if(!prefs.getBoolean("service_start", false)){
					Toast.makeText(this, R.string.general_guide_invalid_comd_service_status, Toast.LENGTH_LONG).show();
					res = true;
				}
				else
				{
					int tilePage = 100;
					String ret = null;
					Bundle bundle = data.getExtras();
					if(bundle == null){
						res = true;
						break;
					}
					
					// pages are given 1-based; 99 means no int extra was found
					tilePage = bundle.getInt("start_page", 100) - 1;
					// An int extra of 100 also gives 99 here and is then re-read as a string. For
					// a string "3" the page becomes 2; a missing or unparsable string gives -1 - 1
					// = -2.
					if(tilePage == 99){
						ret = bundle.getString("start_page", "-1");
						if(ret != null){
							tilePage = parseNumber(ret, -1) - 1;
						}
					}
					
					// A requested page of 0 becomes -1 after the shift and is mapped to -2, the
					// same value sent when no page is given.
					if(tilePage == -1){
						tilePage = -2;
					}
					
					sendIntent = new Intent(getApplicationContext(), MainService.class);
					sendIntent.setAction("start_tile");
					// Fixed values accompany every tile request; only launcher_page depends on the
					// input.
					sendIntent.putExtra("mode", 0);
					sendIntent.putExtra("launcher_page", tilePage);
					sendIntent.putExtra("touch_index", -2);
					startService(sendIntent);
					res = true;
				}
			}
			else if(action.equals("AppLauncher"))
			{
				// This command and the ones after it do not check the service_start flag.
				sendIntent = new Intent(context, AppLauncherDialogActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("TaskListStandard"))
			{
				sendIntent = new Intent(context, CurrentTasksListDialogActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.putExtra("isDefaultRecentApps", true);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("TaskListDialog"))
			{
				sendIntent = new Intent(context, CurrentTasksListDialogActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.putExtra("isDefaultRecentApps", false);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("SMS"))
			{
				// An implicit intent selected by MIME type, so whichever installed activity
				// handles that type opens.
				sendIntent = new Intent(Intent.ACTION_MAIN);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("ScreenOff"))
			{
				sendIntent = new Intent(context, LockNowPrepareActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("OpenStatusbar")){
				sendIntent = new Intent(context.getApplicationContext(), MainService.class); 
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setAction("show_notification_bar");
				startService(sendIntent);
				res = true;
			}
			else if(action.equals("ForceShowStatusbar")){
				sendIntent = new Intent(context.getApplicationContext(), MainService.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setAction("SWITCH_FORCE_NOTIFICATION_BAR");
				startService(sendIntent);
				res = true;
			}
			else if(action.equals("Home"))
			{
				// Opens the home screen by category; RESET_TASK_IF_NEEDED together with NEW_TASK
				// brings an existing home task to the front.
				sendIntent = new Intent(Intent.ACTION_MAIN);
				sendIntent.addCategory(Intent.CATEGORY_HOME);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("Back")){
				// The back action is sent to KeyAccessibilityService as an ordinary service start
				// with the go_back action.
				sendIntent = new Intent(context.getApplicationContext(), KeyAccessibilityService.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setAction("go_back");
				startService(sendIntent);
				res = true;
			}
			else if(action.equals("RingerSwitch"))
			{
				sendIntent = new Intent(context, RingerModeChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("WiFi"))
			{
				sendIntent = new Intent(context, WiFiModeChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("Bluetooth"))
			{
				sendIntent = new Intent(context, BluetoothModeChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("ScreenOrientation"))
			{
				sendIntent = new Intent(context, DispOrientationModeChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("MobileConnection"))
			{
				sendIntent = new Intent(context, DataTransportModeChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("ConnectionRecovery"))
			{
				sendIntent = new Intent(context, NetworkRecoveryActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("BrightnessDialog"))
			{
				sendIntent = new Intent(context, BrightnessChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The same target activity is used by three commands; the isDlg or isSwitchBF
				// extra selects what it does.
				sendIntent.putExtra("isDlg", true);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("BlackFilterSwitch"))
			{
				sendIntent = new Intent(context, BrightnessChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.putExtra("isSwitchBF", true);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("BrightnessChange"))
			{
				// Each of the five optional extras is read int-first, then as a string. A result
				// of -1 means absent and that key is not forwarded, so the target activity only
				// receives the values that were given.
				String ret = null;
				int tmp = -1;
				
				sendIntent = new Intent(context, BrightnessChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = data.getExtras();
				// Unlike the service-gated commands, no extras here leaves res false, so the
				// generic toast naming the action appears and no activity starts.
				if(bundle == null){
					break;
				}
				
				tmp = bundle.getInt("isAuto", -1);
				if(tmp == -1){
					ret = bundle.getString("isAuto", "-1");
					if(ret != null){
						tmp = parseNumber(ret, -1);
					}
				}
				if(tmp != -1){
					// Any value other than 1, including 0 or 2, is forwarded as false.
					sendIntent.putExtra("isAuto", tmp == 1);
				}

				tmp = bundle.getInt("brightness_value", -1);
				if(tmp == -1){
					ret = bundle.getString("brightness_value", "-1");
					if(ret != null){
						tmp = parseNumber(ret, -1);
					}
				}
				if(tmp != -1){
					// Clamped to 0..255; for example 300 becomes 255 and -5 becomes 0. An input of
					// -1 itself counts as absent.
					if(tmp < 0) tmp = 0;
					sendIntent.putExtra("brightness_value", tmp > 255?255:tmp);
				}

				tmp = bundle.getInt("black_filter_enabled", -1);
				if(tmp == -1){
					ret = bundle.getString("black_filter_enabled", "-1");
					if(ret != null){
						tmp = parseNumber(ret, -1);
					}
				}
				if(tmp != -1){
					sendIntent.putExtra("black_filter_enabled", tmp == 1);
				}

				tmp = bundle.getInt("black_filter_ratio", -1);
				if(tmp == -1){
					ret = bundle.getString("black_filter_ratio", "-1");
					if(ret != null){
						tmp = parseNumber(ret, -1);
					}
				}
				if(tmp != -1){
					// Clamped to 0..255 in the same way as the brightness value.
					if(tmp < 0) tmp = 0;
					sendIntent.putExtra("black_filter_ratio", tmp > 255?255:tmp);
				}

				tmp = bundle.getInt("black_filter_color", -1);
				if(tmp == -1){
					ret = bundle.getString("black_filter_color", "-1");
					if(ret != null){
						tmp = parseNumber(ret, -1);
					}
				}
				// Forwarded without clamping. A value of -1 counts as absent here, like the other
				// keys, so it is not forwarded.
				if(tmp != -1){
					sendIntent.putExtra("black_filter_color", tmp);
				}
				
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("Light"))
			{
				sendIntent = new Intent(context, LightChangeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("MemoryCleaner"))
			{
				sendIntent = new Intent(context, MemoryOptimizeActivity.class);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			else if(action.equals("SettingsPanel")){
				sendIntent = new Intent(context.getApplicationContext(), MainService.class); 
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setAction("open_settings_panel");	
				startService(sendIntent);
				res = true;
			}
			else if(action.equals("Mirror")){
				// API level 13 or lower opens MirrorQuickDummyActivity; newer levels open
				// MirrorQuickActivity.
				if(Build.VERSION.SDK_INT <= 13){
					sendIntent = new Intent(context, MirrorQuickDummyActivity.class);
				} else {
					sendIntent = new Intent(context, MirrorQuickActivity.class);
				}
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
				res = true;
			}
			// Ends the single pass; an action that matched none of the branches arrives here with
			// res still false.
			break;
		}while(true);
		
		// res is only false when the action is missing, unmatched, or BrightnessChange arrived
		// without extras.
		if(res == false){
			Toast.makeText(this, "Description is invalid. Please confirm the action name " + (action==null?"":action) + ".", Toast.LENGTH_LONG).show();
		}
		
		// Always called, whether the command succeeded or failed, so this activity never stays
		// open.
		finish();
	}

	/**
	 * Returns the fallback instead of throwing when Integer.parseInt rejects the text.
	 * Integer.parseInt also throws NumberFormatException for null, and for input such as " 5",
	 * "1.5" or a value outside the int range, so all of these give the fallback.
	 */
	private static int parseNumber(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
