/*
 * Reads the available memory, asks the system to kill the background processes of every installed
 * package except this one, and reads it again. It then toasts the free amount and the gain in
 * megabytes and finishes.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.lansator.sublauncher.R;

/**
 * Memory optimisation action: ends the background processes of the other apps and tells how
 * much memory is free and how much was released.
 */
public class MemoryOptimizeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(before);
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (!info.packageName.equals(getPackageName())) {
				am.killBackgroundProcesses(info.packageName);
			}
		}
		ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(after);
		// Clamped at zero because memory can be taken between the two readings. For example, 812
		// MB before and 800 MB after shows 0 released, not a negative number.
		long released = Math.max(0, after.availMem - before.availMem);
		// Shifting right by 20 divides bytes by 1,048,576 and rounds down to whole megabytes.
		Toast.makeText(this, getString(R.string.memory_cleaner_free_mem) + " " + (after.availMem >> 20) + "MB\n"
				+ getString(R.string.memory_cleaner_released_mem) + " " + (released >> 20) + "MB", Toast.LENGTH_LONG).show();
		finish();
	}
}
