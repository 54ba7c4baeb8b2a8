/*
 * Locks the screen at once through the device policy service, and first asks the user to grant
 * device administration if it is not yet active. onCreate gets the DevicePolicyManager and builds
 * the admin component. onResume then either locks and finishes, or shows dialog 0. That dialog's
 * OK button opens the system add-admin screen with request code 1. onActivityResult locks on
 * success and finishes in every case.
 */
package com.lansator.sublauncher.locknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.Logger;

public class LockNowActivity extends Activity {
    /**
     * These three fields are set in onCreate and read by onResume, the dialog and
     * onActivityResult.
     */
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    Context context;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 matches the startActivityForResult call in the dialog's OK handler. Any
        // other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    Logger.logWithCaller(Log.ERROR, "LockNowActivity Administration enabled!");
                    // When no policy service was obtained in onCreate, locking is skipped but the
                    // activity still finishes below.
                    if (devicePolicyManager != null)
                        devicePolicyManager.lockNow();
                    try {
                        // Blocks the calling thread for 500 ms after the lock request, before
                        // finish runs.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logWithCaller(Log.ERROR, "LockNowActivity Administration enable FAILED!");
                }
                // Finishes on both success and failure, so the activity never stays open after the
                // admin screen returns.
                finish();
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // This same component is checked in onResume and passed to the add-admin screen, so both
        // refer to the same receiver.
        adminComponent = new ComponentName(this, MyDeviceReceiver.class);
        context = this;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only id 0 builds a dialog. Every other id returns null.
        switch (id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.device_admin_notice_title));
                builder.setMessage(getString(R.string.device_admin_notice_message));

                AlertDialog dialog = builder.create();
                // Cancelling the notice closes the activity without asking for administration.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        arg0.dismiss();
                        finish();
                    }
                });
                dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                "This administrator permission is needed for screen off button.");
                        // Request code 1 sends the outcome to case 1 of onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                });
                return dialog;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks when no policy service exists or admin is already active. Otherwise it asks. For
        // example, on a first run with admin inactive, showDialog(0) runs.
        if ( (devicePolicyManager == null) || (devicePolicyManager.isAdminActive(adminComponent)) ) {
            if (devicePolicyManager != null)
                devicePolicyManager.lockNow();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        } else {
            // The managed-dialog API calls onCreateDialog(0) to build the dialog the first time it
            // is shown.
            showDialog(0);
        }
    }
}
