/*
 * Opens or closes the status bar's notification panel through reflection, then finishes at once,
 * so the activity never shows content of its own. onResume reads the boolean extra "down", picks a
 * StatusBarManager method by API level and invokes it on the "statusbar" system service. Only when
 * opening does it then ask MainService to run action "bar_top". Every reflection exception is
 * caught and ignored, and finish() still runs afterwards.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartNotificationBarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// パラメータを取得
		boolean down = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults to true, so a launch with no extras, or with extras but no "down" key,
			// expands the panel.
			down = extras.getBoolean("down", true);
		}
		
		Logger.logWithCaller(Log.ERROR, "StartNotificationBarActivity!");
		
		try	{
			if (down) {
				Object service = getSystemService("statusbar");
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

				Method showStatusBar = null;
				// API 17 and above use expandNotificationsPanel and lower levels use expand, so
				// the newest level must be tested first.
				if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= android.os.Build.VERSION.SDK_INT) {
					// Android4.2以上
					showStatusBar = statusbarManager.getMethod("expandNotificationsPanel");
				}
				else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT
						&& android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
					// Android4.0～4.1
					showStatusBar = statusbarManager.getMethod("expand");
				}
				else {
					// Android3.x以下
					showStatusBar = statusbarManager.getMethod("expand");
				}
				
				if (showStatusBar != null) {
					showStatusBar.invoke(service);
				}
			} else {
				Object service = getSystemService("statusbar");
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				
				Method hideStatusBar = null;
				// The same level split as the opening branch: collapsePanels from API 17, collapse
				// below it.
				if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= android.os.Build.VERSION.SDK_INT) {
					// Android4.2以上
					hideStatusBar = statusbarManager.getMethod("collapsePanels");
				}
				else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT
						&& android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
					// Android4.0～4.1
					hideStatusBar = statusbarManager.getMethod("collapse");
				}
				else {
					// Android3.x以下
					hideStatusBar = statusbarManager.getMethod("collapse");
				}
				
				if (hideStatusBar != null) {
					hideStatusBar.invoke(service);
				}
			}
			
			// This sits inside the try after the invoke, so a failed lookup or invoke skips the
			// service request.
			if (down) {
				Intent launchIntent = new Intent(this, MainService.class);
				launchIntent.setAction("bar_top");
				startService(launchIntent);
			}

		} catch(ClassNotFoundException ce) {
		} catch(SecurityException se) {
		} catch(NoSuchMethodException ne) {
		} catch(IllegalArgumentException ie) {
		} catch(IllegalAccessException ie) {
		} catch(InvocationTargetException te) {
		}
		
		// Reached after every path, including a caught exception, so the activity never stays on
		// screen.
		finish();
	}	
}
