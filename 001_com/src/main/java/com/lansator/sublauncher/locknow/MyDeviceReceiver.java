package com.lansator.sublauncher.locknow;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that lets LockNowActivity lock the screen.
 */
public class MyDeviceReceiver extends DeviceAdminReceiver {
}
