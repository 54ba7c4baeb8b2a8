/*
 * Sends MainService a stop_service command, then a start_service command, and finishes at once.
 * What each command does is decided inside MainService.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansator.sublauncher.controller.MainService;

/**
 * Restarts MainService: stop_service, then start_service.
 */
public class RestartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent stop = new Intent(this, MainService.class);
		stop.setAction("com.lansator.sublauncher.controller.MainService.stop_service");
		startService(stop);
		Intent start = new Intent(this, MainService.class);
		start.setAction("com.lansator.sublauncher.controller.MainService.start_service");
		startService(start);
		finish();
	}
}
