/*
 * Asks for write access to external storage as soon as it is created. It shows a toast when the
 * request is refused or dismissed, and finishes in either case.
 */
package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.lansator.sublauncher.R;

/**
 * Asks for the storage permission that the backup and restore settings need.
 */
public class RequestStoragePermissionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array means the request was interrupted, which is handled the same as a
		// denial.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, getString(R.string.permission_error) + "\n" + getString(R.string.please_set_permission),
					Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
