/*
 * Backs the general tab of a tabbed preference screen, where one checkbox turns the background
 * MainService on or off. onCreate picks a preference layout, and onResume copies the saved values
 * into the checkboxes, enables the dependent entries and attaches a click listener to each entry.
 * onResume also registers this activity as the shared-preference change listener, and onPause
 * removes it. Each change that arrives goes to onSharedPreferenceChanged, which updates the
 * dependent entries and the parent's second tab and sends intents to MainService, partly through
 * helper classes loaded at runtime from a bundled archive. A volume-key sequence in onKeyDown
 * opens a dialog offering a network check, and a passing reply opens the special settings screen.
 */
package com.lansator.sublauncher.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.BlowfishCipher;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.locknow.MyDeviceReceiver;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * The activity must run inside a TabActivity and be started with an Intent that has extras:
 * onCreate reads "firstInstall" from getExtras() directly, and the service toggle casts
 * getParent() to TabActivity and changes tab index 1.
 */
public class SettingsTabGeneralActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    // for special settings...
    private int keyPressIndex = 0;
    /**
     * The sequence onKeyDown must match, true being volume up and false volume down, seven presses
     * in all; keyPressIndex counts the volume presses made since the last onResume.
     */
    private final boolean[] specialKeySequence = new boolean[] { true, false, true, true, false, false, true }; // u-d-u-u-d-d-u
    /**
     * Holds one entry per volume press, written at keyPressIndex, and is compared with
     * specialKeySequence only when the seventh press arrives.
     */
    private boolean[] keyPressHistory = new boolean[specialKeySequence.length];


    /**
     * Set to this in onCreate; every later preference lookup, toast and dialog that uses it
     * depends on onCreate having run first.
     */
    Context activityContext;
    /**
     * Read from the launching Intent; onSharedPreferenceChanged clears it after the first time the
     * service is switched on, so QuickSettingsActivity opens once per instance.
     */
    private boolean isFirstInstall = false;
    /**
     * Set when a dialog cancel reverts the language checkbox. That revert fires
     * onSharedPreferenceChanged again, and the flag makes that call skip the dialog and reset the
     * flag.
     */
    private boolean skipLanguageDialog = false;

    /**
     * Splits the reply on ':' and passes only if the first token is exactly "0000". For example,
     * "0000:xyz" passes and "0001:xyz" fails. StringTokenizer skips leading delimiters, so ":0000"
     * also passes, while null or "" fail at once.
     */
    private boolean isCertificationSuccess(final String rawAnswer) {
        if(rawAnswer != null && rawAnswer.length() > 0) {
            StringTokenizer st = new StringTokenizer(rawAnswer, ":");
            if(st.hasMoreTokens()) {
                if(st.nextToken().equals("0000")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from the worker thread in requestCertification after a passing reply; the flags let
     * the screen start from outside this activity's task or bring an existing copy forward.
     */
    private void openSpecialSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityContext, SettingsSpecialControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Needs the "uuid" preference, which onKeyDown writes before showing the dialog that calls
     * this. The request runs on a new thread because network I/O is not allowed on the main
     * thread.
     */
    private void requestCertification() {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activityContext);
        final String uuid = pre.getString("uuid", null);

        Thread th = new Thread() {
            public void run() {
                String ret = new String();
                HttpURLConnection con = null;
                InputStream stream = null;
                try {
                    // The request address is the decrypted prefix, keyed with the package name,
                    // followed directly by the stored key.
                    String decrypted = BlowfishCipher.decrypt(getPackageName(), "YdU/nfFXhYDzmmlMI9ZymIHqoQiqiEzlVqhYHU7k5sOtQLv7vYnRckU2gDlIrcBFFEdQ+vY5DG4=");
                    URL url = new URL(decrypted + uuid);
                    con = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, at 5000 ms; reads use the connection's
                    // default timeout.
                    con.setConnectTimeout(5000);
                    con.setRequestMethod("GET");
                    con.setDoOutput(true);
                    con.connect();

                    stream = con.getInputStream();
                    byte[] buffer = new byte[1024];
                    // Appends each read to ret; if the connection fails, the exception leaves ret
                    // empty, and isCertificationSuccess then returns false.
                    while (stream.read(buffer) > 0) {
                        ret += new String(buffer);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream can only be non-null once the connection exists, so closing it
                    // inside this branch still covers every opened stream.
                    if (con != null) {
                        con.disconnect();
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Both the success and failure paths run on the worker thread; only the toast is
                // posted back, because Toast has to be created on a thread with a Looper, here the
                // UI thread.
                if (isCertificationSuccess(ret)) {
                    // open the special settings activity
                    openSpecialSettings();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activityContext,
                                    "Certification was failed...",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        };
        th.start();
    }

    /**
     * Called at the end of onCreate; it only obtains the default preference store and writes
     * nothing.
     */
    public void initDefaultPreferences() {
        PreferenceManager.getDefaultSharedPreferences(activityContext);
    }

    /**
     * Loads com.lansator.util.PrefSetter from lansator_util.zip, copying the archive from assets
     * into the files directory on first use. It passes the activity only weakly. On any failure it
     * shows an error toast and finishes this activity.
     */
    public void runServicePrefSetter(android.app.Activity activity) {
        // Uses the same archive name and copy steps as startServiceViaUtil, so whichever runs
        // first creates the copy in the files directory and the other reuses it.
        String aName = "lansator_util.zip";
        File utilLib = new File(getFilesDir().getAbsolutePath() + "/" + aName);
        // The archive is copied only when it is missing; an existing file is reused as it is, even
        // if the asset has changed.
        if (!utilLib.exists()) {
            // copy the utility archive from the assets into the files directory
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getAssets().open(aName);
                // Mode 0 is MODE_PRIVATE, which creates or truncates the file in the app's private
                // files directory.
                os = openFileOutput(aName, 0);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and only len bytes are written each time, so a
                // short final read does not add extra bytes.
                while ((len = is.read(buf)) > -1) {
                    os.write(buf, 0, len);
                }
            } catch (Throwable e) {
                // Removes a partly written copy after any failure, so the next call copies the
                // archive again instead of loading a truncated file.
                utilLib.delete();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable e) {

                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Throwable e) {

                }
            }
        }

        {
            // load the helper class from the utility archive at runtime
            Class<?> c = null;
            try {
                // The archive's own directory doubles as the optimized-dex output directory. No
                // native library path is given, and the system class loader is the parent.
                DexClassLoader cl = new DexClassLoader(
                        utilLib.getAbsolutePath(),
                        utilLib.getParentFile().getAbsolutePath(), null,
                        ClassLoader.getSystemClassLoader());
                c = cl.loadClass("com.lansator.util.PrefSetter");

               // Calls setServicePrefFromActivity(WeakReference) on a fresh instance. Casting the
               // result to Boolean throws if the call returns something else, and that throw is
               // then handled like a load failure. The returned value itself is not used.
               final Object result = c.getMethod("setServicePrefFromActivity", WeakReference.class)
                         .invoke(c.newInstance(),
                         new WeakReference<android.app.Activity>(activity));

               ((Boolean) result).booleanValue();
            } catch (Throwable e) {
                // Any Throwable ends up here: a missing archive, a missing class or method, or an
                // exception from the invoked code. In each case it logs, shows a toast and
                // finishes the activity.
                Logger.logWithCaller(Log.ERROR,
                        "setServicePrefFromActivity:"
                                + getText(R.string.err_notfound_utillib)
                                        .toString());
                android.widget.Toast.makeText(activityContext,
                        R.string.err_notfound_utillib,
                        android.widget.Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Runs only after a successful call and logs the "service_start" flag, presumably the one
        // set through the helper, at error level.
        Logger.logWithCaller(Log.ERROR,
                "Res : "
                        + PreferenceManager.getDefaultSharedPreferences(
                                activityContext).getBoolean("service_start",
                                false));
    }

    public void startServiceViaUtil(Context context) {
        String aName = "lansator_util.zip";
        File utilLib = new File(getFilesDir().getAbsolutePath() + "/" + aName);
        // The same copy-once step as in runServicePrefSetter; a failed copy deletes the partial
        // file, so the class load below fails and takes the error path.
        if (!utilLib.exists()) {
            // copy the utility archive from the assets into the files directory
            InputStream is = null;
            OutputStream os = null;
            try {
                is = getAssets().open(aName);
                os = openFileOutput(aName, 0);
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > -1) {
                    os.write(buf, 0, len);
                }
            } catch (Throwable e) {
                utilLib.delete();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable e) {

                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Throwable e) {

                }
            }
        }

        {
            // load the helper class from the utility archive at runtime
            Class<?> c = null;
            try {
                DexClassLoader cl = new DexClassLoader(
                        utilLib.getAbsolutePath(),
                        utilLib.getParentFile().getAbsolutePath(), null,
                        ClassLoader.getSystemClassLoader());
                c = cl.loadClass("com.lansator.util.StartMain");

                // Calls StartMain.startService(Context, Intent) with an Intent aimed at
                // MainService, so the helper is the code that starts the service.
                final Object result = c.getMethod("startService", Context.class, Intent.class)
                        .invoke(c.newInstance(), context, new Intent(activityContext, MainService.class));

                ((Boolean) result).booleanValue();
            } catch (Throwable e) {
                // On failure it logs, shows a toast and finishes the activity. The caller,
                // onSharedPreferenceChanged, has already updated the UI by then.
                Logger.logWithCaller(Log.ERROR,
                        "setServicePref:"
                                + getText(R.string.err_notfound_utillib)
                                        .toString());
                android.widget.Toast.makeText(activityContext,
                        R.string.err_notfound_utillib,
                        android.widget.Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
    }

    @TargetApi(11)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // "firstInstall" defaults to false when the extra is absent, but getExtras() itself must
        // not be null.
        isFirstInstall = getIntent().getExtras().getBoolean("firstInstall");

        // The reduced layout is used only when this is not a first install and the terms flag is
        // unset. For example, firstInstall=false with agreed=false gives
        // general_setting_wothout_service; the other three combinations give general_setting.
        boolean fAgreement = PreferenceManager.getDefaultSharedPreferences(activityContext).getBoolean("agreed_terms_and_condition2", false);
        if(!isFirstInstall && !fAgreement){
            addPreferencesFromResource(R.xml.general_setting_wothout_service);
        } else {
            addPreferencesFromResource(R.xml.general_setting);
        }

        initDefaultPreferences();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once seven volume presses are recorded, every key returns false without reaching super,
        // until onResume resets the index.
        if (keyPressIndex >= specialKeySequence.length) {
            return false;
        }
        // Only volume up and volume down count. Other keys neither record a press nor move the
        // index.
        boolean usablePress = false | (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                | (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
        if (usablePress) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                keyPressHistory[keyPressIndex] = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                keyPressHistory[keyPressIndex] = false;
            }
        }

        boolean openSpecialSettingsActivity = false;
        // The match is checked only on the seventh counted press. For example,
        // up,down,up,up,down,down,up matches every slot, while a first press of down leaves the
        // flag false even though the index still reaches seven.
        if (usablePress && keyPressIndex == specialKeySequence.length - 1) {
            openSpecialSettingsActivity = true;
            for (int index = 0; index < specialKeySequence.length; index++) {
                if (keyPressHistory[index] != specialKeySequence[index]) {
                    if (openSpecialSettingsActivity) {
                        openSpecialSettingsActivity = false;
                    }
                }
            }
        }
        // The index advances after the check, so the seventh press is compared at index 6 and then
        // the index becomes 7, locking the check.
        if (usablePress) {
            keyPressIndex++;
        }
        if (openSpecialSettingsActivity) {
            Logger.logWithCaller(Log.ERROR, "Spceical MODE!!!!!!!!!!");
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activityContext);
            // The key is created once and committed synchronously, so the dialog below and
            // requestCertification read the same value.
            String uuid = p.getString("uuid", null);
            if(uuid == null){
                uuid = "sub-" + UUID.randomUUID().toString();
                SharedPreferences.Editor pe = p.edit();
                pe.putString("uuid", uuid);
                pe.commit();
            }
            Logger.logWithCaller(Log.ERROR, "Spceical MODE your key:" + uuid);

            // Yes starts the network check; Cancel and back-dismiss do nothing.
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);

            aBuilder.setTitle("Entrance of special settings mode");
            String strMessage = "It is needed to regster your key to enter this special settings mode for special purposes (emergency case).\n"+
                    "Your Key (ramdomly unique):\n\n" +
                    uuid + "\n\n" +
                    "If you need to enter this mode, please contact the developer with this key.\n"
                    + "Do you want to network certification to enter the mode?";

            aBuilder.setMessage(strMessage);
            aBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            requestCertification();
                        }
                    });
            aBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                        }
                    });
            aBuilder.setCancelable(true);
            final AlertDialog ad = aBuilder.create();
            ad.show();

            // A statistics dialog is shown as well, right after the key dialog. The day count is
            // the difference between Julian day numbers, and a missing first-install day reads as
            // 0, which makes days equal to the current Julian day.
            final int firstInstallDay = p.getInt("the_first_installation_day", 0);
            int day_now = 0;
            day_now = Time.getJulianDay(new Date().getTime(), 0);

            int days = day_now - firstInstallDay;

            int launchCount = 0;
            launchCount = p.getInt("launcher_counter", 0);
            String text = getString(R.string.statics_string1, days, launchCount);

            // The days > 0 guard avoids dividing by zero. For example, firstInstallDay 100,
            // day_now 110 and launchCount 25 give 25 / 10 = 2.5, shown as "2.5"; with days 0 the
            // average line is left out.
            if (days > 0) {
                float aveHMCallCount = 0;
                // String.format below uses the default locale, so some locales show the decimal
                // separator as a comma.
                aveHMCallCount = (float) (launchCount) / (float) (days);
                text += getString(R.string.statics_string2,
                        String.format("%.1f", aveHMCallCount));
            }
            text += "\n\n\nMODEL: " + android.os.Build.MODEL;
            text += getString(R.string.statics_string4);

            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    activityContext);
            dialog.setTitle(R.string.menu_statics);

            dialog.setMessage(text);
            dialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });
            dialog.setCancelable(true);
            final AlertDialog ad2 = dialog.create();
            ad2.show();
        }
        // After the sequence handling, the key event always goes on to super.onKeyDown.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        // If the loaded layout lacks any entry looked up below, using it throws a
        // NullPointerException that is swallowed here. Setup stops at that point, so later
        // listeners and the change-listener registration are skipped.
        try {
            super.onResume();

            // Each resume restarts the volume-key sequence from the first press.
            keyPressIndex = 0;

            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(activityContext);

            // The English locale is applied to the process default and to the base context's
            // resources before the entries are read, so strings loaded after this use English.
            if(sp.getBoolean("change_to_english", false) == true) {
                // 英語表記にする
                Locale objLocale = Locale.ENGLISH;
                Locale.setDefault(objLocale);
                Configuration objConfig = new Configuration();
                objConfig.locale = objLocale;
                getBaseContext().getResources().updateConfiguration(objConfig,
                        getBaseContext().getResources().getDisplayMetrics());
            }

            CheckBoxPreference service_start_pre = (CheckBoxPreference) findPreference("service_start_pre");

            // Recolors the title opaque blue over its whole length; the span replaces the plain
            // title each time onResume runs.
            SpannableString spanString  = new SpannableString(service_start_pre.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.argb(255,0,0,200)), 0, spanString.length(), 0);
            service_start_pre.setTitle(spanString);

            // The service flag controls both the checkbox and whether the three dependent entries
            // below are enabled.
            boolean service_start = sp.getBoolean("service_start_pre", false);
            service_start_pre.setChecked(service_start);

            CheckBoxPreference service_statusbar_hide = (CheckBoxPreference) findPreference("service_statusbar_hide");
            final boolean statusbar_hide = sp.getBoolean("service_statusbar_hide", false);

            service_statusbar_hide.setChecked(statusbar_hide);
            // The status-bar options can be used only while the service checkbox is on;
            // onSharedPreferenceChanged keeps this in step when the checkbox changes.
            service_statusbar_hide.setEnabled(service_start);

            CheckBoxPreference force_always_statusbar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");
            boolean force_statusbar = sp.getBoolean("force_always_statusbar_shown", false);
            force_always_statusbar_shown.setChecked(force_statusbar);
            force_always_statusbar_shown.setEnabled(service_start);

            Preference statusbar_icon_change = (Preference) findPreference("statusbar_icon_change");
            statusbar_icon_change.setOnPreferenceClickListener(new StatusbarIconClickListener(this));
            // Changing the icon is allowed only when the icon is not hidden.
            statusbar_icon_change.setEnabled(! statusbar_hide);

            Preference quick_settings = (Preference) findPreference("launcher_quick_settings");
            quick_settings.setOnPreferenceClickListener(new QuickSettingsClickListener(this));
            quick_settings.setEnabled(service_start);

            {
                final Preference uninstall = (Preference) findPreference("uninstall");
                SpannableString spanString2  = new SpannableString(uninstall.getTitle());
                // Recolors the uninstall title opaque dark green.
                spanString2.setSpan(new ForegroundColorSpan(Color.argb(255,0,100,0)), 0, spanString2.length(), 0);

                uninstall.setTitle(spanString2);
                uninstall.setOnPreferenceClickListener(new UninstallClickListener(this));
            }

            Preference share = (Preference) findPreference("share");
            share.setOnPreferenceClickListener(new ShareClickListener(this));

            CheckBoxPreference change_to_english = (CheckBoxPreference) findPreference("change_to_english");
            change_to_english.setChecked(sp.getBoolean("change_to_english", false));

            Locale.getDefault();
            // Clears any skip left over from the previous visit, so the next language change shows
            // the dialog.
            skipLanguageDialog = false;

            Preference tutorial = (Preference) findPreference("tutorial");
            tutorial.setOnPreferenceClickListener(new TutorialClickListener(this));

            Preference terms = (Preference) findPreference("terms_and_conditions");
            terms.setOnPreferenceClickListener(new TermsClickListener(this));

            Preference license = (Preference) findPreference("used_license");
            license.setOnPreferenceClickListener(new LicenseClickListener(this));

            CheckBoxPreference disc_anastics = (CheckBoxPreference) findPreference("disconnect_analystics");
            // This entry may be absent from the layout, so it is null-checked. The box shows the
            // inverse of "agreed_analystics", which defaults to true, leaving the box unchecked.
            if(disc_anastics != null) {
                disc_anastics.setChecked(sp.getBoolean("agreed_analystics", true) == false);
            }

            Preference intent_info = (Preference) findPreference("intent_info");
            intent_info.setOnPreferenceClickListener(new IntentInfoClickListener(this));

            Preference about = (Preference) findPreference("about");
            about.setOnPreferenceClickListener(new AboutClickListener(this));

            // Register OnSharedPreferenceChangeListener to listen changing.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }catch (NullPointerException e){

        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        if (key.equals("service_start_pre")) {

            // Runs on every toggle, on or off, before the branch. If it fails it calls finish(),
            // but this handler still carries on with the steps below.
            runServicePrefSetter(this);

            if (prefs.getBoolean(key, false)) {
                // On a first install, the first switch-on also opens QuickSettingsActivity with
                // the firstInstall extra, then clears the flag so it does not happen again here.
                if (isFirstInstall) {
                    CheckBoxPreference service_start_pre = (CheckBoxPreference) findPreference("service_start_pre");
                    service_start_pre.setChecked(true);
                    isFirstInstall = false;
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(this, QuickSettingsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("firstInstall", true);
                    startActivity(i);

                }
                CheckBoxPreference service_statusbar_hide = (CheckBoxPreference) findPreference("service_statusbar_hide");
                service_statusbar_hide.setEnabled(true);

                CheckBoxPreference force_always_statusbar_shown = (CheckBoxPreference) findPreference("force_always_statusbar_shown");
                force_always_statusbar_shown.setEnabled(true);

                findPreference("launcher_quick_settings").setEnabled(true);

                // Enable settings for sub-launcher.
                TabHost th = ((TabActivity)getParent()).getTabHost();
                // Tab index 1 of the parent TabHost becomes visible; switching off makes it
                // INVISIBLE, which hides it but keeps its space in the tab bar.
                th.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);

                // The service is started through the loaded helper, not with a direct startService
                // call.
                startServiceViaUtil(this);
            } else {
                final TabHost th = ((TabActivity)getParent()).getTabHost();
                th.getTabWidget().getChildTabViewAt(1).setVisibility(View.INVISIBLE);

                ((CheckBoxPreference) findPreference("service_statusbar_hide")).setEnabled(false);
                ((CheckBoxPreference) findPreference("force_always_statusbar_shown")).setEnabled(false);
                findPreference("launcher_quick_settings").setEnabled(false);
                // Switching off sends a broadcast with the stop action, and the dependent entries
                // are disabled.
                sendBroadcast(new Intent("com.lansator.sublauncher.controller.MainService.stop_service"));
                Logger.logWithCaller(Log.ERROR, "Stop Service!");
            }
        } else if (key.equals("service_statusbar_hide")) {
            // The value is written back as read, and the icon intent goes to MainService only
            // while the service preference is on.
            if (prefs.getBoolean(key, false)) {
                findPreference("statusbar_icon_change").setEnabled(false);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("service_statusbar_hide", true);
                edit.commit();
                if (prefs.getBoolean("service_start_pre", false)) {
                    startService(new Intent(this, MainService.class).setAction("com.lansator.sublauncher.controller.MainService.hide_statusbar_icon"));
                }
            } else {
                findPreference("statusbar_icon_change").setEnabled(true);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("service_statusbar_hide", false);
                edit.commit();
                if (prefs.getBoolean("service_start_pre", false)) {
                    startService(new Intent(this, MainService.class).setAction("com.lansator.sublauncher.controller.MainService.show_statusbar_icon"));
                }
            }

        } else if (key.equals("force_always_statusbar_shown")) {
            // Re-syncs the checkbox with the stored value before telling the service.
            CheckBoxPreference p = (CheckBoxPreference) findPreference("force_always_statusbar_shown");
            p.setChecked(prefs.getBoolean(key, false));

            Intent aIntent = new Intent(activityContext, MainService.class);
            aIntent.setAction("show");

            try {
                // Sleeps 500 ms on the calling thread before sending the "show" action to
                // MainService.
                Thread.sleep(500);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            startService(aIntent);
        } else if (key.equals("change_to_english")) {
            // Captured as the new value, so the dialog buttons can revert to !enabled.
            final boolean enabled = prefs.getBoolean(key, false);
            // When the change comes from a cancel reverting the checkbox, the else branch resets
            // the flag instead of showing a dialog. For example, checking and then cancelling
            // calls setChecked(false), which re-enters here with the flag set and simply clears
            // it.
            if(skipLanguageDialog == false){
                AlertDialog.Builder aBuilder;

                aBuilder = new AlertDialog.Builder(activityContext);

                aBuilder.setTitle(R.string.restart_application);
                aBuilder.setMessage(R.string.do_you_restart_now_if_you_change_language);
                aBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                final Preference pref = (Preference) findPreference("change_to_english");
                                pref.setEnabled(enabled);

                                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activityContext);
                                SharedPreferences.Editor pe = p.edit();
                                // Stores a flag read elsewhere and then finishes; the locale
                                // itself is applied from "change_to_english" in onResume.
                                pe.putBoolean("start_settings_page_at_service_restart", true);
                                pe.commit();
                                finish();
                            }
                        });
                aBuilder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final Preference pref = (CheckBoxPreference) findPreference("change_to_english");
                                // Set before setChecked, because setChecked writes the preference
                                // and calls this method again at once.
                                skipLanguageDialog = true;
                                ((CheckBoxPreference)pref).setChecked(!enabled);
                                dialog.dismiss();
                            }
                        });
                aBuilder.setCancelable(true);
                // Dismissing with back or a touch outside reverts the checkbox in the same way as
                // Cancel.
                aBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        final Preference pref = (CheckBoxPreference) findPreference("change_to_english");
                        skipLanguageDialog = true;
                        ((CheckBoxPreference)pref).setChecked(!enabled);
                    }

                });
                final AlertDialog ad = aBuilder.create();
                ad.show();
            } else {
                skipLanguageDialog = false;
            }

        } else if (key.equals("disconnect_analystics")) {
            // Stores the inverse: checking "disconnect_analystics" sets "agreed_analystics" to
            // false, and unchecking sets it to true.
            if (prefs.getBoolean(key, false) == true) {
                SharedPreferences.Editor pe = prefs.edit();
                pe.putBoolean("agreed_analystics", false);
                pe.commit();
            } else {
                SharedPreferences.Editor pe = prefs.edit();
                pe.putBoolean("agreed_analystics", true);
                pe.commit();
            }

        }
    }

    /**
     * Holds the activity weakly, so the listener attached to the preference does not keep it
     * alive. get() is dereferenced throughout with no null check.
     */
    private static class AboutClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        AboutClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick (Preference preference){
            // Japanese text is chosen only when the default locale equals Locale.JAPAN (ja_JP);
            // other locales, including plain "ja", get the English page.
            boolean language_jp = Locale.getDefault().equals(Locale.JAPAN);

            WebView webView = new WebView(activityRef.get());
            webView.loadUrl(
                    language_jp ? "file:///android_asset/about_this_app_jp.html"
                            : "file:///android_asset/about_this_app_en.html");
            // On an SSL error the user decides: Yes proceeds, while No or releasing the back key
            // cancels the load.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                    builder.setMessage("Is it OK to open this page?");
                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed(); // https関係なく開くようになる
                        }
                    });
                    builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel(); // 読み込み中止
                        }
                    });
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                handler.cancel(); // 読み込み中止
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    final AlertDialog ad = builder.create();
                    ad.show();
                }
            });

            // The version name goes into the dialog title as "ver." followed by versionName.
            PackageInfo packageInfo = null;
            try {
                packageInfo = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String versionName = packageInfo.versionName;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activityRef.get());
            dialog.setTitle(activityRef.get().getString(R.string.about_this_app) + "\nver." + versionName);
            dialog.setView(webView);
            dialog.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);
            final AlertDialog ad = dialog.create();
            ad.show();
            return true;
        }
    }

    private static class IntentInfoClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        IntentInfoClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick (Preference preference){
            boolean language_jp = Locale.getDefault().equals(Locale.JAPAN);

            // Loads a local asset page chosen by the same Locale.JAPAN test, inside a dialog with
            // an SSL-error prompt like the one in AboutClickListener.
            WebView webView = new WebView(activityRef.get());
            webView.loadUrl(language_jp ? "file:///android_asset/intent_info_jp.html"
                    : "file:///android_asset/intent_info_en.html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                    builder.setMessage("Is it OK to open this page?");
                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed(); // https関係なく開くようになる
                        }
                    });
                    builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel(); // 読み込み中止
                        }
                    });
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                handler.cancel(); // 読み込み中止
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    final AlertDialog ad = builder.create();
                    ad.show();
                }
            });

            PackageInfo packageInfo = null;
            try {
                packageInfo = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String versionName = packageInfo.versionName;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activityRef.get());
            dialog.setTitle(activityRef.get().getString(R.string.intent_information));
            dialog.setView(webView);
            dialog.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);
            final AlertDialog ad = dialog.create();
            ad.show();
            return true;
        }
    }

    private static class LicenseClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        LicenseClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick (Preference preference){
            // Copies the raw license resource one byte at a time into memory before building the
            // view.
            InputStream is = activityRef.get().getResources().openRawResource(
                    R.raw.license);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                int c;
                while ((c = is.read()) != -1) {
                    out.write(c);
                }
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            View viewTC = LayoutInflater.from(activityRef.get()).inflate(R.layout.used_license_dialog,
                        null);

            TextView textTC = (TextView) viewTC.findViewById(R.id.used_license_text);
            // out.toString() decodes the bytes with the platform default charset.
            SpannableString spannableTC = new SpannableString(out.toString());
            // Turns web addresses in the text into links; LinkMovementMethod is what makes them
            // respond to taps inside the TextView.
            Linkify.addLinks(spannableTC, Linkify.WEB_URLS);
            textTC.setText(spannableTC);
            textTC.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder dialogTC = new AlertDialog.Builder(
                    activityRef.get());
            dialogTC.setTitle(R.string.used_license);
            dialogTC.setView(viewTC);
            // The button has no handler of its own; AlertDialog buttons close the dialog on click.
            dialogTC.setPositiveButton(activityRef.get().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialogTC.setCancelable(true);
            final AlertDialog adTC = dialogTC.create();
            adTC.show();

            return true;
        }
    }

    private static class TermsClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        TermsClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick (Preference preference){
            // The Japanese terms file is used only for Locale.JAPAN; every other locale gets the
            // English file.
            InputStream is = (Locale.getDefault().equals(Locale.JAPAN))
                    ? activityRef.get().getResources().openRawResource(R.raw.terms_jp)
                    : activityRef.get().getResources().openRawResource(R.raw.terms_en);

            BufferedReader input = null;
            try {
                // Both files are read as MS932 (Windows-31J). If that charset is unsupported,
                // input stays null and the dialog shows empty text.
                input = new BufferedReader(new InputStreamReader(is, "MS932"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            if (input != null) {
                try {
                    String line;
                    // Reads line by line and appends "\n" after each line, so every line,
                    // including the last, ends with a newline.
                    while ((line = input.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    is.close();
                    input.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            View viewTC = LayoutInflater.from(activityRef.get()).inflate(R.layout.term_and_condition,
                    null);

            TextView textTC = (TextView) viewTC.findViewById(R.id.terms_tc);
            SpannableString spannableTC = new SpannableString(sb.toString());
            Linkify.addLinks(spannableTC, Linkify.WEB_URLS);
            textTC.setText(spannableTC);
            textTC.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder dialogTC = new AlertDialog.Builder(
                    activityRef.get());
            dialogTC.setTitle(R.string.terms_and_conditions);
            dialogTC.setView(viewTC);
            dialogTC.setPositiveButton(activityRef.get().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialogTC.setCancelable(true);
            final AlertDialog adTC = dialogTC.create();
            adTC.show();
            return true;
        }
    }

    private static class TutorialClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        TutorialClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Builds the tutorial dialog with the activity and true, and shows it.
            TutorialDialog.createTutorialDialog(activityRef.get(), true).show();
            return true;
        }
    }

    private static class ShareClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        ShareClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String text = activityRef.get().getString(R.string.action_share_text);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Sends the share text followed on a new line by the app's store page address, as a
            // plain-text ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, text + "\nhttps://play.google.com/store/apps/details?id=com.lansator.sublauncher");
            activityRef.get().startActivity(intent);
            return true;
        }
    }

    private static class UninstallClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        UninstallClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The dialog cannot be cancelled with back or an outside touch, so one of its three
            // buttons must be chosen.
            AlertDialog dialog = new android.app.AlertDialog.Builder(activityRef.get())
                    .setMessage(R.string.uninstall_quations)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {

                                    dialog.cancel();

                                    Intent intent = new Intent(activityRef.get(),
                                            MainService.class);
                                    intent.setAction("uninstall_notification");
                                    activityRef.get().startService(intent);

                                    // Removes this app's device-admin registration for
                                    // MyDeviceReceiver before the uninstall request; Android does
                                    // not uninstall a package while it is an active device admin.
                                    DevicePolicyManager pDevicePolicyManager = (DevicePolicyManager) activityRef
                                            .get().getSystemService(
                                                    Context.DEVICE_POLICY_SERVICE);
                                    pDevicePolicyManager
                                            .removeActiveAdmin(new ComponentName(
                                                    activityRef.get(),
                                                    MyDeviceReceiver.class));

                                    Toast.makeText(
                                            activityRef.get(),
                                            R.string.uninstall_toast,
                                            Toast.LENGTH_LONG).show();
                                    // Sleeps one second on the UI thread after the toast and
                                    // before the uninstall screen.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Builds a package: URI for this app so ACTION_DELETE opens
                                    // the system uninstall prompt for it.
                                    Uri packageURI = Uri.fromParts(
                                            "package",
                                            activityRef.get().getPackageName(),
                                            null);
                                    Intent uninstallIntent = new Intent(
                                            Intent.ACTION_DELETE, packageURI);
                                    activityRef.get().startActivity(uninstallIntent);

                                    // Finishes the settings activity right after asking for the
                                    // uninstall.
                                    activityRef.get().finish();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            })
                    .setNeutralButton(R.string.report_error,
                            new DialogInterface.OnClickListener() {
                                // Opens a mail composer through ACTION_SENDTO with a mailto
                                // address, a fixed subject and a template body from resources.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent i = new Intent(
                                            Intent.ACTION_SENDTO, Uri
                                                    .parse("mailto:"));
                                    i.setData(Uri.parse("mailto:"
                                            + "developer@contact.example"));
                                    i.putExtra(
                                            Intent.EXTRA_SUBJECT,
                                            "[SubLauncher] Uninstall Reason");
                                    i.putExtra(
                                            Intent.EXTRA_TEXT,
                                            activityRef.get().getString(R.string.mail_template_title));
                                    activityRef.get().startActivity(i);
                                }
                            }).create();
            dialog.show();

            // Shrink the text of the neutral button
            Button btn = (Button) dialog.findViewById(android.R.id.button3);
            // button3 is the neutral button. findViewById can find it only after show(), and
            // setTextSize(10) means 10 sp.
            btn.setTextSize(10);
            return true;
        }
    }

    private static class QuickSettingsClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        QuickSettingsClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Opens QuickSettingsActivity without the firstInstall extra used in
            // onSharedPreferenceChanged.
            i.setClass(activityRef.get(), QuickSettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityRef.get().startActivity(i);
            return true;
        }
    }

    private static class StatusbarIconClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        StatusbarIconClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick (Preference preference){
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Starts the icon-change dialog activity through the application context; NEW_TASK
            // makes that start allowed outside an activity context.
            i.setClass(activityRef.get().getApplicationContext(),
                    StatusbarIconChangeDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityRef.get().startActivity(i);
            return true;
        }
    }
}
