/*
 * Hosts the settings screen as two tabs, verifies the app's own runtime environment before showing
 * it, and drives the first-run flow. onCreate applies an optional English locale and records the
 * version and package name in shared preferences. It then checks the app signature and declared
 * permissions, builds the tabs, fades out a splash icon and registers a screen-off receiver.
 * onResume then shows the terms dialog, and after acceptance the tutorial dialog, with flags kept
 * in the default shared preferences so each step runs once. Tab changes repeat the environment
 * check until it passes once.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.BlowfishCipher;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own splash-animation listener and tab-change listener, so fadeOutSplash and onCreate
 * register this instance directly.
 */
public class SettingsTabControllerActivity extends TabActivity implements Animation.AnimationListener,
		TabHost.OnTabChangeListener {

	private static final int DIALOG_ID_TERMS_OF_SERVICE = 0;
	private static final int DIALOG_ID_TUTORIAL = 1;

	{
		Color.rgb(102, 102, 102);
	}

	/**
	 * Set in onCreate when the stored app_version differs from the installed versionCode, and
	 * consumed by the next onResume to write first-run defaults and show the welcome toast.
	 */
	private boolean welcomePending = false;
	private String versionName = null;
	private BroadcastReceiver screenOffReceiver;

	/**
	 * Becomes true only after onTabChanged passes every check, which stops later tab changes from
	 * repeating the asset copy and class loading.
	 */
	private boolean environmentVerified = false;

	/**
	 * Starts true so onResume sends the "show" intent to MainService at most once per activity
	 * instance, even though onResume runs many times.
	 */
	private boolean serviceStartPending = true;

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs once the 1000 ms fade finishes; setting GONE frees the splash's layout space, which
		// fillAfter alone would not.
		LinearLayout ll_launcher_icon = (LinearLayout) findViewById(R.id.ll_launcher_icon);
		ll_launcher_icon.setVisibility(View.GONE);

		ImageView iv_launcher_icon = (ImageView) findViewById(R.id.iv_launcher_icon);
		// Clearing the drawable drops the view's reference to the icon image once the splash can
		// no longer be seen.
		iv_launcher_icon.setImageDrawable(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean changeToEnglish = preferences.getBoolean("change_to_english", false);
		// The locale is switched before setContentView so the layout and the strings loaded below
		// resolve in English.
		if(changeToEnglish){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// Android requires window features to be requested before setContentView; the matching
		// setFeatureInt for the custom title comes later, after the license and signature checks.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.main);

		PackageInfo packageInfo = null;
		try {
	    	packageInfo = ((PackageManager)getPackageManager()).getPackageInfo(
		    	    getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// versionCode drives the welcome logic below, and versionName is shown in the title bar
		// and the welcome toast.
		int appVersion = packageInfo.versionCode;
		versionName = packageInfo.versionName;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("package_name",getPackageName());
		editor.commit();

		// Defaults to 0 when the key is absent, so a fresh install also counts as a version change
		// and sets welcomePending.
		int currentVersion = prefs.getInt("app_version", 0);
		if (currentVersion != appVersion) {
			editor = prefs.edit();
			editor.putInt("app_version",appVersion);
			editor.commit();
			welcomePending = true;
		}

		// Stored in app_sign_enc only when the stored copy differs, which avoids a needless commit
		// on every launch; the same value is decrypted below for the signature comparison.
		String def_appSign_encrypted = "+OEpH7E+U/3uq7OZ6xBT4lX4zB7fcv42JUZuMGtu2snZciwcjwGYE9L2VdqEU7PzTen+Guvc5KVJC6B7N1Kk8AuZToYafHw7p5cDbv4ckrfhRNK1ggS00uJ0/A2WLpXfPepx2dF56DmnlwNu/hySt+FE0rWCBLTSAXPV8QHgoCrCrPcq8M+XBNzGejx+hb7u4UTStYIEtNLTkpDmF7YtnCQr25EVEPUwgextWSdaygqgIU15ENBa9LogLJnrFhq471KhwIlUzjEyeU1YrNQ2bgCvfc/9Hdj8bCghyXowSpyDFohw9DDAgHZCggPBF42yvmCVXMOQggpay55FjUoFEe41CBOHjPPo/9PLCz2IAYBP1GYs1rH6EKCBDx570iI5pZThBCWBH9q+LIVHDfxvQNJMhaR2fb4AOnxNVHT6T6NYBO8jk/TqsFUYlAZELadcFMGVU0uRqw0/6yQsCJtuT26r3A/yrsfCZ/ih7L4qBs0UwZVTS5GrDauIP4rud2g+/qWu8lqqxoFMBQuaofDTkn6msYjxzrNp82APpR/kNJMk+hEBcvtiMP+I7j1sGFxK3MZ6PH6Fvu7hRNK1ggS00iVAW2o8FBjPJCvbkRUQ9TCB7G1ZJ1rKCk91HKZoYnr2gmU5HyqwVxZ3QPIV8st/6JwiOzhEPDjaSpOb8krhDZj09rmmCCAyYvQxqzwjRG/R0vZV2oRTs/NN6f4a69zkpYY5rnvEzw0G9qX/fAp+9K9r6dGcOVuu9iboouEeMcEoSws4iC9Z2okJ9JNsF63z4LQ9An09iAjFDoxMtyCU/r7aN56Zp69otBOAvCdNVYq2cNlH3P32gKvriDfslTnT/gun2IEfISeTB3EK1r5qNwBs0rp38ZHEI59i6QeMj5ajU/8kjje3e/BEqqH2ua8YFbwf+WHDd0+goAgjjE62psOxKuoasWi82xpweKKCZOJu0zlWL5rEe6DgbPVjl9HY/dl1d4DhJh7Xsj4BKuq+4smdxIMiaRFBgMIe2cXcV7sybLEEEaFOvSIwZdmjATcmmPL17vAWs97mecVjs/kGXWBryGwcQLEk5pMqCq5VkgEHg1nMx/1/y+9TGm1lNof218RYJ0whtz25bxQC5W4/WQ4WG57g5VrdhOrPIehlmvWZiytXnv2QNoqJwRKb0GSj8Y1tSVas06jhh9Y0m2VHe8Qm2NSKC3SeQC876MPisYKRv5mgW/4b4B4LeGHHvcwrNvmO0+k+hl8yoQABUMbtRss6RlJ+mdb45uvYPwnbMGmQIyzuyKC9o42HH2Ct3oCmiyABR3aBe9NeU5/M1nFW1qvEdh1vuwqPl+l7+mQarLCHPwWHMiPVXbeJVRF4nq3a1dxNc/6PW/QQ8w2i1u6/OlU7T69iHb2Ds7/JBLoGbOrcpZZdCnXiuX9Rc+uW8FkLCC3p95xfmQbB4wf5NEfWITr7o/rM62Oq8E/t2yoOrSH8HInX9tzNWAn2dyfe/aTdD4EtNErwdgAr80rtO/vTaCXgVdqoekqGdg==";
		String appSign_encrypt = prefs.getString("app_sign_enc", "");
		if(!appSign_encrypt.equals(def_appSign_encrypted)){
			editor = prefs.edit();
			editor.putString("app_sign_enc",def_appSign_encrypted);
			editor.commit();
		}

		if(!environmentVerified){
			boolean hasLicense = hasLicense(getText(R.string.unlicensed_text).toString());
			
			if(hasLicense){
				Logger.logWithCaller(6, "hasntLicense:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();

				finish();
				return;
				
			}
			
			File jarFile = null;

			String FILENAME = "lansator_util.zip";

			jarFile = new File(this.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			// The old copy is deleted first, so the asset is copied fresh from the APK on each
			// check rather than reusing a file left in the files directory.
			jarFile.delete();
			if(!jarFile.exists()){
			    InputStream local = null;
			    OutputStream output = null;
			    try {
			        local = this.getAssets().open(FILENAME);
			        output = openFileOutput(FILENAME, MODE_PRIVATE);
			        byte data[]=new byte[1024];
			        int count=0;
			        // Copies in 1024-byte chunks until read returns -1; a failed copy is swallowed
			        // here and then shows up as a load failure in the next block, which finishes
			        // the activity.
			        while( (count=local.read(data)) > -1 ){
			            output.write(data, 0, count);
			        }
			    } catch(Throwable t) {
			    }finally{
			        try{if(local!=null){local.close();}}catch(Throwable t){}
			        try{if(output!=null){output.close();}}catch(Throwable t){}
			    }
			}
			
			try{
			    Class<?> classToLoad = null;
			    // The files directory holding the copied archive also serves as the loader's
			    // optimized-output directory; no native library path is given, and the system
			    // class loader is the parent.
			    DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(),
			    		jarFile.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
			    classToLoad = classLoader.loadClass("com.lansator.util.SignatureGetter");
			    Method method = classToLoad.getMethod("getSignatureFromActivity", WeakReference.class);
			    Object instance = classToLoad.newInstance();
			    // The activity is passed through a WeakReference, so the loaded class cannot keep
			    // it alive.
			    String signature = (String) method.invoke(instance, new WeakReference<Activity>(this));
			    Logger.logWithCaller(6, "sign : " + signature);

			    // The expected value is decrypted with the package name as the key, so the check
			    // depends on both the stored string and the current package name; a mismatch shows
			    // the invalid-cert toast and closes the screen.
			    if(!signature.equals(BlowfishCipher.decrypt(getPackageName(),def_appSign_encrypted))){
			    	Logger.logWithCaller(6, "getSignatureFromActivity1:" + getText(R.string.invalid_cert).toString());
			    	Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}catch(Throwable t){
		    	Logger.logWithCaller(6, "getSignatureFromActivity2:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(SettingsTabControllerActivity.this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		    
			
			// A non-null, non-empty result means that some permission listed in
			// PrefsBackup.PERMISSIONS is not granted, and it is handled like a bad signature.
			List<String> missingPermissions = MainService.withoutRequestedPermissions(this,PrefsBackup.PERMISSIONS);
			if(missingPermissions!=null && !missingPermissions.isEmpty()){
				Logger.logWithCaller(6, "missingPermissions:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
				finish();
				return;
			}else{
				environmentVerified = false;
			}
			
		}
		
		// Runs only after every check has passed, because each failure path returns early.
		Logger.dumpPreferences( this );

		boolean agreedTermsAndCondition = prefs.getBoolean("agreed_terms_and_condition",false);

		// Completes the custom title requested before setContentView; tv_version exists only in
		// this title layout, so it must be looked up after this call.
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.settings_title );
		TextView tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText(" ver." + versionName);

		Resources res = getResources();
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;

		intent = new Intent().setClass( this, SettingsTabGeneralActivity.class );
		// The general tab is told this is a first install until the user accepts the terms, since
		// agreed_terms_and_condition defaults to false.
		intent.putExtra( "firstInstall",!agreedTermsAndCondition);

		spec = tabHost.newTabSpec("tab1").setIndicator( res.getText( R.string.tab_general),
				null).setContent( intent );
		tabHost.addTab( spec );

		intent = new Intent().setClass( this, SettingsTabSideLauncherActivity.class );
		spec = tabHost.newTabSpec("tab2").setIndicator( res.getText( R.string.tab_kob_launcher),
				null).setContent( intent );
		tabHost.addTab( spec );

		// The listener is attached after the first tab is selected, so onTabChanged and its checks
		// run only on later tab switches.
		tabHost.setCurrentTab( 0 );

		tabHost.setOnTabChangedListener(this);
		updateTabColors();

		ImageView iv_launcher_icon = (ImageView)(findViewById(R.id.iv_launcher_icon));
		iv_launcher_icon.setImageResource(R.drawable.icon);
		// The splash stays fully visible for 1500 ms and then fades over 1000 ms, so it disappears
		// about 2500 ms after onCreate.
		fadeOutSplash();

		// Registered only when no receiver exists; onDestroy unregisters it and resets the field
		// to null.
		if(screenOffReceiver==null){
			screenOffReceiver = new ScreenOffReceiver(this);
			IntentFilter screenOffIntentFilter = new IntentFilter();
			screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			this.registerReceiver(screenOffReceiver, screenOffIntentFilter);
		}
	}

	/**
	 * A static nested class holding a WeakReference, so a registered receiver does not pin the
	 * activity in memory.
	 */
	private static class ScreenOffReceiver extends BroadcastReceiver {

		private WeakReference<Activity> activityRef;

		public ScreenOffReceiver(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// On screen off the task is sent to the background rather than finished; onPause does
			// the same when it sees the screen is already off.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				if(activityRef!=null && activityRef.get()!=null){
					activityRef.get().moveTaskToBack(true);
				}
			}
		}
	}


	private void fadeOutSplash(){
		AlphaAnimation animation = new AlphaAnimation( 1, 0 );
		// Offset and duration are in milliseconds; fillAfter holds alpha at 0 until onAnimationEnd
		// hides the layout.
		animation.setStartOffset( 1500 );
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
		LinearLayout ll_launcher_icon = (LinearLayout)findViewById(R.id.ll_launcher_icon);
		ll_launcher_icon.startAnimation( animation );
	}
	private boolean hasLicense(String pkg) {


		return false;
	}

	/**
	 * Every tab is first painted dark gray with a white title, and then only the selected tab is
	 * repainted with a #3399cc background and a dark gray title. Each tab view is expected to
	 * contain a TextView with android.R.id.title.
	 */
	public void updateTabColors() {
		TabHost host = getTabHost();
		for (int i =0; i < host.getTabWidget().getChildCount(); i++) {
			View v = host.getTabWidget().getChildAt(i);

			v.setBackgroundColor(Color.DKGRAY);
			{
			TextView tv = (TextView) v.findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor("#ffffff"));
			}
			// Padding is reapplied because setBackgroundColor replaces the default tab background,
			// along with any padding it supplied.
			v.setPadding(15,15,15,15);
		}
		{
		View v = host.getTabWidget().getChildAt(host.getCurrentTab());
		v.setBackgroundColor(Color.parseColor("#3399cc"));
		{
			TextView tv = (TextView) v.findViewById(android.R.id.title);
			tv.setTextColor(Color.DKGRAY);
		}
		v.setPadding(15,15,15,15);
		}
	}

	@Override
	public void onTabChanged( String arg0 ) {
		if (arg0.equals("tab2")) {
		}
		if (arg0.equals("tab1")) {
		}

		// Colors are refreshed before the checks run, so the selected tab is highlighted even if a
		// check then finishes the activity.
		updateTabColors();
		
		if(!environmentVerified){
			boolean hasLicense = hasLicense(getText(R.string.unlicensed_text).toString());
			
			if(hasLicense){
				Logger.logWithCaller(6, "hasntLicense:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();

				finish();
				return;
				
			}
			
			File jarFile = null;

			String FILENAME = "lansator_util.zip";

			jarFile = new File(this.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			jarFile.delete();
			if(!jarFile.exists()){
			    InputStream local = null;
			    OutputStream output = null;
			    try {
			        local = this.getAssets().open(FILENAME);
			        output = openFileOutput(FILENAME, MODE_PRIVATE);
			        byte data[]=new byte[1024];
			        int count=0;
			        while( (count=local.read(data)) > -1 ){
			            output.write(data, 0, count);
			        }
			    } catch(Throwable t) {
			    }finally{
			        try{if(local!=null){local.close();}}catch(Throwable t){}
			        try{if(output!=null){output.close();}}catch(Throwable t){}
			    }
			}
			
			try{
			    Class<?> classToLoad = null;
			    DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(),
			    		jarFile.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
			    classToLoad = classLoader.loadClass("com.lansator.util.SignatureGetter");
			    Method method = classToLoad.getMethod("getSignatureFromActivity", WeakReference.class);
			    Object instance = classToLoad.newInstance();
			    String signature = (String) method.invoke(instance, new WeakReference<Activity>(this));
			    Logger.logWithCaller(6, "sign : " + signature);

			    String def_appSign_encrypted = "+OEpH7E+U/3uq7OZ6xBT4lX4zB7fcv42JUZuMGtu2snZciwcjwGYE9L2VdqEU7PzTen+Guvc5KVJC6B7N1Kk8AuZToYafHw7p5cDbv4ckrfhRNK1ggS00uJ0/A2WLpXfPepx2dF56DmnlwNu/hySt+FE0rWCBLTSAXPV8QHgoCrCrPcq8M+XBNzGejx+hb7u4UTStYIEtNLTkpDmF7YtnCQr25EVEPUwgextWSdaygqgIU15ENBa9LogLJnrFhq471KhwIlUzjEyeU1YrNQ2bgCvfc/9Hdj8bCghyXowSpyDFohw9DDAgHZCggPBF42yvmCVXMOQggpay55FjUoFEe41CBOHjPPo/9PLCz2IAYBP1GYs1rH6EKCBDx570iI5pZThBCWBH9q+LIVHDfxvQNJMhaR2fb4AOnxNVHT6T6NYBO8jk/TqsFUYlAZELadcFMGVU0uRqw0/6yQsCJtuT26r3A/yrsfCZ/ih7L4qBs0UwZVTS5GrDauIP4rud2g+/qWu8lqqxoFMBQuaofDTkn6msYjxzrNp82APpR/kNJMk+hEBcvtiMP+I7j1sGFxK3MZ6PH6Fvu7hRNK1ggS00iVAW2o8FBjPJCvbkRUQ9TCB7G1ZJ1rKCk91HKZoYnr2gmU5HyqwVxZ3QPIV8st/6JwiOzhEPDjaSpOb8krhDZj09rmmCCAyYvQxqzwjRG/R0vZV2oRTs/NN6f4a69zkpYY5rnvEzw0G9qX/fAp+9K9r6dGcOVuu9iboouEeMcEoSws4iC9Z2okJ9JNsF63z4LQ9An09iAjFDoxMtyCU/r7aN56Zp69otBOAvCdNVYq2cNlH3P32gKvriDfslTnT/gun2IEfISeTB3EK1r5qNwBs0rp38ZHEI59i6QeMj5ajU/8kjje3e/BEqqH2ua8YFbwf+WHDd0+goAgjjE62psOxKuoasWi82xpweKKCZOJu0zlWL5rEe6DgbPVjl9HY/dl1d4DhJh7Xsj4BKuq+4smdxIMiaRFBgMIe2cXcV7sybLEEEaFOvSIwZdmjATcmmPL17vAWs97mecVjs/kGXWBryGwcQLEk5pMqCq5VkgEHg1nMx/1/y+9TGm1lNof218RYJ0whtz25bxQC5W4/WQ4WG57g5VrdhOrPIehlmvWZiytXnv2QNoqJwRKb0GSj8Y1tSVas06jhh9Y0m2VHe8Qm2NSKC3SeQC876MPisYKRv5mgW/4b4B4LeGHHvcwrNvmO0+k+hl8yoQABUMbtRss6RlJ+mdb45uvYPwnbMGmQIyzuyKC9o42HH2Ct3oCmiyABR3aBe9NeU5/M1nFW1qvEdh1vuwqPl+l7+mQarLCHPwWHMiPVXbeJVRF4nq3a1dxNc/6PW/QQ8w2i1u6/OlU7T69iHb2Ds7/JBLoGbOrcpZZdCnXiuX9Rc+uW8FkLCC3p95xfmQbB4wf5NEfWITr7o/rM62Oq8E/t2yoOrSH8HInX9tzNWAn2dyfe/aTdD4EtNErwdgAr80rtO/vTaCXgVdqoekqGdg==";

			    // This repeats the onCreate comparison with the same encrypted value, so both
			    // copies must change together.
			    if(!signature.equals(BlowfishCipher.decrypt(getPackageName(),def_appSign_encrypted))){
			    	Logger.logWithCaller(6, "getSignatureFromActivity1:" + getText(R.string.invalid_cert).toString());
			    	Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}catch(Throwable t){
		    	Logger.logWithCaller(6, "getSignatureFromActivity2:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(SettingsTabControllerActivity.this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		    
			
			List<String> missingPermissions = MainService.withoutRequestedPermissions(this,PrefsBackup.PERMISSIONS);
			if(missingPermissions!=null && !missingPermissions.isEmpty()){
				Logger.logWithCaller(6, "missingPermissions:" + getText(R.string.invalid_cert).toString());
				Toast.makeText(this, R.string.invalid_cert, Toast.LENGTH_LONG).show();
				finish();
				return;
			}else{
				// Once this is set, tab changes only recolor the tabs.
				environmentVerified = true;
			}
		}
	}

	/**
	 * Before API 23 the overlay right is granted at install time, so only newer releases need a
	 * runtime query.
	 */
	private boolean hasOverlayPermission() {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        return true;
	    } else {
	        return Settings.canDrawOverlays(getApplicationContext());
	    }
	}

	/**
	 * Android builds each dialog id once and reuses it on later showDialog calls, so the work
	 * below, including the overlay-settings launch, runs only when the dialog is first created.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId){
		Dialog dialog = null;
		switch(dialogId){
			case DIALOG_ID_TERMS_OF_SERVICE:
				InputStream in = null;
				// Only the exact Japanese-Japan locale gets the Japanese text; every other locale,
				// including plain Japanese without a country, gets the default file.
				if (Locale.getDefault().equals(Locale.JAPAN)) {
					in = getResources().openRawResource(R.raw.terms_of_service_ja);
				}else{
					in = getResources().openRawResource(R.raw.terms_of_service);
				}

		        BufferedReader bufferedReader = null;
				try {
					// Both terms files are decoded as MS932; if that charset were unsupported, the
					// reader stays null and the dialog shows empty text.
					bufferedReader = new BufferedReader(new InputStreamReader(in, "MS932"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				if (bufferedReader != null) {
					try {
						while ((line = bufferedReader.readLine()) != null) {
							// Lines are joined with "\n", so the text ends with a newline even
							// when the raw file does not.
							stringBuilder.append(line).append("\n");
						}
						in.close();
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
	                }
	            }

				LayoutInflater factory = LayoutInflater.from(this);
				View face = factory.inflate(R.layout.first_terms_of_service, null);
				TextView termsOfService = (TextView) face.findViewById(R.id.terms_of_service);
				SpannableString spannableString = new SpannableString(stringBuilder.toString());
				// Web URLs in the text become spans, and LinkMovementMethod makes them clickable
				// inside the dialog.
				Linkify.addLinks(spannableString, Linkify.WEB_URLS);
				termsOfService.setText(spannableString);
				termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsTabControllerActivity.this);
				// The dialog cannot be cancelled, so the user must choose OK or Cancel; Cancel
				// finishes the activity.
				dialog = builder.setTitle(getString(R.string.first_terms_of_service_title))
						.setView(face)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface paramDialogInterface,
													int paramInt) {
										SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
												SettingsTabControllerActivity.this.getBaseContext() );

										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean( "agreed_terms_and_condition", true );
										// Both agreement keys are written in one commit, and the
										// first of them controls whether onResume shows the terms
										// again.
										editor.putBoolean( "agreed_terms_and_condition2", true );
										editor.commit();
										paramDialogInterface.dismiss();
										// An absent need_tutrial counts as true, so a new user
										// goes from the terms straight into the tutorial.
										boolean needTutrial = preferences.getBoolean("need_tutrial", true);
										if(needTutrial){
											showDialog(DIALOG_ID_TUTORIAL);
										}
									}
								})
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface paramDialogInterface,
													int paramInt) {
												finish();
											}
										}).create();
				break;
			case DIALOG_ID_TUTORIAL:
				dialog = TutorialDialog.createTutorialDialog(this, false);
				dialog.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(
									DialogInterface paramDialogInterface) {
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
										SettingsTabControllerActivity.this.getBaseContext() );
								
								// The old value is read before being cleared, so service_start_pre
								// is set only on the dismissal that ends the first tutorial; later
								// dismissals write only need_tutrial=false.
								boolean needTutrial = preferences.getBoolean("need_tutrial", true);
								
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean( "need_tutrial", false );
								if(needTutrial){
									editor.putBoolean( "service_start_pre", true );
								}
								editor.commit();
								paramDialogInterface.dismiss();
								
							}
						});


				// When drawing over other apps is not allowed, the system's overlay permission
				// screen for this package is opened; FLAG_ACTIVITY_NEW_TASK starts it as a
				// separate task.
				if(!hasOverlayPermission()){
					Uri uri = Uri.parse("package:" + this.getPackageName());
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(screenOffReceiver!=null){
			try{
				// IllegalArgumentException, which is thrown when the receiver is not registered,
				// is ignored so that teardown continues.
				unregisterReceiver(screenOffReceiver);
			}catch(IllegalArgumentException e){
			}
			screenOffReceiver = null;
		}

		int pid = android.os.Process.myPid();
		// Killing the process ends every component running in this process and wipes all in-memory
		// state; the next launch starts from a new process and rereads shared preferences.
		android.os.Process.killProcess(pid);
	}

	@Override
	protected void onPause() {
		super.onPause();


		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Matches ScreenOffReceiver: if the pause came from the screen turning off, the task is
		// moved to the background.
		if(!pm.isScreenOn()){
			this.moveTaskToBack(true);


		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("service_start",false)){
			// Tab index 1 is the side-launcher tab added in onCreate; INVISIBLE hides it but keeps
			// its space in the tab bar.
			getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);

			if(serviceStartPending){
				Intent intent = new Intent(getApplicationContext(), MainService.class);
		        intent.setAction("show");
		        startService(intent);
		        serviceStartPending = false;
			}
	        
		}else{
			getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.INVISIBLE);
		}

		if(welcomePending){
			// Defaults to true, so the launch-time defaults below are written only on the first
			// version change of an install and not on later upgrades.
			if (prefs.getBoolean("first_time_run", true)) {
				SharedPreferences.Editor editor = prefs.edit();

			    editor.putBoolean("first_time_run",false);

			    editor.putBoolean("the_first_tracking",true);

				long timestamp = new Date().getTime();
				// The Julian day is computed with a GMT offset of 0 seconds, so the stored day
				// follows UTC rather than local time.
				editor.putInt("the_first_installation_day", Time.getJulianDay(timestamp, 0));

			    editor.putLong("the_first_installation_time",timestamp);

				editor.putInt("sidelauncher_view_ignition_bar_color", 0xFFFF00);
				editor.putInt("sidelauncher_view_icon_count_per_row", 2);
				editor.putInt("sidelauncher_view_icon_count_per_column", 3);
				editor.putFloat("sidelauncher_view_y_position_ratio_portrait",0.60f);
				editor.putBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false);
				editor.putBoolean("sidelauncher_menu_haptics_feedback", false);

			    editor.commit();

			}

			// Shown on every version change, including the first install, because only the
			// defaults above are guarded by first_time_run.
			Toast.makeText(this, "Welcome to version "+versionName, Toast.LENGTH_LONG).show();
			welcomePending = false;

			
		}

		// Terms come first; the tutorial is offered only after acceptance, and it keeps returning
		// on resume until its dismissal clears need_tutrial.
		if(prefs.getBoolean("agreed_terms_and_condition",false)){
			boolean needTutrial = prefs.getBoolean("need_tutrial",true);
			if(needTutrial){
				showDialog(DIALOG_ID_TUTORIAL);
			}
		}else{
			showDialog(DIALOG_ID_TERMS_OF_SERVICE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
