/*
 * Returns the app's own first signing certificate as a character string, read through the package
 * manager of an Activity or a Service. Both methods are identical except for the holder type, and
 * each returns null when the reference itself is null. PrefSetter builds the same string to
 * compare against its decrypted stored value.
 */
package com.lansator.util;

import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class SignatureGetter {
	// Activityからアプリの署名を取得
	public String getSignatureFromActivity(WeakReference<Activity> _parent) throws Throwable {
		if(_parent == null) {
			return null;
		}
		PackageManager pkgMan = _parent.get().getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(_parent.get().getPackageName(), PackageManager.GET_SIGNATURES);
		// Only signatures[0] is used; any further certificates in the array are ignored.
		String dvSignature = pkgInfo.signatures[0].toCharsString();
		return dvSignature;
	}
	
	// Serviceからアプリの署名を取得
	public String getSignatureFromService(WeakReference<Service> _parent) throws Throwable {
		if(_parent == null) {
			return null;
		}
		PackageManager pkgMan = _parent.get().getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(_parent.get().getPackageName(), PackageManager.GET_SIGNATURES);
		String dvSignature = pkgInfo.signatures[0].toCharsString();
		return dvSignature;
	}
}
