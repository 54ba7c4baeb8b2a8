/*
 * Starts the service only while "the_first_day" is unset (0) or equals today's UTC Julian day;
 * otherwise it shows a toast. The intent's action is overwritten before startService. The method
 * returns true whether or not anything started, including when an argument is null.
 */
package com.lansator.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

public class StartMain {
	// 不正コピーが判定された場合には、サービスを起動しない
	public boolean startService(Context context,Intent intent)  throws Throwable {
		if(intent != null && context != null) {
			int firstdate = PreferenceManager.getDefaultSharedPreferences(context).getInt("the_first_day", 0);
			Date date = new Date();
			int current = Time.getJulianDay(date.getTime(),0);
			Log.i("DATE", "Current="+current+"  Last:"+firstdate);
			// Example: with day N stored, a call on day N starts the service and a call on day N+1
			// shows the toast.
			if((current == firstdate) | (firstdate == 0)) {
				// サービスの起動
				intent.setAction("com.lansator.sublauncher.controller.MainService.start_service");
				context.startService(intent);
			}else { // 別の日であればToastを出してサービスは起動しない
				Toast.makeText(context, "Service cannot be run!", Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}
}
