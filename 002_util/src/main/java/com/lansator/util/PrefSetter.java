/*
 * Checks whether the app's current signing certificate matches a stored value that is
 * Base64-decoded and Blowfish-decrypted with the package name as key. On a mismatch, the first
 * call records today's Julian day in "the_first_day". A later call on that same day only warns,
 * and only in the Activity variant. A call on any other day clears "service_start_pre" and
 * "service_start" and broadcasts a stop intent. A match removes the recorded day, and both entry
 * points end by copying "service_start_pre" into "service_start". StartMain reads the same
 * "the_first_day" key.
 */
package com.lansator.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PrefSetter {
	// 自己署名を確認し、サービスの起動状態を戻す (Activityから呼び出し)
	public boolean setServicePrefFromActivity(final WeakReference<Activity> _parent) throws Throwable {
		Log.e("PrefSetter","setServicePref Start");
		// A null reference returns false before any preference is read or written; past this point
		// the method returns true or throws.
		if(_parent == null) {
			return false;
		}
		// 環境設定の値を読込
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_parent.get());
		String sig_enc = pref.getString("app_sign_enc","");
		String sig = "";
		// If decryption throws, for example when "app_sign_enc" is missing or malformed, sig stays
		// empty, so the comparison below fails and the mismatch branch runs.
		try {
			sig = decrypt(_parent.get().getPackageName(), sig_enc);
		}catch (Exception e) {
			Log.e("inside setServicePref","Failed decrypt: ");
		}
		SharedPreferences.Editor editor = pref.edit();

		// 現在の署名を読み取り
		PackageManager pkgMan = _parent.get().getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(_parent.get().getPackageName(), PackageManager.GET_SIGNATURES);
		// Only the first entry of the signatures array is compared.
		String dvSignature = pkgInfo.signatures[0].toCharsString();

		// 比較
		if(!dvSignature.equals(sig)) {
			int firstdate = pref.getInt("the_first_day", 0);
			Date date = new Date();
			// The GMT offset is 0, so the day number changes at UTC midnight rather than local
			// midnight.
			int current = Time.getJulianDay(date.getTime(),0);
			Log.e("DATE", "Current="+current+"  Last:"+firstdate);
			// 0 is the default of getInt and means no day has been recorded yet, so the first
			// mismatch only stores today's day.
			if(firstdate == 0 ) { // 初回は自動停止させない
				editor.putInt("the_first_day", current);
				editor.commit();
			}else {
				// Example: the first mismatch stores day N. Another call on day N shows this
				// warning, whose button does nothing. A call on day N+1 takes the else branch and
				// stops the service.
				if(current == firstdate) { // 当日の場合はメッセージを出す
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent.get());
					alertDialogBuilder.setTitle("Illegal modification is detected...");
					alertDialogBuilder.setMessage("I suspect that this version is not official. Are you sure?");
					alertDialogBuilder.setPositiveButton("Yes.",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertDialogBuilder.setCancelable(false);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				}else { // 別の日であればサービスを停止させる
					// Both flags are cleared so the final copy of "service_start_pre" into
					// "service_start" below also yields false.
					editor.putBoolean("service_start_pre",false);
					editor.putBoolean("service_start", false);
					editor.commit();

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent.get());
					alertDialogBuilder.setTitle("Illegal modification is detected...");
					alertDialogBuilder.setMessage("Please download the official version instead.");
					alertDialogBuilder.setPositiveButton("Yes.",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Toast.makeText(_parent.get(), "Service will be stopped!", Toast.LENGTH_LONG).show();

							// サービスの停止
							Intent localIntent = new Intent("com.lansator.sublauncher.controller.MainService.stop_service");
							_parent.get().sendBroadcast(localIntent);
						}
					});
					alertDialogBuilder.setCancelable(false);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		}else { // 正常のパターンであれば記録を消す
			editor.remove("the_first_day");
			editor.commit();
		}

		// サービスの起動状態を戻す
		editor.putBoolean("service_start", pref.getBoolean("service_start_pre", false));
		editor.commit();
		return true;
	}
	
	// 自己署名を確認し、サービスの起動状態を戻す (Contextから呼び出し)
	public boolean setServicePrefFromContext(WeakReference<Context> _parent)  throws Throwable {
		if(_parent == null) {
			return false;
		}
		Context cnt = _parent.get();
		// 環境設定の値を読込
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cnt);
		SharedPreferences.Editor editor = pref.edit();
		// 現在の署名を読み取り
		PackageManager pkgMan = cnt.getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(cnt.getPackageName(), PackageManager.GET_SIGNATURES);
		String dvSignature = pkgInfo.signatures[0].toCharsString();
		String sig_enc = pref.getString("app_sign_enc","");
		String sig = "";
		try {
			sig = decrypt(cnt.getPackageName(), sig_enc);
		}catch (Exception e) {
			Log.e("inside setServicePref","Failed decrypt: ");
		}
		// 比較
		if(!dvSignature.equals(sig)) {
			int firstdate = pref.getInt("the_first_day", 0);
			Date date = new Date();
			int current = Time.getJulianDay(date.getTime(),0);
			Log.i("DATE", "Current="+current+"  Last:"+firstdate);
			if(firstdate == 0 ) { // 初回は自動停止させない
				editor.putInt("the_first_day", current);
				editor.commit();
			}else if(current != firstdate) { // 別の日であればサービスを停止させる
				editor.putBoolean("service_start_pre",false);
				editor.putBoolean("service_start", false);
				editor.commit();

				// The toast and the stop broadcast happen immediately, without a dialog for the
				// user to confirm.
				Toast.makeText(cnt, "Service will be stopped!", Toast.LENGTH_SHORT).show();

				// サービスの停止
				Intent localIntent = new Intent("com.lansator.sublauncher.controller.MainService.stop_service");
				cnt.sendBroadcast(localIntent);
			}
		}else { // 正常のパターンであれば記録を消す
			editor.remove("the_first_day");
			editor.commit();
		}
		// サービスの起動状態を戻す
		editor.putBoolean("service_start", pref.getBoolean("service_start_pre", false));
		editor.commit();
		return true;
	}
	
	public String decrypt(String key, String encryptedStr) throws Exception {
		// The key is the platform-default-charset bytes of the first argument; callers pass the
		// package name.
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		// The input must be Base64 without line wraps, and the plaintext is rebuilt with the
		// default charset.
		byte[] data = Base64.decode(encryptedStr, Base64.NO_WRAP);
		return new String(cipher.doFinal(data));
	}
}
