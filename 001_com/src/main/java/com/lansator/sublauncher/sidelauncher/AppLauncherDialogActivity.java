/*
 * Lists every activity that has MAIN and LAUNCHER, sorted by display label, in a dialog. Tapping
 * an entry starts that activity in a new task. Both a tap and a cancel finish this activity.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.lansator.sublauncher.R;

import java.util.Collections;
import java.util.List;

/**
 * App launcher action: lists the launchable apps by name; the chosen one is started.
 */
public class AppLauncherDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PackageManager pm = getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
		// Sorting before the labels are built keeps labels[i] and apps.get(i) in step. The click
		// handler relies on that when it maps which back to an app.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		CharSequence[] labels = new CharSequence[apps.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = apps.get(i).loadLabel(pm);
		}
		new AlertDialog.Builder(this).setTitle(R.string.app_name_application_launcher)
				.setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo info = apps.get(which);
						Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
						launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						// NEW_TASK starts the chosen app in a task of its own, not in the task of
						// this short-lived activity.
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launch);
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}
}
