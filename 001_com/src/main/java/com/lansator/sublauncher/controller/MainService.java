/*
 * Runs the long-lived Android service that draws the side-launcher overlays: edge bars, floating
 * icons, a 1x1 status-bar anchor window, an optional dimming filter and the full-screen launcher
 * window. Most commands reach it as Intent actions that onStartCommand dispatches in one long
 * if-else chain. onCreate checks the app's signature and manifest, loads the static slot arrays
 * from the registered_app table, then sends itself the start action; that action builds the
 * notification, registers receivers and binds a helper service, whose connection sends show to
 * rebuild every overlay from SharedPreferences. Three watcher threads change no views directly:
 * they send hide and show actions back here, and the two blacklist watchers share the package
 * lists and fields under the MainService.class lock.
 */
package com.lansator.sublauncher.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.settings.PrefsBackup;
import com.lansator.sublauncher.settings.StartSettingsPageFromStatusbarActivity;
import com.lansator.sublauncher.sidelauncher.ActionStartConfirmationActivity;
import com.lansator.sublauncher.sidelauncher.AppWidgetSheetActivity;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import com.lansator.sublauncher.sidelauncher.ShortcutItem;
import com.lansator.sublauncher.sidelauncher.SideHandleView;
import com.lansator.sublauncher.sidelauncher.SideLauncherSwitchActivity;
import com.lansator.sublauncher.sidelauncher.SideLauncherView;
import com.lansator.sublauncher.sidelauncher.SideLauncherView3;
import com.lansator.sublauncher.sidelauncher.SideLauncherView4;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class MainService extends Service {

    /**
     * Action bound to one bar, icon, quick or previous-app slot, filled by the loaders from one
     * registered_app row. The launch methods start intent as an activity when itemType is 0 or 1
     * and as a service when it is -1, or hand it to ActionStartConfirmationActivity when
     * needConfirmation is 1.
     */
    public static class ItemAction {
        /**
         * Loaders store -2 when no row matches the slot's local_index; no launch branch handles
         * -2, and intent is null in that case anyway.
         */
        public int itemType = 0;
        /**
         * Only the value 1 diverts a launch to the confirmation activity; any other value launches
         * directly.
         */
        public int needConfirmation = 0;
        /**
         * Parsed from the row's intent URI, with a local-index extra and an app-name extra added.
         * The launch methods add flags and merge caller extras into this same object, so those
         * changes stay on it for later launches.
         */
        public Intent intent = null;
    }

    /**
     * Settings and live views of one edge bar. loadSettingsAndRebuildViews copies preference
     * values into these fields, and configureIgnitionBar turns them into one or two overlay
     * windows.
     */
    public static class IgnitionBarSlot {
        boolean enabled = false;          // 有効フラグ
        /**
         * 0 shows the bar in both orientations, 1 only in portrait and 2 only in landscape; every
         * visibility check in this class tests it that way.
         */
        int orientationControl = 0;
        /**
         * Equal to the array index, 0 to 3. It is passed to the bar views and comes back as
         * touch_index, which launchBarItem and startLauncherFromTile use to index ignitionBars.
         */
        int slotIndex = -1;
        /**
         * Right-edge view, created when side is 0 or 2; the right-side branch of
         * startLauncherFromTile reads its drag position.
         */
        public SideLauncherView3 primaryBar = null;
        /**
         * Left-edge view, created when side is 1 or 2; the left-side branch reads its drag
         * position.
         */
        public SideLauncherView3 secondaryBar = null;
        /**
         * One params object serves both bar windows of the slot. configureIgnitionBar rewrites its
         * gravity between the two addView calls, and the type, size and title set at init stay as
         * they are.
         */
        public WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        /**
         * 0 puts the bar on the right edge only, 1 on the left only, 2 on both edges.
         */
        int side = 0;
        /**
         * thickness and length hold the raw preference factors; they are handed unchanged to the
         * bar views and to relayout.
         */
        public int thickness = 0;
        public int length = 0;
        /**
         * 0 anchors the bar to the top and 2 to the bottom; any other value centres it vertically.
         */
        public int position = 0;
        /**
         * Fraction of screen height: the preference factor minus 25, divided by 100, so the
         * default factor 25 gives 0.0 and 45 gives 0.2.
         */
        public float positionOffset = 0.0f;
        /**
         * ARGB colour handed to the bar views; loadSettingsAndRebuildViews replaces it with a
         * per-slot preference default.
         */
        int color = 0x3FFFFF00;
        /**
         * Also decides use_vibration on the confirmation intent that launchBarItem starts.
         */
        boolean hapticsFeedback = false;
        int vibrationTime = 50;
        /**
         * Gesture tunings passed through to the bar views; loadSettingsAndRebuildViews overwrites
         * them with preference values whose defaults are 50, 50 and 20.
         */
        int swipeSensitivity = 0;
        int scrollSensitivity = 0;
        int longPressDuration = 20;
        /**
         * Indexed by action code minus 1, so actions 1 to 6 reach items 0 to 5; filled from
         * local_index 1001 to 1006 for bar 0, 1101 to 1106 for bar 1, and so on.
         */
        ItemAction[] items = null; // 1 バー 6 item
    }

    /**
     * Settings and the live view of one floating icon. The view is replaced on every rebuild, and
     * a hidden icon uses GONE where hidden bars use INVISIBLE.
     */
    static class FloatingIconSlot {
        boolean enabled = false;
        /**
         * Same encoding as the bars: 0 both orientations, 1 portrait only, 2 landscape only.
         */
        int orientationControl = 0;
        /**
         * Passed to SideHandleView when the icon is rebuilt.
         */
        boolean fixedPositionX = false;
        boolean fixedPositionY = false;
        /**
         * Set to i + 10, so touch_index 10 to 13 names icons 0 to 3; launchFloatingIconItem and
         * startLauncherFromTile subtract 10 to get the array index back.
         */
        int slotIndex = -1;
        /**
         * Overlay view; its actionSent flag and downY value decide where startLauncherFromTile
         * places the launcher menu.
         */
        SideHandleView iconView = null;
        /**
         * Seven actions, reached by action codes 20 to 26 and loaded from local_index start + 20
         * to start + 26, such as 3020 to 3026 for icon 0.
         */
        ItemAction[] items = null;
        /**
         * The preference default that replaces this during a rebuild is 5, not 20.
         */
        int longPressDuration = 20;
        int flickSensitivity = 40;
        /**
         * transparency and backgroundColor go straight to SideHandleView.
         */
        int transparency = 100;
        int backgroundColor = 0x00000000;
        boolean hapticsFeedback = false;
        int vibrationTime = 50;
        boolean effect = false;
    }

    /**
     * Four bar slots, recreated by initIgnitionBars on every onCreate. They are static so
     * receivers, threads and static helpers reach them without a service instance.
     */
    static IgnitionBarSlot[] ignitionBars = new IgnitionBarSlot[4];
    /**
     * Two extra actions loaded from local_index 2001 and 2002; nothing in this class launches
     * them.
     */
    public static ItemAction[] quickItems = new ItemAction[2];
    /**
     * Four floating icon slots, recreated by initFloatingIcons on every onCreate.
     */
    static FloatingIconSlot[] floatingIcons = new FloatingIconSlot[4];
    /**
     * Action for open action code 4000, loaded from local_index 4000; null below API 16, where
     * loadPreviousAppItem and launchFloatingMenuItem do nothing.
     */
    static ItemAction previousAppItem = Build.VERSION.SDK_INT >= 16 ? new ItemAction() : null;

    /**
     * Keyboard watcher; each start request replaces it with a new thread, because a Java thread
     * can be started only once.
     */
    SoftKeyboardMonitorThread softKeyboardThread;
    /**
     * Keeps bind and unbind paired, since unbindService throws for a connection that is not bound.
     */
    private boolean helperBound = false;
    /**
     * Returned by onBind; it carries no methods, so binding only holds a connection to this
     * service.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Cleared by close, hide, previous_app and every launch path that does not start a start_tile
     * or jump_tile action.
     */
    public static boolean launcherOpen;
    /**
     * The full-screen launcher overlay. startLauncherFromTile returns early while it is non-null,
     * and closeAllOverlays and onDestroy null it after removing the window.
     */
    static SideLauncherView4 launcherView;
    // Set when a bar gesture has fired; a later horizontal drag of the same touch is then ignored.
    public static boolean menuActionStarted = false;
    /**
     * Cached launcher items; onDestroy recycles their icon bitmaps and drops the list.
     */
    public static ArrayList<ShortcutItem> itemCache;
    /**
     * Dimming overlay; start and start_black_filter remove it and add a new one, so a colour or
     * ratio change takes effect only through one of those actions.
     */
    public static View blackFilterView;

    /**
     * The logcat watcher; after each line read it stops once this field is null or the thread is
     * interrupted.
     */
    private static LogcatMonitorThread logcatMonitor;
    /**
     * The polling watcher. Its loop runs only while this field still refers to it, so replacing or
     * nulling the field ends the old thread within one poll interval.
     */
    private static TopPackageMonitorThread topPackageMonitor;
    /**
     * Sleep between foreground-package polls; with 1000 ms a foreground change is noticed by the
     * polling watcher within about a second.
     */
    public static long pollIntervalMs = 1000L;
    /**
     * Blacklisted package names for bars and for icons. loadBlacklists rebuilds them and both
     * watcher threads read them while holding the MainService.class lock.
     */
    static List<BlacklistEntry> barBlacklist = new ArrayList<>();
    static List<BlacklistEntry> iconBlacklist = new ArrayList<>();

    /**
     * Registered on the first onStartCommand and unregistered in onDestroy; the null checks there
     * prevent a second registration.
     */
    ConfigScreenReceiver configReceiver = null;
    PackageChangeReceiver packageReceiver = null;
    /**
     * Side the launcher opened from; it picks the primary or secondary bar for positioning and the
     * page-turn direction.
     */
    private boolean isRightSide = true;
    /**
     * Read again on every onStartCommand; when true, startLauncherFromTile sets the page direction
     * of the item view.
     */
    private boolean animationEnabled = true;

    /**
     * Main-thread handler for delayed work: the end of a timed hide, the anchor flag reset after
     * an expanded shade and the deferred launcher window.
     */
    Handler handler = new Handler();
    /**
     * 1x1 overlay that exists to carry window flags. With FLAG_FORCE_NOT_FULLSCREEN set it keeps
     * the status bar shown; after start its flags are updated in place rather than the window
     * being re-added.
     */
    private View statusBarAnchorView = null;
    /**
     * Window behind the launcher that shows the background colour and image when a background
     * image is enabled.
     */
    private ImageView backgroundImageView = null;
    /**
     * Decoded background images kept between launcher openings; freed when the image update flag
     * is set, and in onDestroy.
     */
    private Bitmap portraitBitmap = null;
    private BitmapDrawable portraitDrawable = null;
    private Bitmap landscapeBitmap = null;
    private BitmapDrawable landscapeDrawable = null;
    /**
     * Set by the watcher threads when they request a hide. The polling watcher sends hide or show
     * only when one of these flags has to flip.
     */
    private boolean barsHiddenByBlacklist = false;
    private boolean iconsHiddenByBlacklist = false;
    /**
     * Last blacklisted package seen launching or on top; the logcat watcher checks it against the
     * list to decide whether to send show.
     */
    public String lockedPackage = "";
    /**
     * Last package reported on top. The polling watcher evaluates only a package that differs from
     * it, and stopping the watchers resets it to empty so the next poll counts as a change.
     */
    public String topPackage = "";
    /**
     * Ends a timed hide by recomputing bar and icon visibility for the current rotation; it does
     * nothing while the service_start preference is off.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            Context appContext = getApplicationContext();
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            // Rotation 0 or 180 counts as portrait, the same test used throughout this class.
            Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean serviceStart = sp.getBoolean("service_start", false);
            if (serviceStart) {
                updateBarVisibility(isPortrait);
                updateFloatingIconVisibility(isPortrait);
            }
        }
    };

    /**
     * True until queryTopPackage has opened the usage-access settings, so that screen is opened at
     * most once per service instance.
     */
    boolean usageAccessPrompted = true;
    /**
     * Created with the service on the main thread, so runnables posted from watcher threads run on
     * the main looper, where a Toast can be shown.
     */
    Handler mainHandler = new Handler();
    /**
     * Registered by the start action for screen, ringer, Wi-Fi, Bluetooth, battery, connectivity
     * and stop broadcasts; onDestroy unregisters it.
     */
    MainReceiver mainReceiver;

    public class LocalBinder extends Binder {
    }

    /**
     * Logs the request and returns the same binder object to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.logWithCaller(Log.ERROR, "MainService#onBind: " + intent);
        return binder;
    }

    /**
     * Checks the app's signature and manifest and ends the whole process on any mismatch, then
     * loads all static slot state and sends itself the start action. onStartCommand runs on the
     * main thread only after onCreate has returned, so the slot arrays are already filled when the
     * start action reads them.
     */
    @Override
    public void onCreate() {
        Logger.logWithCaller(Log.ERROR, "MainService onCreate");
        {
            if (hasLicense(getText(R.string.app_name).toString())) {
                Logger.logWithCaller(Log.ERROR, "main hasntLicense:" + getText(R.string.void_license).toString());
                Toast.makeText(getApplicationContext(), R.string.void_license, Toast.LENGTH_LONG).show();
                System.exit(0);
                return;
            }
        }
        // Copies the bundled archive out of assets only when the file is missing; later runs reuse
        // the copy in the app's files directory.
        final File dexFile = new File(getFilesDir().getAbsolutePath() + "/lansator_util.zip");
        if (!dexFile.exists()) {
            InputStream fin = null;
            OutputStream fout = null;
            try {
                fin = getAssets().open("lansator_util.zip");
                fout = openFileOutput("lansator_util.zip", Context.MODE_PRIVATE);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop copies in 1 KB chunks until then.
                // A failed copy is swallowed here and surfaces as a loading failure in the next
                // block.
                while ((len = fin.read(buf)) > -1) {
                    fout.write(buf, 0, len);
                }
            } catch (final Throwable e) {
            } finally {
                try {
                    if (fin != null) fin.close();
                } catch (Throwable e) {
                }
                try {
                    if (fout != null) fout.close();
                } catch (Throwable e) {
                }
            }
        }
        try {
            // Loads the copied archive with the system class loader as parent and its own
            // directory as the optimized-output directory. Any failure in loading, lookup,
            // instantiation or invocation is caught below.
            final DexClassLoader dexCL = new DexClassLoader(dexFile.getAbsolutePath(),
                    dexFile.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
            final Class<?> util = dexCL.loadClass("com.lansator.util.SignatureGetter");
            final Method method = util.getMethod("getSignatureFromService", WeakReference.class);
            final Object utilObj = util.newInstance();
            // The loaded class receives a weak reference to this service and returns a string,
            // which must equal the stored value decrypted with the package name as the key.
            String sign1 = ((String) method.invoke(utilObj, new WeakReference<>(this)));
            Logger.logWithCaller(Log.ERROR, "sign : " + sign1);
            final String sign2 =
                "+OEpH7E+U/3uq7OZ6xBT4lX4zB7fcv42JUZuMGtu2snZciwcjwGYE9L2VdqEU7PzTen+Guvc5KVJC6B7N1Kk8AuZToYafHw7p5cDbv4ckrfhRNK1ggS00uJ0/A2WLpXfPepx2dF56DmnlwNu/hySt+FE0rWCBLTSAXPV8QHgoCrCrPcq8M+XBNzGejx+hb7u4UTStYIEtNLTkpDmF7YtnCQr25EVEPUwgextWSdaygqgIU15ENBa9LogLJnrFhq471KhwIlUzjEyeU1YrNQ2bgCvfc/9Hdj8bCghyXowSpyDFohw9DDAgHZCggPBF42yvmCVXMOQggpay55FjUoFEe41CBOHjPPo/9PLCz2IAYBP1GYs1rH6EKCBDx570iI5pZThBCWBH9q+LIVHDfxvQNJMhaR2fb4AOnxNVHT6T6NYBO8jk/TqsFUYlAZELadcFMGVU0uRqw0/6yQsCJtuT26r3A/yrsfCZ/ih7L4qBs0UwZVTS5GrDauIP4rud2g+/qWu8lqqxoFMBQuaofDTkn6msYjxzrNp82APpR/kNJMk+hEBcvtiMP+I7j1sGFxK3MZ6PH6Fvu7hRNK1ggS00iVAW2o8FBjPJCvbkRUQ9TCB7G1ZJ1rKCk91HKZoYnr2gmU5HyqwVxZ3QPIV8st/6JwiOzhEPDjaSpOb8krhDZj09rmmCCAyYvQxqzwjRG/R0vZV2oRTs/NN6f4a69zkpYY5rnvEzw0G9qX/fAp+9K9r6dGcOVuu9iboouEeMcEoSws4iC9Z2okJ9JNsF63z4LQ9An09iAjFDoxMtyCU/r7aN56Zp69otBOAvCdNVYq2cNlH3P32gKvriDfslTnT/gun2IEfISeTB3EK1r5qNwBs0rp38ZHEI59i6QeMj5ajU/8kjje3e/BEqqH2ua8YFbwf+WHDd0+goAgjjE62psOxKuoasWi82xpweKKCZOJu0zlWL5rEe6DgbPVjl9HY/dl1d4DhJh7Xsj4BKuq+4smdxIMiaRFBgMIe2cXcV7sybLEEEaFOvSIwZdmjATcmmPL17vAWs97mecVjs/kGXWBryGwcQLEk5pMqCq5VkgEHg1nMx/1/y+9TGm1lNof218RYJ0whtz25bxQC5W4/WQ4WG57g5VrdhOrPIehlmvWZiytXnv2QNoqJwRKb0GSj8Y1tSVas06jhh9Y0m2VHe8Qm2NSKC3SeQC876MPisYKRv5mgW/4b4B4LeGHHvcwrNvmO0+k+hl8yoQABUMbtRss6RlJ+mdb45uvYPwnbMGmQIyzuyKC9o42HH2Ct3oCmiyABR3aBe9NeU5/M1nFW1qvEdh1vuwqPl+l7+mQarLCHPwWHMiPVXbeJVRF4nq3a1dxNc/6PW/QQ8w2i1u6/OlU7T69iHb2Ds7/JBLoGbOrcpZZdCnXiuX9Rc+uW8FkLCC3p95xfmQbB4wf5NEfWITr7o/rM62Oq8E/t2yoOrSH8HInX9tzNWAn2dyfe/aTdD4EtNErwdgAr80rtO/vTaCXgVdqoekqGdg==";
            // A mismatch shows the void-license toast and calls System.exit, which ends the whole
            // process, not just this service.
            if (!sign1.equals(BlowfishCipher.decrypt(getPackageName(), sign2))) {
                Logger.logWithCaller(Log.ERROR, "main getSignatureFromService1:" + getText(R.string.void_license).toString());
                Toast.makeText(getApplicationContext(), R.string.void_license, Toast.LENGTH_LONG).show();
                System.exit(0);
                return;
            }
        } catch (final Throwable e) {
            // Any throwable from the block above, such as a missing file or class, is treated like
            // a mismatch.
            Logger.logWithCaller(Log.ERROR, "main getSignatureFromService2:" + getText(R.string.void_license).toString());
            Toast.makeText(getApplicationContext(), R.string.void_license, Toast.LENGTH_LONG).show();
            System.exit(0);
            return;
        }
        {
            // Permissions listed as required but not requested in the manifest
            List<String> checkRequiredPermissions = withoutRequestedPermissions(this, PrefsBackup.PERMISSIONS);
            // withoutRequestedPermissions gives null only when its inputs are null or this package
            // cannot be found, and null passes the check. A non-empty list means some permission
            // in PrefsBackup.PERMISSIONS is not requested by the manifest, and the process exits.
            if (checkRequiredPermissions != null && (!checkRequiredPermissions.isEmpty())) {
                Toast.makeText(getApplicationContext(), R.string.void_license, Toast.LENGTH_LONG).show();
                System.exit(0);
                return;
            }
        }
        // Created here but registered with its filter only when the start action runs.
        mainReceiver = new MainReceiver();
        Logger.logWithCaller(Log.ERROR, "MainService#onCreate");
        // The real setup happens when this start action reaches onStartCommand.
        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
        serviceIntent.setAction("com.lansator.sublauncher.controller.MainService.start_service");
        // From API 26 the service is started as a foreground service, which obliges it to call
        // startForeground soon; every path of the start branch does so, through startForeground or
        // enterForegroundBriefly.
        if (Build.VERSION.SDK_INT < 26) {
            startService(serviceIntent);
        } else {
            startForegroundService(serviceIntent);
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Builds a launcher view without a display and releases it at once; the view itself is not
        // kept.
        new SideLauncherView4(getApplicationContext(), true, null, -1).release();
        // Slots are rebuilt from scratch on each service creation and then filled from the
        // database.
        initIgnitionBars(getApplicationContext());
        initFloatingIcons(getApplicationContext());
        loadPreviousAppItem(getApplicationContext());
        // Both blacklists start empty; only loadBlacklists fills them, when the blacklist watchers
        // start or the list preference changes.
        barBlacklist.clear();
        iconBlacklist.clear();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // すべてのViewを削除して、Receiverも削除する
        Logger.logWithCaller(Log.ERROR, "MainService#onDestroy");
        // Nulling the static field is what ends the polling loops; interrupting the logcat watcher
        // also destroys its logcat process so the blocking read returns.
        if (logcatMonitor != null) {
            logcatMonitor.interrupt();
            logcatMonitor = null;
        }
        if (topPackageMonitor != null) {
            topPackageMonitor.interrupt();
            topPackageMonitor = null;
        }
        if (softKeyboardThread != null) {
            softKeyboardThread.interrupt();
            softKeyboardThread = null;
        }
        super.onDestroy();
        // Leaves foreground and removes the ongoing notification.
        stopForeground(true);
        if (mainReceiver != null) {
            try {
                // IllegalArgumentException here means the receiver was never registered, which
                // happens when the start action did not run.
                unregisterReceiver(mainReceiver);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException : Receiverが登録されていない
            }
            Logger.logWithCaller(Log.ERROR, "MainService unregisterReceiver Receiver!");
        }
        // Removes bar, icon and anchor windows; the filter, launcher and background windows are
        // removed separately below.
        removeAllOverlays();
        WindowManager overlayWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (blackFilterView != null) {
            removeOverlayView(overlayWindowManager, blackFilterView);
            blackFilterView = null;
        }
        if (launcherView != null) {
            removeOverlayView(overlayWindowManager, launcherView);
            // release runs after the window is removed, so the view is no longer attached when its
            // resources go.
            launcherView.release();
            launcherView = null;
        }
        if (backgroundImageView != null) {
            backgroundImageView.setImageBitmap(null);
            removeOverlayView(overlayWindowManager, backgroundImageView);
            backgroundImageView = null;
        }
        if (configReceiver != null) {
            try {
                unregisterReceiver(configReceiver);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException : Receiverが登録されていない
            }
            configReceiver = null;
        }
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException : Receiverが登録されていない
            }
            packageReceiver = null;
        }
        // Binding ends here, after the overlays are gone.
        unbindHelperService();
        // Icon bitmaps are recycled only after the launcher window has been removed above, because
        // drawing a recycled bitmap throws.
        if (itemCache != null) {
            int i = 0;
            final int count = itemCache.size();
            for (i = 0; i < count; i++) {
                BitmapDrawable drawable = itemCache.get(i).getIcon();
                if (drawable != null) {
                    Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            // Removing index 0 count times empties the list before the reference is dropped.
            for (i = 0; i < count; i++) {
                itemCache.remove(0);
            }
            itemCache = null;
        }
        launcherView = null;
        // Cached background images are recycled last; their image view was cleared and removed
        // above.
        if (portraitBitmap != null) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        if (portraitDrawable != null) {
            portraitDrawable = null;
        }
        if (landscapeBitmap != null) {
            landscapeBitmap.recycle();
            landscapeBitmap = null;
        }
        if (landscapeDrawable != null) {
            landscapeDrawable = null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.logWithCaller(Log.ERROR, "MainService onStartCommand");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Re-read on every command, so a changed animation preference applies to the next launcher
        // opening.
        animationEnabled = sp.getBoolean("sidelauncher_menu_animation", false);

        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                // compareTo returning 0 is plain string equality.
                if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.start_service") == 0) {
                    // Without overlay permission it opens the permission screen, broadcasts the
                    // stop action and still enters foreground briefly, because this start may have
                    // come from startForegroundService.
                    if (canDrawOverlays() == false) {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(permissionIntent);
                        Intent newIntent = new Intent("com.lansator.sublauncher.controller.MainService.stop_service");
                        sendBroadcast(newIntent);
                        enterForegroundBriefly();
                        // Returns before the receivers at the end are registered.
                        return Service.START_STICKY;
                    }
                    // Binding makes onServiceConnected send show, which builds the bars and icons.
                    bindHelperService();
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // Any anchor from an earlier start is removed first, so repeated starts never
                    // stack anchor windows.
                    if (statusBarAnchorView != null) {
                        windowManager.removeView(statusBarAnchorView);
                        statusBarAnchorView = null;
                    }
                    statusBarAnchorView = new View(getApplicationContext());
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    // A 1x1 window at the top-left corner, not focusable and not touch-modal;
                    // FLAG_LAYOUT_IN_SCREEN lets it sit over the status bar area.
                    layoutParams.height = 1;
                    layoutParams.width = 1;
                    layoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.type = ((Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    // The force preference adds FLAG_FORCE_NOT_FULLSCREEN;
                    // updateStatusBarAnchorFlags, refreshStatusBarAnchor and toggleStatusBarPanel
                    // later rewrite these flags on the live window.
                    boolean forceShown = sp.getBoolean("force_always_statusbar_shown", false);
                    if (forceShown) {
                        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                    }
                    windowManager.addView(statusBarAnchorView, layoutParams);
                    // Any existing filter is removed before the preference decides whether to add
                    // a new one.
                    if (blackFilterView != null) {
                        windowManager.removeView(blackFilterView);
                        blackFilterView = null;
                    }
                    boolean enabled = sp.getBoolean("black_filter_enabled", false);
                    if (enabled) {
                        blackFilterView = LayoutInflater.from(this).inflate(R.layout.overlay_black_filter, null);
                        // black_filter_ratio becomes the alpha channel over the stored colour's
                        // RGB. For example ratio 128 with colour 0xff000000 gives 0x80000000,
                        // half-transparent black.
                        int ratio = sp.getInt("black_filter_ratio", 0);
                        int color = sp.getInt("black_filter_color", 0xff000000);
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        blackFilterView.setBackgroundColor(Color.argb(ratio, red, green, blue));
                        // From API 26 the filter is an application overlay made not focusable and
                        // not touchable; earlier it is a system overlay window, a type that does
                        // not receive touches.
                        WindowManager.LayoutParams blackParam = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY),
                                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        : WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT);
                        windowManager.addView(blackFilterView, blackParam);
                    }
                    // With the notification icon allowed, the service goes foreground with a
                    // custom notification; otherwise it only enters foreground briefly.
                    boolean statusbarHide = sp.getBoolean("service_statusbar_hide", false);
                    if (!statusbarHide) {
                        // A non-negative statusbar_icon_index picks from
                        // PrefsBackup.PERMISSION_ICONS and falls back to the default icon past the
                        // end; otherwise the stored resource id is used.
                        int iconIndex = sp.getInt("statusbar_icon_index", -1);
                        int iconId = sp.getInt("statusbar_icon", R.drawable.statusbaricon1);
                        if (iconIndex >= 0) {
                            if (iconIndex < PrefsBackup.PERMISSION_ICONS.length) {
                                iconId = PrefsBackup.PERMISSION_ICONS[iconIndex];
                            } else {
                                iconId = R.drawable.statusbaricon1;
                            }
                        }
                        // Loading the drawable checks that the stored resource id still resolves;
                        // a missing one falls back to the default icon.
                        try {
                            getResources().getDrawable(iconId);
                        } catch (Resources.NotFoundException e) {
                            iconId = R.drawable.statusbaricon1;
                        }
                        createServiceChannel();
                        NotificationCompat.Builder builder;
                        // Before API 26 there are no channels, so the priority is set on the
                        // builder instead.
                        if (Build.VERSION.SDK_INT >= 26) {
                            builder = new NotificationCompat.Builder(getApplicationContext(), "com.lansator.sublauncher.Service");
                        } else {
                            builder = new NotificationCompat.Builder(getApplicationContext());
                            builder.setPriority(1);
                        }
                        builder.setWhen(System.currentTimeMillis());
                        builder.setSmallIcon(iconId);
                        builder.setTicker("Service is starting");
                        // The settings button opens StartSettingsPageFromStatusbarActivity with
                        // request code 0; it targets a different class than the show button, so
                        // the shared code 0 does not merge the two.
                        Intent intent00 = new Intent(getApplicationContext(), StartSettingsPageFromStatusbarActivity.class);
                        PendingIntent pendingIntent00 = PendingIntent.getActivity(getApplicationContext(), 0, intent00, PendingIntent.FLAG_CANCEL_CURRENT);
                        // The show and hide intents target the same activity and differ only in
                        // extras, which PendingIntent matching ignores. They therefore use request
                        // codes 0 and 1; with one code, FLAG_CANCEL_CURRENT on the second would
                        // cancel the first.
                        Intent intent01 = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                        intent01.putExtra("show", true);
                        PendingIntent pendingIntent01 = PendingIntent.getActivity(getApplicationContext(), 0, intent01, PendingIntent.FLAG_CANCEL_CURRENT);
                        Intent intent02 = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                        intent02.putExtra("show", false);
                        PendingIntent pendingIntent02 = PendingIntent.getActivity(getApplicationContext(), 1, intent02, PendingIntent.FLAG_CANCEL_CURRENT);
                        builder.setOngoing(true);
                        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                        contentView.setOnClickPendingIntent(R.id.settings_tool_button, pendingIntent00);
                        contentView.setOnClickPendingIntent(R.id.show_service_button, pendingIntent01);
                        contentView.setOnClickPendingIntent(R.id.hide_service_button, pendingIntent02);
                        // The same icon resolution is repeated for the image inside the custom
                        // layout.
                        int iconIndex2 = sp.getInt("statusbar_icon_index", -1);
                        int iconId2 = sp.getInt("statusbar_icon", R.drawable.statusbaricon1);
                        if (iconIndex2 >= 0) {
                            if (iconIndex2 < PrefsBackup.PERMISSION_ICONS.length) {
                                iconId2 = PrefsBackup.PERMISSION_ICONS[iconIndex2];
                            } else {
                                iconId2 = R.drawable.statusbaricon1;
                            }
                        }
                        try {
                            getResources().getDrawable(iconId2);
                        } catch (Resources.NotFoundException e) {
                            iconId2 = R.drawable.statusbaricon1;
                        }
                        contentView.setImageViewResource(R.id.icon_image_view, iconId2);
                        builder.setContent(contentView);
                        builder.setContentTitle(getString(R.string.menu_service));
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= 26) {
                            builder.setChannelId("com.lansator.sublauncher.Service");
                        }
                        Notification notification = builder.build();
                        // Below API 14 the notification's contentIntent opens settings. From 14 it
                        // is also posted through NotificationManager with id 1, the id
                        // startForeground reuses, so both refer to one notification.
                        if (Build.VERSION.SDK_INT < 14) {
                            notification.contentIntent = pendingIntent00;
                        } else {
                            manager.notify(1, notification);
                        }
                        startForeground(1, notification);
                    } else {
                        enterForegroundBriefly();
                    }
                    Logger.logWithCaller(Log.ERROR, "MainService onStartCommand! Action.START_SERVICE");
                    // mainReceiver hears these broadcasts only from this point; the early return
                    // for a missing overlay permission skips the registration.
                    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction("com.lansator.sublauncher.controller.MainService.stop_service");
                    filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(mainReceiver, filter);
                    Logger.logWithCaller(Log.ERROR, "MainService registerReceiver Receiver!");
                    // Either blacklist toggle starts both watcher threads, through a separate
                    // start command, the same path the screen-on receiver uses to restart them.
                    boolean barEnabled = sp.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
                    boolean iconEnabled = sp.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
                    if (barEnabled || iconEnabled) {
                        Intent monitorIntent = new Intent(this, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                        startService(monitorIntent);
                    }
                    // The keyboard watcher also starts through its own action.
                    boolean swEnabled = sp.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false);
                    if (swEnabled) {
                        Intent monitorIntent = new Intent(this, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor");
                        startService(monitorIntent);
                    }
                    // A one-shot flag: it is cleared and committed before the settings screen
                    // opens, so only one start after the flag is set shows that screen.
                    boolean restartAtBoot = sp.getBoolean("start_settings_page_at_service_restart", false);
                    if (restartAtBoot) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("start_settings_page_at_service_restart", false);
                        editor.commit();
                        Handler handler2 = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
                                settingsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                settingsIntent.setClassName("com.lansator.sublauncher", "com.lansator.sublauncher.settings.SettingsTabControllerActivity");
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(settingsIntent);
                            }
                        };
                        // Runs 100 ms later on the main thread, after the current command has
                        // returned.
                        handler2.postDelayed(runnable, 100L);
                    }
                    // Rebuilds bars and icons from preferences while service_start is on, and
                    // rewrites the anchor flags.
                    refreshStatusBarAnchor(intent);
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.stop_service") == 0) {
                    Logger.logWithCaller(Log.ERROR, "MainService onStartCommand! Action.STOP_SERVICE");
                    // Stops everything the start action set up; stopSelf then leads to onDestroy,
                    // which repeats the cleanup for anything left.
                    if (logcatMonitor != null) {
                        logcatMonitor.interrupt();
                        logcatMonitor = null;
                    }
                    if (topPackageMonitor != null) {
                        topPackageMonitor.interrupt();
                        topPackageMonitor = null;
                        // topPackage is reset under the lock the watchers use, so a later watcher
                        // treats any foreground package as new.
                        synchronized (MainService.class) {
                            topPackage = "";
                        }
                    }
                    if (softKeyboardThread != null) {
                        softKeyboardThread.interrupt();
                        softKeyboardThread = null;
                    }
                    // Cancels a pending end of a timed hide so it cannot recompute visibility
                    // after the overlays are gone.
                    handler.removeCallbacks(hideRunnable);
                    removeAllOverlays();
                    unbindHelperService();
                    stopSelf();
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.show_statusbar_icon") == 0) {
                    // Rebuilds the ongoing notification without touching any overlay; the steps
                    // match the start branch.
                    int iconIndex = sp.getInt("statusbar_icon_index", -1);
                    int iconId = sp.getInt("statusbar_icon", R.drawable.statusbaricon1);
                    if (iconIndex >= 0) {
                        if (iconIndex < PrefsBackup.PERMISSION_ICONS.length) {
                            iconId = PrefsBackup.PERMISSION_ICONS[iconIndex];
                        } else {
                            iconId = R.drawable.statusbaricon1;
                        }
                    }
                    try {
                        getResources().getDrawable(iconId);
                    } catch (Resources.NotFoundException e) {
                        iconId = R.drawable.statusbaricon1;
                    }
                    // Uses the fixed text only when the intent has no extras at all; with extras
                    // but no statusbar_message key the ticker is empty.
                    String message = "Service running";
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        message = bundle.getString("statusbar_message", "");
                    }
                    createServiceChannel();
                    NotificationCompat.Builder builder;
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder = new NotificationCompat.Builder(getApplicationContext(), "com.lansator.sublauncher.Service");
                    } else {
                        builder = new NotificationCompat.Builder(getApplicationContext());
                        builder.setPriority(1);
                    }
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(iconId);
                    builder.setTicker(message);
                    Intent intent00 = new Intent(getApplicationContext(), StartSettingsPageFromStatusbarActivity.class);
                    PendingIntent pendingIntent00 = PendingIntent.getActivity(getApplicationContext(), 0, intent00, PendingIntent.FLAG_CANCEL_CURRENT);
                    Intent intent01 = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                    intent01.putExtra("show", true);
                    PendingIntent pendingIntent01 = PendingIntent.getActivity(getApplicationContext(), 0, intent01, PendingIntent.FLAG_CANCEL_CURRENT);
                    Intent intent02 = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                    intent02.putExtra("show", false);
                    PendingIntent pendingIntent02 = PendingIntent.getActivity(getApplicationContext(), 1, intent02, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setOngoing(true);
                    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                    contentView.setOnClickPendingIntent(R.id.settings_tool_button, pendingIntent00);
                    contentView.setOnClickPendingIntent(R.id.show_service_button, pendingIntent01);
                    contentView.setOnClickPendingIntent(R.id.hide_service_button, pendingIntent02);
                    int iconIndex2 = sp.getInt("statusbar_icon_index", -1);
                    int iconId2 = sp.getInt("statusbar_icon", R.drawable.statusbaricon1);
                    if (iconIndex2 >= 0) {
                        if (iconIndex2 < PrefsBackup.PERMISSION_ICONS.length) {
                            iconId2 = PrefsBackup.PERMISSION_ICONS[iconIndex2];
                        } else {
                            iconId2 = R.drawable.statusbaricon1;
                        }
                    }
                    try {
                        getResources().getDrawable(iconId2);
                    } catch (Resources.NotFoundException e) {
                        iconId2 = R.drawable.statusbaricon1;
                    }
                    contentView.setImageViewResource(R.id.icon_image_view, iconId2);
                    builder.setContent(contentView);
                    builder.setContentTitle(getString(R.string.menu_service));
                    // Unlike start, the channel id is given only through the builder constructor
                    // here.
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = builder.build();
                    if (Build.VERSION.SDK_INT < 14) {
                        notification.contentIntent = pendingIntent00;
                    } else {
                        manager.notify(1, notification);
                    }
                    startForeground(1, notification);
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.hide_statusbar_icon") == 0) {
                    // Leaves foreground and removes the notification while the service keeps
                    // running.
                    stopForeground(true);
                } else if (intentAction.compareTo("show") == 0) {
                    // The same permission guard as start, except that this branch does not enter
                    // foreground.
                    if (canDrawOverlays() == false) {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(permissionIntent);
                        Intent newIntent = new Intent("com.lansator.sublauncher.controller.MainService.stop_service");
                        sendBroadcast(newIntent);
                        return Service.START_STICKY;
                    }
                    // Rebinding is skipped while already bound; the rebuild then applies the
                    // current preferences.
                    bindHelperService();
                    refreshStatusBarAnchor(intent);
                } else if (intentAction.compareTo("hide") == 0) {
                    // Hides bars and icons, optionally bringing them back after the hide_seconds
                    // delay.
                    hideTemporarily(intent);
                    launcherOpen = false;
                } else if (intentAction.compareTo("open") == 0) {
                    // Decodes the action extra into a launcher opening or an item launch.
                    handleOpenAction(intent);
                } else if (intentAction.compareTo("close") == 0) {
                    // Restores bars and icons for the current rotation and removes the launcher
                    // and background windows.
                    closeAllOverlays(intent);
                    if (itemCache != null) {
                        itemCache.size();
                    }
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor") == 0) {
                    // Needs API 14; a running watcher is stopped and replaced, since a thread that
                    // has run cannot be started again.
                    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                        if (softKeyboardThread != null) {
                            softKeyboardThread.interrupt();
                            softKeyboardThread = null;
                        }
                        if (softKeyboardThread == null) {
                            softKeyboardThread = new SoftKeyboardMonitorThread();
                            softKeyboardThread.setDaemon(true);
                        }
                        // A new thread is never alive; IllegalThreadStateException from a double
                        // start is ignored.
                        if (softKeyboardThread.isAlive() == false) {
                            try {
                                softKeyboardThread.start();
                            } catch (IllegalThreadStateException e) {
                            }
                        }
                    }
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.stop_softkeyboard_monitor") == 0) {
                    if (softKeyboardThread != null) {
                        softKeyboardThread.interrupt();
                        softKeyboardThread = null;
                    }
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor") == 0) {
                    // Restarts both watchers: the old ones are interrupted and nulled and
                    // topPackage is cleared before fresh threads start. The threads start before
                    // loadBlacklists runs, and the shared lock keeps them from reading a
                    // half-built list.
                    if (logcatMonitor != null) {
                        logcatMonitor.interrupt();
                        logcatMonitor = null;
                    }
                    if (topPackageMonitor != null) {
                        topPackageMonitor.interrupt();
                        topPackageMonitor = null;
                        synchronized (MainService.class) {
                            topPackage = "";
                        }
                    }
                    if (logcatMonitor == null) {
                        logcatMonitor = new LogcatMonitorThread();
                        logcatMonitor.setDaemon(true);
                    }
                    if (logcatMonitor.isAlive() == false) {
                        try {
                            logcatMonitor.start();
                        } catch (IllegalThreadStateException e) {
                        }
                    }
                    if (topPackageMonitor == null) {
                        topPackageMonitor = new TopPackageMonitorThread();
                        topPackageMonitor.setDaemon(true);
                    }
                    if (topPackageMonitor.isAlive() == false) {
                        try {
                            topPackageMonitor.start();
                        } catch (IllegalThreadStateException e) {
                        }
                    }
                    loadBlacklists();
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.stop_blacklist_monitor") == 0) {
                    // Stops both watchers; bars and icons keep whatever visibility they have at
                    // that moment.
                    if (logcatMonitor != null) {
                        logcatMonitor.interrupt();
                        logcatMonitor = null;
                    }
                    if (topPackageMonitor != null) {
                        topPackageMonitor.interrupt();
                        topPackageMonitor = null;
                        synchronized (MainService.class) {
                            topPackage = "";
                        }
                    }
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.change_blacklist") == 0) {
                    // Reloads the lists without restarting the threads; the polling watcher
                    // applies them only when the foreground package next changes, and the logcat
                    // watcher on the next launch line.
                    loadBlacklists();
                } else if (intentAction.compareTo("start_tile") == 0) {
                    // Opens the launcher with the extras of this intent.
                    startLauncherFromTile(intent);
                } else if (intentAction.compareTo("jump_tile") == 0) {
                    // Moves an open launcher to the launcher_page extra; does nothing while the
                    // launcher is closed.
                    jumpToLauncherPage(intent);
                } else if (intentAction.compareTo("close_tile") == 0) {
                    closeAllOverlays(intent);
                    if (itemCache != null) {
                        itemCache.size();
                    }
                } else if (intentAction.compareTo("previous_app") == 0) {
                    // launcherOpen is cleared before another app is brought to the front.
                    launcherOpen = false;
                    switchToPreviousApp();
                } else if (intentAction.compareTo("bar_top") == 0) {
                    // Rebuilds all bars and icons; before API 26 refreshOverlays uses
                    // TYPE_SYSTEM_ERROR rather than the TYPE_SYSTEM_ALERT of the normal rebuild.
                    refreshOverlays(intent);
                } else if (intentAction.compareTo("show_notification_bar") == 0) {
                    // true expands the notification shade and false collapses it.
                    toggleStatusBarPanel(intent, true);
                } else if (intentAction.compareTo("hide_notification_bar") == 0) {
                    toggleStatusBarPanel(intent, false);
                } else if (intentAction.compareTo("open_settings_panel") == 0) {
                    // Opens the quick-settings panel where the platform allows it.
                    expandSettingsPanel(intent);
                } else if (intentAction.compareTo("SWITCH_FORCE_NOTIFICATION_BAR") == 0) {
                    // Flips the force-status-bar preference and rebuilds.
                    toggleForceStatusBar(intent);
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.start_black_filter") == 0) {
                    // Same steps as the filter block of the start branch: remove the old filter,
                    // then add a new one if the preference is on.
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (blackFilterView != null) {
                        windowManager.removeView(blackFilterView);
                        blackFilterView = null;
                    }
                    boolean enabled = sp.getBoolean("black_filter_enabled", false);
                    if (enabled) {
                        blackFilterView = LayoutInflater.from(this).inflate(R.layout.overlay_black_filter, null);
                        int ratio = sp.getInt("black_filter_ratio", 0);
                        int color = sp.getInt("black_filter_color", 0xff000000);
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        blackFilterView.setBackgroundColor(Color.argb(ratio, red, green, blue));
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY),
                                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        : WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT);
                        windowManager.addView(blackFilterView, params);
                    }
                } else if (intentAction.compareTo("com.lansator.sublauncher.controller.MainService.stop_black_filter") == 0) {
                    // Removes the filter window if one exists.
                    if (blackFilterView != null) {
                        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        windowManager.removeView(blackFilterView);
                        blackFilterView = null;
                    }
                } else if (intentAction.compareTo("temp_shift_bar_position") == 0) {
                    // Puts the chosen bar into temporary position mode.
                    shiftBarPosition(intent);
                } else if (intentAction.compareTo("temp_mark_bar") == 0) {
                    // Turns on the temporary mark of the chosen bar.
                    markBarTemp(intent);
                } else if (intentAction.compareTo("floating_icon_start_size_change_mode") == 0) {
                    // Starts resize mode on the chosen floating icon.
                    startFloatingIconResize(intent);
                } else if (intentAction.compareTo("floating_icon_reset_size_position") == 0) {
                    // Resets size and position of the chosen floating icon.
                    resetFloatingIconSize(intent);
                } else if (intentAction.compareTo("hide_ignition_bars_blacklist") == 0) {
                    // Hides bars; with the link preference on, the anchor also drops
                    // FLAG_FORCE_NOT_FULLSCREEN while they are hidden.
                    hideIgnitionBars();
                    boolean enabled = sp.getBoolean("sidelauncher_blacklist_link_statusbar_always_show", false);
                    if (enabled) {
                        updateStatusBarAnchorFlags(true);
                    }
                } else if (intentAction.compareTo("show_ignition_bars_blacklist") == 0) {
                    // Restores bars only while service_start is set, computing visibility from
                    // each slot's enabled and orientation settings alone; with the link preference
                    // on, the anchor gets its force flag back.
                    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int rotation = display.getRotation();
                    Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
                    boolean serviceStart = sp.getBoolean("service_start", false);
                    if (serviceStart) {
                        updateBarVisibility(isPortrait);
                        boolean enabled = sp.getBoolean("sidelauncher_blacklist_link_statusbar_always_show", false);
                        if (enabled) {
                            updateStatusBarAnchorFlags(false);
                        }
                    }
                } else if (intentAction.compareTo("hide_floating_icons_blacklist") == 0) {
                    // Same as the bar hide, for floating icons.
                    hideFloatingIcons();
                    boolean enabled = sp.getBoolean("sidelauncher_blacklist_link_statusbar_always_show", false);
                    if (enabled) {
                        updateStatusBarAnchorFlags(true);
                    }
                } else if (intentAction.compareTo("show_floating_icons_blacklist") == 0) {
                    // Same as the bar show, for floating icons.
                    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int rotation = display.getRotation();
                    Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
                    boolean serviceStart = sp.getBoolean("service_start", false);
                    if (serviceStart) {
                        updateFloatingIconVisibility(isPortrait);
                        boolean enabled = sp.getBoolean("sidelauncher_blacklist_link_statusbar_always_show", false);
                        if (enabled) {
                            updateStatusBarAnchorFlags(false);
                        }
                    }
                } else if (intentAction.compareTo("enable_switch_bar_icon") == 0) {
                    // Flips one bar or icon enabled preference.
                    toggleBarIcon(intent);
                } else if (intentAction.compareTo("uninstall_notification") == 0) {
                }
            }
        }
        // Both receivers are registered by the first command of any kind, including the null
        // intent of a sticky restart, and stay until onDestroy.
        if (configReceiver == null) {
            configReceiver = new ConfigScreenReceiver();
            IntentFilter configIntentFilter1 = new IntentFilter();
            configIntentFilter1.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            configIntentFilter1.addAction(Intent.ACTION_SCREEN_ON);
            configIntentFilter1.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(configReceiver, configIntentFilter1);
        }
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
            // Package broadcasts carry a package: URI as data, so the filter needs this scheme to
            // match them.
            IntentFilter configIntentFilter2 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            configIntentFilter2.addAction(Intent.ACTION_PACKAGE_REMOVED);
            configIntentFilter2.addDataScheme("package");
            registerReceiver(packageReceiver, configIntentFilter2);
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logWithCaller(Log.ERROR, "MainService#onUnbind: " + intent);
        return super.onUnbind(intent);
    }

    /**
     * Connection to MainHelperService: connecting asks this service to show its overlays, and
     * losing the helper removes them and binds again.
     */
    private ServiceConnection helperConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logWithCaller(Log.ERROR, "MainService Activity:onServiceConnected:" + name);
            // Goes through startService rather than calling the show code directly, so it passes
            // the overlay-permission check in onStartCommand.
            Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
            serviceIntent.setAction("show");
            startService(serviceIntent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Overlays are removed first; a successful reconnect sends show, which rebuilds them.
            removeAllOverlays();
            Logger.logWithCaller(Log.ERROR, "MainService Activity:onServiceDisconnected:" + name);
            // Unbinding first resets helperBound, so bindHelperService actually binds again.
            unbindHelperService();
            bindHelperService();
        }
    };

    /**
     * Starts the helper as well as binding it, so it keeps running after an unbind; repeated calls
     * do nothing while bound.
     */
    void bindHelperService() {
        if (!helperBound) {
            Logger.logWithCaller(Log.ERROR, "MainService bindService");
            Intent helperServiceIntent = new Intent(getApplicationContext(), MainHelperService.class);
            startService(helperServiceIntent);
            bindService(helperServiceIntent, helperConnection, Context.BIND_AUTO_CREATE);
            helperBound = true;
        }
    }

    /**
     * Does nothing unless bindHelperService bound the connection.
     */
    void unbindHelperService() {
        if (helperBound) {
            Logger.logWithCaller(Log.ERROR, "MainService unbindService");
            unbindService(helperConnection);
            helperBound = false;
        }
    }

    /**
     * Replaces every bar slot with a fresh one holding window defaults and six empty item slots,
     * then loads the actions; nothing carries over from an earlier service instance in this
     * process.
     */
    void initIgnitionBars(Context appContext) {
        if (ignitionBars != null) {
            int count = ignitionBars.length;
            for (int i = 0; i < count; i++) {
                ignitionBars[i] = new IgnitionBarSlot();
                IgnitionBarSlot slot = ignitionBars[i];
                if (slot != null) {
                    slot.enabled = false;
                    slot.orientationControl = 0;
                    slot.slotIndex = i;
                    // WRAP_CONTENT lets each bar view size its own window.
                    slot.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    slot.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    slot.layoutParams.format = PixelFormat.TRANSLUCENT;
                    // Window type used before configureIgnitionBar overwrites it with the
                    // rebuild's layer type.
                    slot.layoutParams.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    slot.layoutParams.setTitle("SideLauncher");
                    slot.items = new ItemAction[6];
                }
            }
            loadIgnitionBarItems(appContext);
        }
    }

    /**
     * Same reset for the floating icons, with slot numbers offset by 10 and seven item slots each,
     * then loads their actions.
     */
    void initFloatingIcons(Context appContext) {
        if (floatingIcons != null) {
            int count = floatingIcons.length;
            for (int i = 0; i < count; i++) {
                floatingIcons[i] = new FloatingIconSlot();
                FloatingIconSlot slot = floatingIcons[i];
                if (slot != null) {
                    slot.enabled = false;
                    slot.orientationControl = 0;
                    slot.fixedPositionX = false;
                    slot.fixedPositionY = false;
                    slot.longPressDuration = 20;
                    slot.flickSensitivity = 40;
                    slot.transparency = 100;
                    slot.backgroundColor = 0x00000000;
                    slot.hapticsFeedback = false;
                    slot.vibrationTime = 50;
                    slot.effect = false;
                    // The offset of 10 keeps icon touch indexes apart from bar indexes 0 to 3.
                    slot.slotIndex = i + 10;
                    slot.items = new ItemAction[7];
                }
            }
            loadFloatingIconConfig(appContext);
        }
    }

    /**
     * Returns null when number is at or past the array length.
     */
    public static IgnitionBarSlot getIgnitionBar(int number) {
        IgnitionBarSlot slot = null;
        if (ignitionBars != null && number < ignitionBars.length) {
            slot = ignitionBars[number];
        }
        return slot;
    }

    /**
     * Reloads every bar action and then the two quick actions from the registered_app table, one
     * query per item. Bar i uses local_index 1000 + 100 * i + 1 + item, so bar 0 item 0 is 1001
     * and bar 3 item 5 is 1306; quick items use 2001 and 2002. A database that cannot be opened
     * ends the whole method, leaving the remaining items and the quick items as they were.
     */
    public static void loadIgnitionBarItems(Context appContext) {
        if (ignitionBars != null) {
            int start;
            int len = ignitionBars.length;
            for (int i = 0; i < len; i++) {
                // Missing slots are created here too, so this static method also works when called
                // before initIgnitionBars.
                if (ignitionBars[i] == null) {
                    ignitionBars[i] = new IgnitionBarSlot();
                    ignitionBars[i].enabled = false;
                    ignitionBars[i].orientationControl = 0;
                    ignitionBars[i].slotIndex = i;
                    ignitionBars[i].layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    ignitionBars[i].layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    ignitionBars[i].layoutParams.format = PixelFormat.TRANSLUCENT;
                    ignitionBars[i].layoutParams.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    ignitionBars[i].layoutParams.setTitle("SideLauncher");
                    ignitionBars[i].items = new ItemAction[6];
                }
                IgnitionBarSlot slot = ignitionBars[i];
                if (slot != null) {
                    switch (i) {
                        default:
                            start = -1;
                            break;
                        case 0:
                            start = 1000;
                            break;
                        case 1:
                            start = 1100;
                            break;
                        case 2:
                            start = 1200;
                            break;
                        case 3:
                            start = 1300;
                            break;
                    }
                    // Only indexes 0 to 3 have a base; any other index keeps -1 and loads nothing.
                    if (start > 0) {
                        for (int number = 0; number < 6; number++) {
                            // -2 stays when no row matches and marks the item as empty.
                            int itemType = -2;
                            int needConfirmation = 0;
                            int local_index = start + 1 + number;
                            SQLiteDatabase db;
                            String jsonString = null;
                            String appName = "";
                            Intent actionIntent = null;
                            // A fresh helper is opened and closed for every item.
                            RegisteredAppDbHelper dbHelper = new RegisteredAppDbHelper(appContext);
                            try {
                                db = dbHelper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                dbHelper.close();
                                return;
                            }
                            Cursor cursor = null;
                            try {
                                cursor = db.query("registered_app",
                                        null,
                                        "local_index = ?",
                                        new String[]{String.valueOf(local_index)},
                                        null, // GROUP BY
                                        null, // HAVING
                                        null);
                                // Only the first matching row is used.
                                if (cursor != null) {
                                    if (cursor.moveToFirst() == true) {
                                        itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
                                        needConfirmation = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
                                        jsonString = cursor.getString(cursor.getColumnIndex("intent"));
                                        appName = cursor.getString(cursor.getColumnIndex("app_name"));
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            dbHelper.close();
                            // A null or unparsable intent leaves actionIntent null; the item then
                            // keeps its type but launches nothing, because every launch path
                            // checks the intent for null.
                            if (jsonString != null) {
                                try {
                                    actionIntent = Intent.parseUri(jsonString, 0);
                                    if (actionIntent != null) {
                                        // Tags the intent with its slot number and display name so
                                        // code receiving it can tell which item was used.
                                        actionIntent.putExtra("lansator_local_index", local_index);
                                        actionIntent.putExtra("launch_app_name", appName);
                                    }
                                } catch (URISyntaxException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Existing ItemAction objects are updated in place, so references held
                            // elsewhere see the new values.
                            if (slot.items[number] == null) {
                                slot.items[number] = new ItemAction();
                            }
                            if (slot.items[number] != null) {
                                slot.items[number].itemType = itemType;
                                slot.items[number].needConfirmation = needConfirmation;
                                slot.items[number].intent = actionIntent;
                            }
                        }
                    }
                }
            }
        }
        // The quick actions load only when no early return happened in the bar loop above.
        int count = 2;
        for (int number = 0; number < count; number++) {
            int itemType = -2;
            int needConfirmation = 0;
            // number 0 and 1 give local_index 2001 and 2002.
            int local_index = number + 2001;
            SQLiteDatabase db;
            String jsonString = null;
            String appName = "";
            Intent actionIntent = null;
            RegisteredAppDbHelper dbHelper = new RegisteredAppDbHelper(appContext);
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                dbHelper.close();
                return;
            }
            Cursor cursor = null;
            try {
                cursor = db.query("registered_app",
                        null,
                        "local_index = ?",
                        new String[]{String.valueOf(local_index)},
                        null, // GROUP BY
                        null, // HAVING
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst() == true) {
                        itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
                        needConfirmation = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
                        jsonString = cursor.getString(cursor.getColumnIndex("intent"));
                        appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dbHelper.close();
            if (jsonString != null) {
                try {
                    actionIntent = Intent.parseUri(jsonString, 0);
                    if (actionIntent != null) {
                        actionIntent.putExtra("lansator_local_index", local_index);
                        actionIntent.putExtra("launch_app_name", appName);
                    }
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            if (quickItems[number] == null) {
                quickItems[number] = new ItemAction();
            }
            if (quickItems[number] != null) {
                quickItems[number].itemType = itemType;
                quickItems[number].needConfirmation = needConfirmation;
                quickItems[number].intent = actionIntent;
            }
        }
    }

    /**
     * Loads seven actions per floating icon with the same query pattern. local_index is 3000 + 100
     * * i + 20 + item, so icon 0 item 0 is 3020 and icon 3 item 6 is 3326; a database that cannot
     * be opened ends the method.
     */
    public static void loadFloatingIconConfig(Context appContext) {
        if (floatingIcons != null) {
            int count = floatingIcons.length;
            for (int i = 0; i < count; i++) {
                // Creates missing slots so the loader also works before initFloatingIcons has run.
                if (floatingIcons[i] == null) {
                    floatingIcons[i] = new FloatingIconSlot();
                    floatingIcons[i].enabled = false;
                    floatingIcons[i].orientationControl = 0;
                    floatingIcons[i].fixedPositionX = false;
                    floatingIcons[i].fixedPositionY = false;
                    floatingIcons[i].longPressDuration = 20;
                    floatingIcons[i].flickSensitivity = 40;
                    floatingIcons[i].transparency = 100;
                    floatingIcons[i].backgroundColor = 0x00000000;
                    floatingIcons[i].effect = false;
                    floatingIcons[i].slotIndex = i + 10;
                    floatingIcons[i].items = new ItemAction[7];
                }
                FloatingIconSlot slot = floatingIcons[i];
                if (slot != null) {
                    int start;
                    switch (i) {
                        default:
                            start = -1;
                            break;
                        case 0:
                            start = 3000;
                            break;
                        case 1:
                            start = 3100;
                            break;
                        case 2:
                            start = 3200;
                            break;
                        case 3:
                            start = 3300;
                            break;
                    }
                    // Only indexes 0 to 3 have a base; other indexes load nothing.
                    if (start > 0) {
                        int ITEM_COUNT = 7;
                        for (int number = 0; number < ITEM_COUNT; number++) {
                            int itemType = -2;
                            int needConfirmation = 0;
                            int local_index = start + 20 + number;
                            SQLiteDatabase db;
                            String jsonString = null;
                            String appName = "";
                            Intent actionIntent = null;
                            RegisteredAppDbHelper dbHelper = new RegisteredAppDbHelper(appContext);
                            try {
                                db = dbHelper.getWritableDatabase();
                            } catch (SQLiteException e) {
                                dbHelper.close();
                                return;
                            }
                            Cursor cursor = null;
                            try {
                                cursor = db.query("registered_app",
                                        null,
                                        "local_index = ?",
                                        new String[]{String.valueOf(local_index)},
                                        null, // GROUP BY
                                        null, // HAVING
                                        null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst() == true) {
                                        itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
                                        needConfirmation = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
                                        jsonString = cursor.getString(cursor.getColumnIndex("intent"));
                                        appName = cursor.getString(cursor.getColumnIndex("app_name"));
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            dbHelper.close();
                            // As for the bars, an unparsable intent leaves the item unlaunchable.
                            if (jsonString != null) {
                                try {
                                    actionIntent = Intent.parseUri(jsonString, 0);
                                    if (actionIntent != null) {
                                        actionIntent.putExtra("lansator_local_index", local_index);
                                        actionIntent.putExtra("launch_app_name", appName);
                                    }
                                } catch (URISyntaxException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (slot.items[number] == null) {
                                slot.items[number] = new ItemAction();
                            }
                            if (slot.items[number] != null) {
                                slot.items[number].itemType = itemType;
                                slot.items[number].needConfirmation = needConfirmation;
                                slot.items[number].intent = actionIntent;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the single action stored at local_index 4000 into previousAppItem, which open action
     * code 4000 launches; below API 16 the item is null and nothing loads.
     */
    public static void loadPreviousAppItem(Context appContext) {
        if (previousAppItem != null) {
            int itemType = -2;
            int needConfirmation = 0;
            int local_index = 4000;
            SQLiteDatabase db;
            String jsonString = null;
            String appName = "";
            Intent actionIntent = null;
            RegisteredAppDbHelper dbHelper = new RegisteredAppDbHelper(appContext);
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                dbHelper.close();
                return;
            }
            Cursor cursor = null;
            try {
                cursor = db.query("registered_app",
                        null,
                        "local_index = ?",
                        new String[]{String.valueOf(local_index)},
                        null, // GROUP BY
                        null, // HAVING
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst() == true) {
                        itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
                        needConfirmation = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
                        jsonString = cursor.getString(cursor.getColumnIndex("intent"));
                        appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dbHelper.close();
            if (jsonString != null) {
                try {
                    actionIntent = Intent.parseUri(jsonString, 0);
                    if (actionIntent != null) {
                        actionIntent.putExtra("lansator_local_index", local_index);
                        actionIntent.putExtra("launch_app_name", appName);
                    }
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            // With no matching row this resets the item to type -2 with no intent.
            previousAppItem.itemType = itemType;
            previousAppItem.needConfirmation = needConfirmation;
            previousAppItem.intent = actionIntent;
        }
    }

    /**
     * Removes bar, icon and anchor windows and nulls their references so a rebuild starts clean;
     * the launcher, background and filter windows are left alone.
     */
    private void removeAllOverlays() {
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (int i = 0; i < ignitionBars.length; i++) {
            IgnitionBarSlot slot = ignitionBars[i];
            if (slot != null) {
                if (slot.primaryBar != null) {
                    removeOverlayView(windowManager, slot.primaryBar);
                    slot.primaryBar = null;
                }
                if (slot.secondaryBar != null) {
                    removeOverlayView(windowManager, slot.secondaryBar);
                    slot.secondaryBar = null;
                }
            }
        }
        for (int i = 0; i < floatingIcons.length; i++) {
            FloatingIconSlot slot = floatingIcons[i];
            if (slot != null) {
                if (slot.iconView != null) {
                    removeOverlayView(windowManager, slot.iconView);
                    slot.iconView = null;
                }
            }
        }
        if (statusBarAnchorView != null) {
            windowManager.removeView(statusBarAnchorView);
            statusBarAnchorView = null;
        }
    }

    public static void logMessage(final String message) {
    }

    /**
     * Static receiver for configuration and screen-state broadcasts. A configuration change
     * recomputes bar and icon visibility for the new orientation, relayouts the bars and then
     * sends show, which rebuilds them from preferences. Screen on and off start or stop the
     * watcher threads through service actions when their preferences are enabled.
     */
    private static class ConfigScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handled for any configuration change, since this broadcast carries no detail of what
            // changed.
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // Uses the resource configuration's orientation; an undefined orientation matches
                // neither case and only sends show.
                switch (context.getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        for (int i = 0; i < ignitionBars.length; i++) {
                            IgnitionBarSlot slot = ignitionBars[i];
                            if (slot != null) {
                                if (slot.primaryBar != null) {
                                    int visibility = View.INVISIBLE;
                                    if (slot.enabled) {
                                        // Portrait: visible when the slot is enabled and set for
                                        // both orientations or portrait only.
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.primaryBar.setVisibility(visibility);
                                    // relayout fits the bar to the new screen size with the stored
                                    // factors.
                                    slot.primaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                                    // The bar's first child follows only the enabled flag, not the
                                    // orientation setting.
                                    if (slot.primaryBar.getChildCount() > 0) {
                                        slot.primaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                                if (slot.secondaryBar != null) {
                                    int visibility = View.INVISIBLE;
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.secondaryBar.setVisibility(visibility);
                                    slot.secondaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                                    if (slot.secondaryBar.getChildCount() > 0) {
                                        slot.secondaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < floatingIcons.length; i++) {
                            FloatingIconSlot slot = floatingIcons[i];
                            if (slot != null) {
                                if (slot.iconView != null) {
                                    // Hidden icons use GONE, hidden bars INVISIBLE.
                                    int visibility = View.GONE;
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.iconView.setVisibility(visibility);
                                }
                            }
                        }
                        // The launcher window, if open, is laid out again for the new orientation.
                        if (launcherView != null) {
                            launcherView.refreshLayout();
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        for (int i = 0; i < ignitionBars.length; i++) {
                            IgnitionBarSlot slot = ignitionBars[i];
                            if (slot != null) {
                                if (slot.primaryBar != null) {
                                    int visibility = View.INVISIBLE;
                                    if (slot.enabled) {
                                        // Landscape tests 2 instead of 1.
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.primaryBar.setVisibility(visibility);
                                    slot.primaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                                    if (slot.primaryBar.getChildCount() > 0) {
                                        slot.primaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                                if (slot.secondaryBar != null) {
                                    int visibility = View.INVISIBLE;
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.secondaryBar.setVisibility(visibility);
                                    slot.secondaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                                    if (slot.secondaryBar.getChildCount() > 0) {
                                        slot.secondaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < floatingIcons.length; i++) {
                            FloatingIconSlot slot = floatingIcons[i];
                            if (slot != null) {
                                if (slot.iconView != null) {
                                    int visibility = View.GONE;
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                    slot.iconView.setVisibility(visibility);
                                }
                            }
                        }
                        if (launcherView != null) {
                            launcherView.refreshLayout();
                        }
                        break;
                }
                // show rebuilds every bar and icon window from preferences after this in-place
                // update.
                sendShowIntent(context);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int rotation = display.getRotation();
                    // Screen on uses display rotation rather than resource orientation and does
                    // not relayout the bars.
                    Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
                    for (int i = 0; i < ignitionBars.length; i++) {
                        IgnitionBarSlot slot = ignitionBars[i];
                        if (slot != null) {
                            if (slot.primaryBar != null) {
                                int visibility = View.INVISIBLE;
                                if (isPortrait) {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                } else {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                }
                                slot.primaryBar.setVisibility(visibility);
                                if (slot.primaryBar.getChildCount() > 0) {
                                    slot.primaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                            if (slot.secondaryBar != null) {
                                int visibility = View.INVISIBLE;
                                if (isPortrait) {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                } else {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                }
                                slot.secondaryBar.setVisibility(visibility);
                                if (slot.secondaryBar.getChildCount() > 0) {
                                    slot.secondaryBar.getChildAt(0).setVisibility(slot.enabled ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < floatingIcons.length; i++) {
                        FloatingIconSlot slot = floatingIcons[i];
                        if (slot != null) {
                            if (slot.iconView != null) {
                                int visibility = View.GONE;
                                if (isPortrait) {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                } else {
                                    if (slot.enabled) {
                                        if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                            visibility = View.VISIBLE;
                                        }
                                    }
                                }
                                slot.iconView.setVisibility(visibility);
                            }
                        }
                    }
                }
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean barEnabled = sp.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
                    boolean iconEnabled = sp.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
                    // Watchers restart only for the toggles that are on; the blacklist start
                    // action also reloads the lists.
                    if (barEnabled || iconEnabled) {
                        Intent monitorIntent = new Intent(context, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                        context.startService(monitorIntent);
                    }
                    boolean swEnabled = sp.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false);
                    if (swEnabled) {
                        Intent monitorIntent = new Intent(context, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor");
                        context.startService(monitorIntent);
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                {
                    // Screen off stops the watchers for the toggles that are on and screen on
                    // starts them again, so no polling runs while the screen is off.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean barEnabled = sp.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
                    boolean iconEnabled = sp.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
                    if (barEnabled || iconEnabled) {
                        Intent monitorIntent = new Intent(context, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_blacklist_monitor");
                        context.startService(monitorIntent);
                    }
                    boolean swEnabled = sp.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false);
                    if (swEnabled) {
                        Intent monitorIntent = new Intent(context, MainService.class);
                        monitorIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_softkeyboard_monitor");
                        context.startService(monitorIntent);
                    }
                }
            }
        }
    }

    /**
     * On any package install or removal, sets two stored update markers to 0; code that reads
     * these keys sees the reset on its next read.
     */
    private static class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                // commit writes synchronously, before onReceive returns.
                editor.putLong("sidelauncher_applist_db_update_flag", 0L);
                editor.putLong("sidelauncher_blacklist_applist_db_update_flag", 0L);
                editor.commit();
            }
        }
    }

    /**
     * Hides and disables the view first, so it stops showing and reacting even if removal fails.
     * Removal is tried only while the view has a parent, and a view the window manager no longer
     * holds is ignored.
     */
    private void removeOverlayView(WindowManager windowManager, View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            view.setEnabled(false);
            if (view.getParent() != null) {
                try {
                    windowManager.removeView(view);
                } catch (IllegalArgumentException e) {
                    // java.lang.IllegalArgumentException: View not attached to window manager
                    e.fillInStackTrace();
                }
            }
        }
    }

    /**
     * Packs a launcher request into an open action. As handleOpenAction decodes it, action -1
     * opens the launcher, 4000 runs the previous-app action, 1 to 6 a bar item and 20 to 26 an
     * icon item.
     */
    public static void openLauncher(Context a_context, boolean a_isRightSide, int a_mode, int a_touchIndex, int a_action) {
        Intent intent = new Intent(a_context, MainService.class);
        intent.setAction("open");
        intent.putExtra("mode", a_mode);
        intent.putExtra("touch_index", a_touchIndex);
        intent.putExtra("action", a_action);
        intent.putExtra("sidelauncher_isRightSide", a_isRightSide);
        a_context.startService(intent);
    }

    /**
     * Pushes one vertical pixel value and one horizontal margin to every existing bar view; slots
     * without views are skipped.
     */
    public static void setBarMargins(int a_xMargin, int a_yPixel) {
        int len = ignitionBars.length;
        for (int i = 0; i < len; i++) {
            IgnitionBarSlot slot = ignitionBars[i];
            if (slot != null) {
                if (slot.primaryBar != null) {
                    slot.primaryBar.setYPixel(a_yPixel);
                    slot.primaryBar.setXMargin(a_xMargin);
                }
                if (slot.secondaryBar != null) {
                    slot.secondaryBar.setYPixel(a_yPixel);
                    slot.secondaryBar.setXMargin(a_xMargin);
                }
            }
        }
    }

    /**
     * Asks every existing bar view to save its settings.
     */
    public static void refreshBarContents() {
        int len = ignitionBars.length;
        for (int index = 0; index < len; index++) {
            IgnitionBarSlot slot = ignitionBars[index];
            if (slot != null) {
                if (slot.primaryBar != null) {
                    slot.primaryBar.saveSettings();
                }
                if (slot.secondaryBar != null) {
                    slot.secondaryBar.saveSettings();
                }
            }
        }
    }

    /**
     * A new touch clears menuActionStarted before the launcher sees it, so a flag left by the
     * previous gesture cannot affect this one; without an open launcher the event goes nowhere.
     */
    public static void forwardTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            menuActionStarted = false;
        }
        if (launcherView != null) {
            launcherView.dispatchTouch(event);
        }
    }

    /**
     * A null context sends nothing.
     */
    private static void sendShowIntent(Context appContext) {
        if (appContext != null) {
            Intent intent = new Intent(appContext, MainService.class);
            intent.setAction("show");
            appContext.startService(intent);
        }
    }

    /**
     * Rebuilds all overlays with TYPE_SYSTEM_ERROR before API 26, a different window type from the
     * TYPE_SYSTEM_ALERT of refreshStatusBarAnchor; the intent is not read.
     */
    private void refreshOverlays(Intent a_Intent) {
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        loadSettingsAndRebuildViews(getApplicationContext(), windowManager,
                (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
    }

    /**
     * Hides only views that are currently VISIBLE and leaves slot settings unchanged, so
     * updateBarVisibility can bring them back.
     */
    private void hideIgnitionBars() {
        if (ignitionBars != null) {
            for (int i = 0; i < ignitionBars.length; i++) {
                IgnitionBarSlot slot = ignitionBars[i];
                if (slot != null) {
                    if (slot.primaryBar != null && slot.primaryBar.getVisibility() == View.VISIBLE) {
                        slot.primaryBar.setVisibility(View.INVISIBLE);
                    }
                    if (slot.secondaryBar != null && slot.secondaryBar.getVisibility() == View.VISIBLE) {
                        slot.secondaryBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Same for icons, which are hidden with GONE.
     */
    private void hideFloatingIcons() {
        if (floatingIcons != null) {
            for (int i = 0; i < floatingIcons.length; i++) {
                FloatingIconSlot slot = floatingIcons[i];
                if (slot != null) {
                    if (slot.iconView != null && slot.iconView.getVisibility() == View.VISIBLE) {
                        slot.iconView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Recomputes each bar's visibility from enabled and orientationControl alone; for example a
     * slot with orientationControl 2 is VISIBLE in landscape and INVISIBLE in portrait.
     */
    private void updateBarVisibility(boolean isPortrait) {
        if (ignitionBars != null) {
            for (int i = 0; i < ignitionBars.length; i++) {
                IgnitionBarSlot slot = ignitionBars[i];
                if (slot != null) {
                    if (slot.primaryBar != null) {
                        int visibility = View.INVISIBLE;
                        if (slot.enabled) {
                            if (slot.orientationControl == 0 || slot.orientationControl == (isPortrait ? 1 : 2)) {
                                visibility = View.VISIBLE;
                            }
                        }
                        slot.primaryBar.setVisibility(visibility);
                    }
                    if (slot.secondaryBar != null) {
                        int visibility = View.INVISIBLE;
                        if (slot.enabled) {
                            if (slot.orientationControl == 0 || slot.orientationControl == (isPortrait ? 1 : 2)) {
                                visibility = View.VISIBLE;
                            }
                        }
                        slot.secondaryBar.setVisibility(visibility);
                    }
                }
            }
        }
    }

    /**
     * Same rule for icons, with GONE as the hidden state.
     */
    private void updateFloatingIconVisibility(boolean isPortrait) {
        if (floatingIcons != null) {
            for (int i = 0; i < floatingIcons.length; i++) {
                FloatingIconSlot slot = floatingIcons[i];
                if (slot != null) {
                    if (slot.iconView != null) {
                        int visibility = View.GONE;
                        if (slot.enabled) {
                            if (slot.orientationControl == 0 || slot.orientationControl == (isPortrait ? 1 : 2)) {
                                visibility = View.VISIBLE;
                            }
                        }
                        slot.iconView.setVisibility(visibility);
                    }
                }
            }
        }
    }

    /**
     * Rewrites the anchor's window flags: hidden true always drops FLAG_FORCE_NOT_FULLSCREEN, and
     * hidden false restores it when the force preference is on. Does nothing unless service_start
     * is set and the anchor exists.
     */
    private void updateStatusBarAnchorFlags(boolean hidden) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sp.getBoolean("service_start", false)) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (statusBarAnchorView != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.height = 1;
                layoutParams.width = 1;
                layoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                if (!hidden && sp.getBoolean("force_always_statusbar_shown", false)) {
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                }
                windowManager.updateViewLayout(statusBarAnchorView, layoutParams);
            }
        }
    }

    /**
     * Closes the launcher: restores every bar and icon to its configured visibility for the
     * current rotation, clears the per-gesture flags, removes the launcher and background windows
     * and clears launcherOpen.
     */
    private void closeAllOverlays(Intent a_Intent) {
        if (a_Intent != null) {
            a_Intent.getBooleanExtra("isTimeOut", false);
            a_Intent.getBooleanExtra("isLockNow", false);
            a_Intent.getBooleanExtra("normalClose", false);
        }
        Context appContext = getApplicationContext();
        {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            if (ignitionBars != null) {
                for (int i = 0; i < ignitionBars.length; i++) {
                    IgnitionBarSlot slot = ignitionBars[i];
                    if (slot != null) {
                        if (slot.primaryBar != null) {
                            int visibility = View.INVISIBLE;
                            if (isPortrait) {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            } else {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            }
                            slot.primaryBar.setVisibility(visibility);
                            // Clearing dragged stops the next opening from reusing this bar's drag
                            // position.
                            slot.primaryBar.dragged = false;
                        }
                        if (slot.secondaryBar != null) {
                            int visibility = View.INVISIBLE;
                            if (isPortrait) {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            } else {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            }
                            slot.secondaryBar.setVisibility(visibility);
                            slot.secondaryBar.dragged = false;
                        }
                    }
                }
            }
            if (floatingIcons != null) {
                for (int i = 0; i < floatingIcons.length; i++) {
                    FloatingIconSlot slot = floatingIcons[i];
                    if (slot != null) {
                        if (slot.iconView != null) {
                            int visibility = View.GONE;
                            if (isPortrait) {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            } else {
                                if (slot.enabled) {
                                    if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                        visibility = View.VISIBLE;
                                    }
                                }
                            }
                            slot.iconView.setVisibility(visibility);
                            // Clearing actionSent stops the next opening from reusing this icon's
                            // touch position.
                            slot.iconView.actionSent = false;
                        }
                    }
                }
            }
            WindowManager windowManager2 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (MainService.launcherView != null) {
                removeOverlayView(windowManager2, MainService.launcherView);
                MainService.launcherView.release();
                // Nulling the field lets startLauncherFromTile open a new launcher.
                MainService.launcherView = null;
            }
            if (backgroundImageView != null) {
                backgroundImageView.setImageBitmap(null);
                removeOverlayView(windowManager2, backgroundImageView);
                backgroundImageView = null;
            }
            launcherOpen = false;
        }
    }

    /**
     * Returns the text between the first cmp= and the last slash, or an empty string when either
     * is missing. For example a line containing cmp=com.example.app/.MainActivity} gives
     * com.example.app; any slash later in the line moves the end point.
     */
    public static String extractComponentPackage(String rawString) {
        String stripped = "";
        if (rawString.contains("cmp=") && rawString.contains("/")) {
            stripped = rawString.substring(rawString.indexOf("cmp=") + 4, rawString.lastIndexOf("/"));
        }
        return stripped;
    }

    /**
     * Opens the launcher window and positions it. mode 2 opens in menu mode at a bar's position;
     * otherwise touchIndex picks the source: -2 and -3 use stored screen ratios, -1 to 9 a dragged
     * bar, and 10 and above a floating icon. It ends by sending hide, which hides bars and icons
     * and clears launcherOpen.
     */
    public void startLauncherFromTile(Intent intent) {
        // Only one launcher at a time; a request while one is open is ignored.
        if (launcherView != null) {
            return;
        }
        int mode = intent.getIntExtra("mode", 0);
        int touchIndex = intent.getIntExtra("touch_index", -1);
        int launcherPage = intent.getIntExtra("launcher_page", -1);
        Context appContext = getApplicationContext();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        launcherView = null;
        // Defaults to the right side when the extra is missing.
        isRightSide = intent.getExtras().getBoolean("sidelauncher_isRightSide", true);
        // showSideLauncher sets launcherView before adding the window, so the positioning below
        // can use it at once, even when the window itself is added in a later message.
        showSideLauncher(appContext, windowManager, launcherPage);
        // Every bar is relayouted and its drag offset reset. The position kept comes from the last
        // slot that has a view, with its primary bar winning over its secondary; for example with
        // bars in slots 0 and 2, slot 2's primary bar sets the menu position.
        if (mode == 2) {
            int menu_x_position = 0;
            int menu_y_position = 0;
            if (ignitionBars != null) {
                int len = ignitionBars.length;
                for (int i = 0; i < len; i++) {
                    IgnitionBarSlot slot = ignitionBars[i];
                    if (slot != null) {
                        if (slot.secondaryBar != null) {
                            slot.secondaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                            slot.secondaryBar.resetDragY();
                            menu_y_position = slot.secondaryBar.getYPosition();
                            menu_x_position = slot.secondaryBar.getXMargin();
                        }
                        if (slot.primaryBar != null) {
                            slot.primaryBar.relayout(slot.thickness, slot.length, slot.position, slot.positionOffset);
                            slot.primaryBar.resetDragY();
                            menu_y_position = slot.primaryBar.getYPosition();
                            menu_x_position = slot.primaryBar.getXMargin();
                        }
                    }
                }
            }
            if (launcherView != null) {
                launcherView.setPosition(menu_x_position, menu_y_position);
                SideLauncherView itemLauncherView = launcherView.getItemLauncherView();
                if (itemLauncherView != null) {
                    itemLauncherView.enterMenuMode();
                }
            }
        } else {
            // Stored-ratio placement; for example a 1080 by 1920 portrait display with y ratio 0.5
            // and x ratio 0.1 puts the menu at x 108, y 960.
            if (((touchIndex == -2) || (touchIndex == -3)) && (launcherView != null)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean menuPositionFix = sp.getBoolean("sidelauncher_menu_position_fix", true);
                if (MainService.launcherView != null) {
                    Display display = windowManager.getDefaultDisplay();
                    int menuY;
                    int menuX;
                    float ratio;
                    int rotation = display.getRotation();
                    if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                        ratio = sp.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
                        menuY = (int) (display.getHeight() * ratio);
                        if (menuPositionFix) {
                            ratio = sp.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);
                        } else {
                            // With the fixed-position preference off, both orientations read the
                            // same x adjust key.
                            ratio = sp.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
                        }
                    } else {
                        ratio = sp.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
                        menuY = (int) (display.getHeight() * ratio);
                        if (menuPositionFix) {
                            ratio = sp.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);
                        } else {
                            ratio = sp.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
                        }
                    }
                    menuX = (int) (display.getWidth() * ratio);
                    launcherView.setPosition(menuX, menuY);
                }
            }
            // -1 to 9 come from bars, and only indexes 0 to 3 find a slot. The right side reads
            // the primary bar and the left the secondary, and only a bar that was dragged moves
            // the menu.
            if ((touchIndex > -2) && (touchIndex < 10)) {
                if (isRightSide == true) {
                    if ((ignitionBars != null) && (touchIndex >= 0) && (touchIndex < ignitionBars.length)) {
                        IgnitionBarSlot barSlot = ignitionBars[touchIndex];
                        if (barSlot != null) {
                            if (barSlot.primaryBar != null) {
                                if (barSlot.primaryBar.dragged == true) {
                                    int menuY = barSlot.primaryBar.getYPosition();
                                    if (launcherView != null) {
                                        int menuX = barSlot.primaryBar.getXMargin();
                                        launcherView.setPosition(menuX, menuY);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if ((ignitionBars != null) && (touchIndex >= 0) && (touchIndex < ignitionBars.length)) {
                        IgnitionBarSlot barSlot = ignitionBars[touchIndex];
                        if (barSlot != null) {
                            if (barSlot.secondaryBar != null) {
                                if (barSlot.secondaryBar.dragged == true) {
                                    int menuY = barSlot.secondaryBar.getYPosition();
                                    if (launcherView != null) {
                                        int menuX = barSlot.secondaryBar.getXMargin();
                                        launcherView.setPosition(menuX, menuY);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // 10 and above are floating icons; -2 and -3 also land here and give negative
                // indexes that the bounds check rejects. The upper bound uses ignitionBars.length,
                // the same 4 as floatingIcons.length.
                int index = touchIndex - 10;
                if ((floatingIcons != null) && (index >= 0) && (index < ignitionBars.length)) {
                    FloatingIconSlot slot = floatingIcons[index];
                    if (slot != null) {
                        if (slot.iconView != null) {
                            // Only after the icon fired an action: fixed placement uses stored
                            // ratios, otherwise y follows the icon's touch-down point and x the
                            // adjust ratio.
                            if (slot.iconView.actionSent == true) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                boolean menuPositionFix = sp.getBoolean("sidelauncher_menu_position_fix", true);
                                if (MainService.launcherView != null) {
                                    Display display = windowManager.getDefaultDisplay();
                                    int menuY;
                                    int menuX;
                                    float xRatio, yRatio;
                                    int rotation = display.getRotation();
                                    if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                                        if (menuPositionFix == false) {
                                            menuY = (int) (slot.iconView.downY);
                                            xRatio = sp.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
                                        } else {
                                            xRatio = sp.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);
                                            yRatio = sp.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
                                            menuY = (int) (display.getHeight() * yRatio);
                                        }
                                    } else {
                                        if (menuPositionFix == false) {
                                            menuY = (int) (slot.iconView.downY);
                                            xRatio = sp.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
                                        } else {
                                            xRatio = sp.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);
                                            yRatio = sp.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
                                            menuY = (int) (display.getHeight() * yRatio);
                                        }
                                    }
                                    menuX = (int) (display.getWidth() * xRatio);
                                    launcherView.setPosition(menuX, menuY);
                                }
                            }
                        }
                    }
                }
            }
        }
        // With animation on, the page direction follows the side: forward false for the right side
        // and true for the left.
        if ((launcherView != null) && animationEnabled) {
            SideLauncherView itemLauncherView = launcherView.getItemLauncherView();
            if (itemLauncherView != null) {
                if (itemLauncherView.getItemView() != null) {
                    if (isRightSide == true) {
                        itemLauncherView.getItemView().setPageForward(false);
                    } else {
                        itemLauncherView.getItemView().setPageForward(true);
                    }
                }
            }
        }
        {
            // Sent through startService rather than called directly, so it runs as a separate
            // command after this one.
            Intent intent2 = new Intent(getApplicationContext(), MainService.class);
            intent2.setAction("hide");
            getApplicationContext().startService(intent2);
        }
    }

    @SuppressLint("NewApi")
    private void switchToPreviousApp() {
        if (Build.VERSION.SDK_INT < 21) {
            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 10 recent tasks, most recent first.
            ArrayList<ActivityManager.RecentTaskInfo> recentList = (ArrayList<ActivityManager.RecentTaskInfo>) am.getRecentTasks(10, 0);
            ArrayList<ActivityManager.RecentTaskInfo> recentList2 = new ArrayList<ActivityManager.RecentTaskInfo>();
            ArrayList<ActivityManager.RecentTaskInfo> recentList3 = new ArrayList<ActivityManager.RecentTaskInfo>();
            if (recentList != null) {
                int len = recentList.size();
                for (int i = 0; i < len; ++i) {
                    ActivityManager.RecentTaskInfo info = recentList.get(i);
                    Intent intent = info.baseIntent;
                    String pkgString = intent.getComponent().getPackageName();
                    // Keeps tasks whose package has a launcher entry, excluding the system
                    // app-details screen and this app's own tasks.
                    if (getPackageManager().getLaunchIntentForPackage(pkgString) != null) {
                        if (!intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails")) {
                            if (!intent.getComponent().getPackageName().equals(getPackageName())) {
                                recentList2.add(info);
                            }
                        }
                    }
                }
            }
            {
                recentList3.addAll(recentList2);
                // Drop duplicate entries of the same package
                int len = recentList3.size();
                // Removes later duplicates of each package, keeping the first and so most recent
                // task; j steps back after each removal so the entry that slides into position j
                // is checked too.
                for (int i = 0; i < len; ++i) {
                    String pkgName0 = recentList3.get(i).baseIntent.getComponent().getPackageName();
                    for (int j = i + 1; j < len; ++j) {
                        String pkgName1 = recentList3.get(j).baseIntent.getComponent().getPackageName();
                        if (pkgName1.equals(pkgName0) == true) {
                            recentList3.remove(j);
                            len = recentList3.size();
                            j--;
                        }
                    }
                }
            }
            // Index 0 is the current task, so the app before it is at index 1; with fewer than two
            // entries nothing starts.
            if (recentList3.size() > 1) {
                ActivityManager.RecentTaskInfo previousApp = recentList3.get(1);
                Intent intent = previousApp.baseIntent;
                if ((intent != null) &&
                        (intent.getComponent().getClassName().equals(AppWidgetSheetActivity.class.getName()) == false) &&
                        (intent.getComponent().getClassName().equals("com.android.internal.app.ResolverActivity") == false)) {
                    try {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        // A SecurityException from the stored base intent is retried with the
                        // package's own launcher intent.
                        String pkgName = intent.getComponent().getPackageName();
                        Intent recoveryIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                        try {
                            recoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(recoveryIntent);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
                        } catch (SecurityException e2) {
                            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else {
            List<String> activity2run = new ArrayList<String>();
            // Without usage access a toast explains it, the settings screen opens and nothing is
            // started.
            if (hasUsageStatsPermission(getApplicationContext()) == false) {
                Toast.makeText(getApplicationContext(), R.string.usage_access_permission_failed, Toast.LENGTH_LONG).show();
                Intent intent0 = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent0);
                return;
            }
            final long current = System.currentTimeMillis();
            final long before = current - DateUtils.HOUR_IN_MILLIS;
            String latestTimeUsedPackage = null;
            UsageStatsManager usm = (UsageStatsManager) getSystemService("usagestats");
            // Daily stats over the last hour, keyed by last-used time so the last key is the most
            // recently used package; entries with equal times overwrite each other.
            List<UsageStats> usageStatsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, before, current);
            if (usageStatsList != null) {
                SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : usageStatsList) {
                    usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (usageStatsMap.isEmpty() == false) {
                    latestTimeUsedPackage = usageStatsMap.get(usageStatsMap.lastKey()).getPackageName();
                }
            }
            {
                final long endTime = current;
                // Events over the last two hours; shifting one hour left by 1 doubles it.
                final long beginTime = endTime - (DateUtils.HOUR_IN_MILLIS << 1);
                String lastPackageName1 = "";
                UsageEvents usageEvents = usm.queryEvents(beginTime, endTime);
                // Each event whose package differs from the last accepted one and has an
                // acceptable launcher intent is pushed to the front, so the list ends newest
                // first. For example events for A, B, A, C yield C, A, B, A.
                while (usageEvents.hasNextEvent() == true) {
                    UsageEvents.Event e = new UsageEvents.Event();
                    if (usageEvents.getNextEvent(e) == true) {
                        String packageName = e.getPackageName();
                        if ((packageName != null) && (lastPackageName1 != null)) {
                            if (lastPackageName1.equals(packageName) == false) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                                if ((intent != null) &&
                                        (!intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails")) &&
                                        (!intent.getComponent().getPackageName().equals(getPackageName())) &&
                                        (!intent.getComponent().getClassName().equals(AppWidgetSheetActivity.class.getName())) &&
                                        (!intent.getComponent().getClassName().equals("com.android.internal.app.ResolverActivity"))) {
                                    // lastPackageName1 changes only for accepted packages, so
                                    // events of a rejected package never reset it.
                                    activity2run.add(0, packageName);
                                    lastPackageName1 = packageName;
                                }
                            }
                        }
                    }
                }
            }
            {
                String runPackageName;
                if (activity2run.size() > 1) {
                    // If the newest listed package is the latest used one, or no latest is known,
                    // the one before it runs; otherwise the newest listed one does. With C, A, B,
                    // A and latest C, A runs.
                    if ((latestTimeUsedPackage == null) || (latestTimeUsedPackage.compareTo(activity2run.get(0)) == 0)) {
                        runPackageName = activity2run.get(1);
                    } else {
                        runPackageName = activity2run.get(0);
                    }
                } else {
                    // Fewer than two candidates leaves nothing to switch to.
                    return;
                }
                Intent intent = getPackageManager().getLaunchIntentForPackage(runPackageName);
                try {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
                } catch (SecurityException e) {
                    String pkgName = intent.getComponent().getPackageName();
                    Intent recoveryIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                    try {
                        recoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(recoveryIntent);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), "ActivityNotFound", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e2) {
                        Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Before Android 6 the overlay permission is granted at install, so only later releases ask
     * Settings.
     */
    private boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(getApplicationContext());
        }
    }

    /**
     * Creates the silent, badge-less channel that every notification here uses; creating it again
     * with the same id is allowed and does not add a second channel.
     */
    private void createServiceChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            String ChannelID = "com.lansator.sublauncher.Service";
            String ChannelName = "com.lansator.sublauncher.MainService";
            NotificationChannel channel = new NotificationChannel(ChannelID, ChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * From API 26 a service started with startForegroundService must call startForeground
     * promptly. This enters foreground with a bare notification and leaves it at once, so the
     * requirement is met and no notification remains.
     */
    private void enterForegroundBriefly() {
        if (Build.VERSION.SDK_INT >= 26) {
            createServiceChannel();
            startForeground(1, new NotificationCompat.Builder(getApplicationContext(), "com.lansator.sublauncher.Service").setSmallIcon(R.drawable.statusbaricon1).build());
            stopForeground(true);
        }
    }

    /**
     * Creates the launcher view for the display, stores it in launcherView and adds it as a
     * full-screen overlay. With a background image enabled, a separate image window is added first
     * and the launcher window follows in a posted task. Returns true.
     */
    private boolean showSideLauncher(Context appContext, final WindowManager windowManager, int launcherPage) {
        final Display display = windowManager.getDefaultDisplay();
        final SideLauncherView4 view = new SideLauncherView4(appContext, true, display, launcherPage);
        view.onResume();
        launcherView = view;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Unlike the bar and anchor windows, the launcher window is focusable.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        int bgColor = sp.getInt("sidelauncher_background_color", 0xdf000000);
        int temp = sp.getInt("sidelauncher_background_image_transparency", 100);
        // Converts percent to 0 to 255 alpha: 100 gives 255 and 50 gives 127.
        int imageAlpha = (int) (temp * 255.0f / 100.0f);
        boolean bgEnabled = sp.getBoolean("sidelauncher_background_image_enable", false);
        if (bgEnabled) {
            // The update flag drops both cached images and is then cleared, so the new files are
            // decoded below.
            boolean changed = sp.getBoolean("sidelauncher_background_image_update_flag", false);
            FileInputStream fileInputStream = null;
            if (changed) {
                if (portraitBitmap != null) {
                    portraitBitmap.recycle();
                    portraitBitmap = null;
                }
                if (portraitDrawable != null) {
                    portraitDrawable = null;
                }
                if (landscapeBitmap != null) {
                    landscapeBitmap.recycle();
                    landscapeBitmap = null;
                }
                if (landscapeDrawable != null) {
                    landscapeDrawable = null;
                }
                {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("sidelauncher_background_image_update_flag", false);
                    editor.commit();
                }
            }
            backgroundImageView = new ImageView(appContext);
            backgroundImageView.setBackgroundColor(bgColor);
            final int width = display.getWidth();
            final int height = display.getHeight();
            // Portrait when the display is narrower than it is tall; each orientation has its own
            // file and cache.
            if (width < height) {
                // Decodes only when nothing is cached for this orientation.
                if ((portraitBitmap == null) && (portraitDrawable == null)) {
                    try {
                        // The preference holds a file name inside this app's files directory; an
                        // empty name leaves the image unset.
                        String fileName = sp.getString("sidelauncher_bgimage_portrait.png", "");
                        if ((fileName != null) && (fileName.equals("") == false)) {
                            fileInputStream = openFileInput(fileName);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (fileInputStream != null) {
                        try {
                            portraitBitmap = BitmapFactory.decodeStream(fileInputStream);
                        } catch (OutOfMemoryError e) {
                        }
                        ImageCropper.closeSilently(fileInputStream);
                        if (portraitBitmap != null) {
                            portraitDrawable = new BitmapDrawable(portraitBitmap);
                            portraitDrawable.setAntiAlias(true);
                            portraitDrawable.setFilterBitmap(true);
                            RectF dstRect = new RectF(0, 0, width, height);
                            // The drawable's bounds span the full display.
                            portraitDrawable.setBounds((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
                        }
                    }
                }
                if (portraitDrawable != null) {
                    portraitDrawable.setAlpha(imageAlpha);
                }
                // A null drawable clears the image.
                backgroundImageView.setImageDrawable(portraitDrawable);
            } else {
                if ((landscapeBitmap == null) && (landscapeDrawable == null)) {
                    try {
                        String fileName = sp.getString("sidelauncher_bgimage_landscape.png", "");
                        if ((fileName != null) && (fileName.equals("") == false)) {
                            fileInputStream = openFileInput(fileName);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (fileInputStream != null) {
                        try {
                            landscapeBitmap = BitmapFactory.decodeStream(fileInputStream);
                        } catch (OutOfMemoryError e) {
                        }
                        ImageCropper.closeSilently(fileInputStream);
                        if (landscapeBitmap != null) {
                            landscapeDrawable = new BitmapDrawable(landscapeBitmap);
                            landscapeDrawable.setAntiAlias(true);
                            landscapeDrawable.setFilterBitmap(true);
                            RectF dstRect = new RectF(0, 0, width, height);
                            landscapeDrawable.setBounds((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
                        }
                    }
                }
                if (landscapeDrawable != null) {
                    landscapeDrawable.setAlpha(imageAlpha);
                }
                backgroundImageView.setImageDrawable(landscapeDrawable);
            }
            // The background window is added at once; the launcher window follows in a later
            // main-thread message, after it.
            windowManager.addView(backgroundImageView, params);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    windowManager.addView(view, params);
                    view.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Without a background image the launcher window is added at once.
            windowManager.addView(view, params);
            view.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Removes a slot's old bar windows and creates new ones from its fields: a right-edge primary
     * bar when side is 0 or 2, and a left-edge secondary bar when side is 1 or 2. Visibility is
     * set after each addView from enabled and orientationControl.
     */
    private void configureIgnitionBar(Context appContext, WindowManager windowManager, IgnitionBarSlot slot, int overlayLayerType) {
        if (slot != null) {
            int thickness = slot.thickness;
            int length = slot.length;
            int position = slot.position;
            float positionOffset = slot.positionOffset;
            int color = slot.color;
            int side = slot.side;
            boolean hapticsFeedback = slot.hapticsFeedback;
            int vibrationTime = slot.vibrationTime;
            int swipeSensitivity = slot.swipeSensitivity;
            int scrollSensitivity = slot.scrollSensitivity;
            int longPressDuration = slot.longPressDuration;
            WindowManager.LayoutParams layoutParams = slot.layoutParams;
            layoutParams.x = 0;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.type = overlayLayerType;
            PreferenceManager.getDefaultSharedPreferences(appContext);
            int verticalGravity;
            // position 0 gives TOP, 2 gives BOTTOM, and anything else CENTER_VERTICAL.
            if (position == 0) {
                verticalGravity = Gravity.TOP;
            } else if (position == 1 || position != 2) {
                verticalGravity = Gravity.CENTER_VERTICAL;
            } else {
                verticalGravity = Gravity.BOTTOM;
            }
            // The offset keeps its sign only at the bottom; for example offset 0.2 gives
            // verticalMargin 0.2 for a bottom bar and -0.2 for a top or centred one.
            slot.layoutParams.verticalMargin = position == 2 ? positionOffset : -positionOffset;
            if (slot.primaryBar != null) {
                removeOverlayView(windowManager, slot.primaryBar);
                slot.primaryBar = null;
            }
            if (slot.secondaryBar != null) {
                removeOverlayView(windowManager, slot.secondaryBar);
                slot.secondaryBar = null;
            }
            int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            if (side == 0 || side == 2) {
                // The shared params get RIGHT for the primary window and then LEFT before the
                // secondary window is added.
                slot.layoutParams.gravity = verticalGravity | Gravity.RIGHT;
                // The fifth argument is true for the right-edge bar and false for the left one.
                slot.primaryBar = new SideLauncherView3(appContext, 0, windowManager, true, true, thickness,
                        length, position, positionOffset, color, hapticsFeedback, vibrationTime, swipeSensitivity,
                        scrollSensitivity, longPressDuration, slot.slotIndex);
                windowManager.addView(slot.primaryBar, slot.layoutParams);
                int visibility = View.INVISIBLE;
                if (slot.enabled) {
                    if (slot.orientationControl == 0 || slot.orientationControl == (isPortrait ? 1 : 2)) {
                        visibility = View.VISIBLE;
                    }
                }
                slot.primaryBar.setVisibility(visibility);
            }
            if (side == 1 || side == 2) {
                slot.layoutParams.gravity = verticalGravity | Gravity.LEFT;
                slot.secondaryBar = new SideLauncherView3(appContext, 0, windowManager, true, false, thickness,
                        length, position, positionOffset, color, hapticsFeedback, vibrationTime, swipeSensitivity,
                        scrollSensitivity, longPressDuration, slot.slotIndex);
                windowManager.addView(slot.secondaryBar, slot.layoutParams);
                int visibility = View.INVISIBLE;
                if (slot.enabled) {
                    if (slot.orientationControl == 0 || slot.orientationControl == (isPortrait ? 1 : 2)) {
                        visibility = View.VISIBLE;
                    }
                }
                slot.secondaryBar.setVisibility(visibility);
            }
        }
    }

    /**
     * Copies each slot's preferences into its fields and rebuilds its windows: bars through
     * configureIgnitionBar, icons by replacing the SideHandleView. Slots differ only in key names
     * and defaults; slot 0 defaults to enabled and the others to disabled.
     */
    private void loadSettingsAndRebuildViews(Context appContext, WindowManager windowManager, int overlayLayerType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (int i = 0; i < ignitionBars.length; i++) {
            IgnitionBarSlot slot = ignitionBars[i];
            if (slot != null) {
                switch (i) {
                    case 0:
                        slot.enabled = sp.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
                        // Orientation, side and position are stored as strings and parsed; a
                        // non-numeric value throws NumberFormatException out of this method.
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar_orientation_control", "0"));
                        slot.side = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar_side", "0"));
                        // Default positions are centre for slot 0, top for slot 1, bottom for slot
                        // 2 and centre for slot 3.
                        slot.position = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar_position", "1"));
                        // Factor 25 is the neutral point: 25 gives 0.0, 0 gives -0.25 and 75 gives
                        // 0.5.
                        slot.positionOffset = (sp.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25) - 25) / 100.0f;
                        slot.thickness = sp.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
                        slot.length = sp.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
                        slot.color = sp.getInt("sidelauncher_view_ignition_bar_color", 0x3FFFFF00);
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50);
                        slot.swipeSensitivity = sp.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
                        slot.scrollSensitivity = sp.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
                        slot.longPressDuration = sp.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 20);
                        break;
                    case 1:
                        slot.enabled = sp.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar2_orientation_control", "0"));
                        slot.side = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar2_side", "0"));
                        slot.position = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar2_position", "0"));
                        slot.positionOffset = (sp.getInt("sidelauncher_view_ignition_bar2_positon_adjust_factor", 25) - 25) / 100.0f;
                        slot.thickness = sp.getInt("sidelauncher_view_ignition_bar2_thickness_factor", 44);
                        slot.length = sp.getInt("sidelauncher_view_ignition_bar2_length_factor", 27);
                        slot.color = sp.getInt("sidelauncher_view_ignition_bar2_color", 0x3F00FF00);
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_ignition_bar2_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_ignition_bar2_haptics_vibration_time", 50);
                        slot.swipeSensitivity = sp.getInt("sidelauncher_ignition_bar2_gesture_swipe_sensitivity", 50);
                        slot.scrollSensitivity = sp.getInt("sidelauncher_ignition_bar2_gesture_scroll_sensitivity", 50);
                        slot.longPressDuration = sp.getInt("sidelauncher_ignition_bar2_gesture_long_press_duration", 20);
                        break;
                    case 2:
                        slot.enabled = sp.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar3_orientation_control", "0"));
                        slot.side = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar3_side", "0"));
                        slot.position = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar3_position", "2"));
                        slot.positionOffset = (sp.getInt("sidelauncher_view_ignition_bar3_positon_adjust_factor", 25) - 25) / 100.0f;
                        slot.thickness = sp.getInt("sidelauncher_view_ignition_bar3_thickness_factor", 44);
                        slot.length = sp.getInt("sidelauncher_view_ignition_bar3_length_factor", 27);
                        slot.color = sp.getInt("sidelauncher_view_ignition_bar3_color", 0x3FFF0000);
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_ignition_bar3_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_ignition_bar3_haptics_vibration_time", 50);
                        slot.swipeSensitivity = sp.getInt("sidelauncher_ignition_bar3_gesture_swipe_sensitivity", 50);
                        slot.scrollSensitivity = sp.getInt("sidelauncher_ignition_bar3_gesture_scroll_sensitivity", 50);
                        slot.longPressDuration = sp.getInt("sidelauncher_ignition_bar3_gesture_long_press_duration", 20);
                        break;
                    case 3:
                        slot.enabled = sp.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar4_orientation_control", "0"));
                        slot.side = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar4_side", "0"));
                        slot.position = Integer.parseInt(sp.getString("sidelauncher_view_ignition_bar4_position", "1"));
                        slot.positionOffset = (sp.getInt("sidelauncher_view_ignition_bar4_positon_adjust_factor", 25) - 25) / 100.0f;
                        slot.thickness = sp.getInt("sidelauncher_view_ignition_bar4_thickness_factor", 44);
                        slot.length = sp.getInt("sidelauncher_view_ignition_bar4_length_factor", 47);
                        slot.color = sp.getInt("sidelauncher_view_ignition_bar4_color", 0x030000FF);
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_ignition_bar4_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_ignition_bar4_haptics_vibration_time", 50);
                        slot.swipeSensitivity = sp.getInt("sidelauncher_ignition_bar4_gesture_swipe_sensitivity", 50);
                        slot.scrollSensitivity = sp.getInt("sidelauncher_ignition_bar4_gesture_scroll_sensitivity", 50);
                        slot.longPressDuration = sp.getInt("sidelauncher_ignition_bar4_gesture_long_press_duration", 20);
                        break;
                }
                configureIgnitionBar(appContext, windowManager, slot, overlayLayerType);
            }
        }
        // Key names, not values, are collected for position and size; SideHandleView receives them
        // together with the icon file name.
        for (int i = 0; i < floatingIcons.length; i++) {
            String appIconName = null;
            String xRatio = null;
            String yRatio = null;
            String bmpWidth = null;
            String bmpHeight = null;
            FloatingIconSlot slot = floatingIcons[i];
            if (slot != null) {
                switch (i) {
                    case 0:
                        slot.enabled = sp.getBoolean("sidelauncher_view_floating_icon_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_floating_icon_orientation_control", "0"));
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50);
                        slot.fixedPositionX = sp.getBoolean("sidelauncher_view_floating_icon_fixed_position_x", false);
                        slot.fixedPositionY = sp.getBoolean("sidelauncher_view_floating_icon_fixed_position_y", false);
                        slot.effect = sp.getBoolean("sidelauncher_view_floating_icon_effect", false);
                        // The long-press default here is 5, not the 20 set at init.
                        slot.longPressDuration = sp.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 5);
                        slot.flickSensitivity = sp.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);
                        slot.transparency = sp.getInt("sidelauncher_view_floating_icon_transparency", 100);
                        slot.backgroundColor = sp.getInt("sidelauncher_view_floating_icon_bg_color", 0x00000000);
                        xRatio = "sidelauncher_view_floating_icon_position_x_ratio";
                        yRatio = "sidelauncher_view_floating_icon_position_y_ratio";
                        bmpWidth = "sidelauncher_view_floating_icon_width";
                        bmpHeight = "sidelauncher_view_floating_icon_height";
                        appIconName = "floating_icon_1.png";
                        break;
                    case 1:
                        slot.enabled = sp.getBoolean("sidelauncher_view_floating_icon2_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_floating_icon2_orientation_control", "0"));
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_floating_icon2_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_floating_icon2_haptics_vibration_time", 50);
                        slot.fixedPositionX = sp.getBoolean("sidelauncher_view_floating_icon2_fixed_position_x", false);
                        slot.fixedPositionY = sp.getBoolean("sidelauncher_view_floating_icon2_fixed_position_y", false);
                        slot.effect = sp.getBoolean("sidelauncher_view_floating_icon2_effect", false);
                        slot.longPressDuration = sp.getInt("sidelauncher_floating_icon2_gesture_long_press_duration", 5);
                        slot.flickSensitivity = sp.getInt("sidelauncher_floating_icon2_gesture_flick_sensitivity", 40);
                        slot.transparency = sp.getInt("sidelauncher_view_floating_icon2_transparency", 100);
                        slot.backgroundColor = sp.getInt("sidelauncher_view_floating_icon2_bg_color", 0x00000000);
                        xRatio = "sidelauncher_view_floating_icon2_position_x_ratio";
                        yRatio = "sidelauncher_view_floating_icon2_position_y_ratio";
                        bmpWidth = "sidelauncher_view_floating_icon2_width";
                        bmpHeight = "sidelauncher_view_floating_icon2_height";
                        appIconName = "floating_icon_2.png";
                        break;
                    case 2:
                        slot.enabled = sp.getBoolean("sidelauncher_view_floating_icon3_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_floating_icon3_orientation_control", "0"));
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_floating_icon3_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_floating_icon3_haptics_vibration_time", 50);
                        slot.fixedPositionX = sp.getBoolean("sidelauncher_view_floating_icon3_fixed_position_x", false);
                        slot.fixedPositionY = sp.getBoolean("sidelauncher_view_floating_icon3_fixed_position_y", false);
                        slot.effect = sp.getBoolean("sidelauncher_view_floating_icon3_effect", false);
                        slot.longPressDuration = sp.getInt("sidelauncher_floating_icon3_gesture_long_press_duration", 5);
                        slot.flickSensitivity = sp.getInt("sidelauncher_floating_icon3_gesture_flick_sensitivity", 40);
                        slot.transparency = sp.getInt("sidelauncher_view_floating_icon3_transparency", 100);
                        slot.backgroundColor = sp.getInt("sidelauncher_view_floating_icon3_bg_color", 0x00000000);
                        xRatio = "sidelauncher_view_floating_icon3_position_x_ratio";
                        yRatio = "sidelauncher_view_floating_icon3_position_y_ratio";
                        bmpWidth = "sidelauncher_view_floating_icon3_width";
                        bmpHeight = "sidelauncher_view_floating_icon3_height";
                        appIconName = "floating_icon_3.png";
                        break;
                    case 3:
                        slot.enabled = sp.getBoolean("sidelauncher_view_floating_icon4_enabled", false);
                        slot.orientationControl = Integer.parseInt(sp.getString("sidelauncher_view_floating_icon4_orientation_control", "0"));
                        slot.hapticsFeedback = sp.getBoolean("sidelauncher_view_floating_icon4_haptics_feedback", false);
                        slot.vibrationTime = sp.getInt("sidelauncher_view_floating_icon4_haptics_vibration_time", 50);
                        slot.fixedPositionX = sp.getBoolean("sidelauncher_view_floating_icon4_fixed_position_x", false);
                        slot.fixedPositionY = sp.getBoolean("sidelauncher_view_floating_icon4_fixed_position_y", false);
                        slot.effect = sp.getBoolean("sidelauncher_view_floating_icon4_effect", false);
                        slot.longPressDuration = sp.getInt("sidelauncher_floating_icon4_gesture_long_press_duration", 5);
                        slot.flickSensitivity = sp.getInt("sidelauncher_floating_icon4_gesture_flick_sensitivity", 40);
                        slot.transparency = sp.getInt("sidelauncher_view_floating_icon4_transparency", 100);
                        slot.backgroundColor = sp.getInt("sidelauncher_view_floating_icon4_bg_color", 0x00000000);
                        xRatio = "sidelauncher_view_floating_icon4_position_x_ratio";
                        yRatio = "sidelauncher_view_floating_icon4_position_y_ratio";
                        bmpWidth = "sidelauncher_view_floating_icon4_width";
                        bmpHeight = "sidelauncher_view_floating_icon4_height";
                        appIconName = "floating_icon_4.png";
                        break;
                }
                // The old icon window is removed before the replacement is built.
                if (slot.iconView != null) {
                    removeOverlayView(windowManager, slot.iconView);
                    slot.iconView = null;
                }
                slot.iconView = new SideHandleView(appContext, windowManager,
                        xRatio,
                        yRatio,
                        bmpWidth,
                        bmpHeight,
                        appIconName,
                        slot.hapticsFeedback, overlayLayerType,
                        slot.slotIndex,
                        slot.longPressDuration, slot.flickSensitivity,
                        slot.fixedPositionX, slot.fixedPositionY, slot.transparency,
                        slot.backgroundColor, slot.effect);
                WindowManager windowManager0 = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display0 = windowManager0.getDefaultDisplay();
                int rotation = display0.getRotation();
                Boolean isPortrait = Boolean.valueOf(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
                // Icon visibility is set before the window is added, unlike the bars.
                if (slot.iconView != null) {
                    int visibility = View.GONE;
                    if (isPortrait) {
                        if (slot.enabled) {
                            if (slot.orientationControl == 0 || slot.orientationControl == 1) {
                                visibility = View.VISIBLE;
                            }
                        }
                    } else {
                        if (slot.enabled) {
                            if (slot.orientationControl == 0 || slot.orientationControl == 2) {
                                visibility = View.VISIBLE;
                            }
                        }
                    }
                    slot.iconView.setVisibility(visibility);
                }
                // The view supplies its own window parameters.
                windowManager.addView(slot.iconView, slot.iconView.getWindowLayoutParams());
            }
        }
    }

    /**
     * Expands or collapses the notification shade through reflection on StatusBarManager, then
     * adjusts the anchor flags. Any reflection failure is ignored silently.
     */
    private void toggleStatusBarPanel(Intent intent, final boolean expandMode) {
        try {
            if (expandMode == true) {
                Object statusbarservice = getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method expand;
                // API 17 and later use expandNotificationsPanel and collapsePanels; earlier
                // releases use expand and collapse.
                if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                    expand = statusbarManager.getMethod("expandNotificationsPanel");
                } else if ((Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
                    && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)) {
                    expand = statusbarManager.getMethod("expand");
                } else {
                    expand = statusbarManager.getMethod("expand");
                }
                if (expand != null) {
                    expand.invoke(statusbarservice);
                }
            } else {
                Object statusbarservice = getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method collapse;
                if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                    collapse = statusbarManager.getMethod("collapsePanels");
                } else if ((Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
                    && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)) {
                    collapse = statusbarManager.getMethod("collapse");
                } else {
                    collapse = statusbarManager.getMethod("collapse");
                }
                if (collapse != null) {
                    collapse.invoke(statusbarservice);
                }
            }
            // Only after a successful expand, bar_top rebuilds the overlays.
            if (expandMode == true) {
                Intent showIntent = new Intent(this, MainService.class);
                showIntent.setAction("bar_top");
                startService(showIntent);
            }
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean enabled = sp.getBoolean("force_always_statusbar_shown", false);
            // The anchor flags are touched only while the force preference is off, since otherwise
            // they already hold FLAG_FORCE_NOT_FULLSCREEN.
            if (enabled != true) {
                final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                final WindowManager.LayoutParams layoutParams;
                if (statusBarAnchorView != null) {
                    layoutParams = new WindowManager.LayoutParams();
                    layoutParams.height = 1;
                    layoutParams.width = 1;
                    layoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    // Expanding forces the status bar shown for 10 seconds, after which the posted
                    // task restores the plain flags; collapsing restores them at once.
                    if (expandMode == true) {
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                        windowManager.updateViewLayout(statusBarAnchorView, layoutParams);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (statusBarAnchorView != null) {
                                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                                    windowManager.updateViewLayout(statusBarAnchorView, layoutParams);
                                }
                            }
                        };
                        handler.postDelayed(runnable, 10000L);
                    } else {
                        windowManager.updateViewLayout(statusBarAnchorView, layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Decodes the action extra: -1 opens the launcher, 4000 runs the previous-app action, 1 to 6
     * launch bar items 0 to 5 and 20 to 26 icon items 0 to 6; for example action 22 is item 2 of
     * the icon named by touch_index. Any other code only clears launcherOpen.
     */
    private void handleOpenAction(Intent intent) {
        int touchIndex = intent.getIntExtra("touch_index", -1);
        int action = intent.getIntExtra("action", -1);
        if (action == -1) {
            startLauncherFromTile(intent);
        } else if (action == 4000) {
            launchFloatingMenuItem(intent);
        } else {
            switch (action) {
                default:
                    launcherOpen = false;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    launchBarItem(touchIndex, action - 1, intent);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    launchFloatingIconItem(touchIndex, action - 20, intent);
                    break;
            }
        }
    }

    /**
     * Launches item itemIndex of bar touchIndex. With needConfirmation 1 the intent goes to the
     * confirmation activity as a URI; otherwise types 0 and 1 start an activity and -1 starts a
     * service with the caller's extras merged in. launcherOpen stays as it is only when the
     * started service action is start_tile or jump_tile.
     */
    private void launchBarItem(int touchIndex, int itemIndex, Intent intent) {
        boolean keepOpen = false;
        if (ignitionBars != null && touchIndex >= 0 && touchIndex < ignitionBars.length) {
            IgnitionBarSlot slot = ignitionBars[touchIndex];
            if (slot != null) {
                ItemAction[] items = slot.items;
                if (items != null && itemIndex >= 0 && itemIndex < items.length) {
                    // An out-of-range index or a missing slot launches nothing.
                    ItemAction item = items[itemIndex];
                    int itemType = item.itemType;
                    Intent actionIntent = item.intent;
                    if (actionIntent != null) {
                        if (item.needConfirmation == 1) {
                            if (itemType == -1) {
                                if (intent != null) {
                                    Bundle extras = intent.getExtras();
                                    if (extras != null) {
                                        // Extras are merged into the cached intent itself, so they
                                        // are still on it at the next launch.
                                        actionIntent.putExtras(extras);
                                    }
                                }
                                keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                            }
                            Intent confirmIntent = new Intent(getApplicationContext(), ActionStartConfirmationActivity.class);
                            // The intent travels as a URI string together with its item type, so
                            // the confirmation activity can rebuild it.
                            confirmIntent.putExtra("action_start_confirmation_original_intent", actionIntent.toUri(0));
                            confirmIntent.putExtra("action_start_confirmation_item_type", itemType);
                            confirmIntent.putExtra("use_vibration", slot.hapticsFeedback);
                            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(confirmIntent);
                        } else if (itemType == 0 || itemType == 1) {
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                getApplicationContext().startActivity(actionIntent);
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // With enable_fast_start on, type 0 items are started a second
                                // time right after the first.
                                if (itemType == 0 && sp.getBoolean("enable_fast_start", false)) {
                                    getApplicationContext().startActivity(actionIntent);
                                }
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_LONG).show();
                            } catch (SecurityException e) {
                                Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_LONG).show();
                            }
                        } else if (itemType == -1) {
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    actionIntent.putExtras(extras);
                                }
                            }
                            getApplicationContext().startService(actionIntent);
                            keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                        }
                    }
                }
            }
        }
        if (!keepOpen) {
            launcherOpen = false;
        }
    }

    /**
     * Same launch rules for icon items, with touchIndex 10 to 13 mapped to slots 0 to 3.
     */
    private void launchFloatingIconItem(int touchIndex, int itemIndex, Intent intent) {
        boolean keepOpen = false;
        if (floatingIcons != null) {
            int slotIndex = touchIndex - 10;
            if (slotIndex >= 0 && slotIndex < floatingIcons.length) {
                FloatingIconSlot slot = floatingIcons[slotIndex];
                if (slot != null) {
                    ItemAction[] items = slot.items;
                    if (items != null && itemIndex >= 0 && itemIndex < items.length) {
                        ItemAction item = items[itemIndex];
                        int itemType = item.itemType;
                        Intent actionIntent = item.intent;
                        if (actionIntent != null) {
                            // The icon vibrates before any launch when its haptics setting is on.
                            if (slot.hapticsFeedback) {
                                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(slot.vibrationTime);
                            }
                            if (item.needConfirmation == 1) {
                                if (itemType == -1) {
                                    if (intent != null) {
                                        Bundle extras = intent.getExtras();
                                        if (extras != null) {
                                            actionIntent.putExtras(extras);
                                        }
                                    }
                                    keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                                }
                                Intent confirmIntent = new Intent(getApplicationContext(), ActionStartConfirmationActivity.class);
                                confirmIntent.putExtra("action_start_confirmation_original_intent", actionIntent.toUri(0));
                                confirmIntent.putExtra("action_start_confirmation_item_type", itemType);
                                confirmIntent.putExtra("use_vibration", slot.hapticsFeedback);
                                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(confirmIntent);
                            } else if (itemType == 0 || itemType == 1) {
                                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    getApplicationContext().startActivity(actionIntent);
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    if (itemType == 0 && sp.getBoolean("enable_fast_start", false)) {
                                        getApplicationContext().startActivity(actionIntent);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_LONG).show();
                                } catch (SecurityException e) {
                                    Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_LONG).show();
                                }
                            } else if (itemType == -1) {
                                if (intent != null) {
                                    Bundle extras = intent.getExtras();
                                    if (extras != null) {
                                        actionIntent.putExtras(extras);
                                    }
                                }
                                getApplicationContext().startService(actionIntent);
                                keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                            }
                        }
                    }
                }
            }
        }
        if (!keepOpen) {
            launcherOpen = false;
        }
    }

    /**
     * Runs previousAppItem with the same launch rules; the confirmation always asks for vibration
     * and failure toasts are short.
     */
    private void launchFloatingMenuItem(Intent intent) {
        boolean keepOpen = false;
        ItemAction item = previousAppItem;
        if (item != null) {
            int itemType = item.itemType;
            Intent actionIntent = item.intent;
            if (actionIntent != null) {
                if (item.needConfirmation == 1) {
                    if (itemType == -1) {
                        if (intent != null) {
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                actionIntent.putExtras(extras);
                            }
                        }
                        keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                    }
                    Intent confirmIntent = new Intent(getApplicationContext(), ActionStartConfirmationActivity.class);
                    confirmIntent.putExtra("action_start_confirmation_original_intent", actionIntent.toUri(0));
                    confirmIntent.putExtra("action_start_confirmation_item_type", itemType);
                    confirmIntent.putExtra("use_vibration", true);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(confirmIntent);
                } else if (itemType == 0 || itemType == 1) {
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getApplicationContext().startActivity(actionIntent);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if (itemType == 0 && sp.getBoolean("enable_fast_start", false)) {
                            getApplicationContext().startActivity(actionIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                    }
                } else if (itemType == -1) {
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            actionIntent.putExtras(extras);
                        }
                    }
                    getApplicationContext().startService(actionIntent);
                    keepOpen = actionIntent.getAction().equals("start_tile") || actionIntent.getAction().equals("jump_tile");
                }
            }
        }
        if (!keepOpen) {
            launcherOpen = false;
        }
    }

    /**
     * A missing extra passes -1 to setCurrentPage.
     */
    private void jumpToLauncherPage(Intent intent) {
        if (intent != null) {
            int launcherPage = intent.getIntExtra("launcher_page", -1);
            if (launcherView != null) {
                launcherView.setCurrentPage(launcherPage);
            }
        }
    }

    /**
     * Opens the quick-settings panel through reflection on API 17 and later; earlier releases and
     * every reflection failure show a not-applicable toast.
     */
    private void expandSettingsPanel(Intent intent) {
        try {
            Object statusbarservice = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expand = null;
            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                expand = statusbarManager.getMethod("expandSettingsPanel");
            } else {
                Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
            }
            if (expand != null) {
                expand.invoke(statusbarservice);
            }
        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        } catch (NoSuchMethodException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        } catch (IllegalAccessException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        } catch (InvocationTargetException e) {
            Toast.makeText(getApplicationContext(), "Not applicable on this device...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips one enabled preference: numbers 0 to 3 are bar slots 0 to 3 and 4 to 7 icon slots 0 to
     * 3; any other number changes nothing but still triggers show. After the rebuild request, a
     * bar that was just turned on is marked temporarily.
     */
    private void toggleBarIcon(Intent intent) {
        boolean currentValue = false;
        if (intent != null) {
            int barIconNumber = intent.getIntExtra("bar_icon_number", -1);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            switch (barIconNumber) {
                case 0:
                    currentValue = sp.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
                    editor.putBoolean("sidelauncher_view_ignition_bar_enabled", !currentValue);
                    break;
                case 1:
                    currentValue = sp.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
                    editor.putBoolean("sidelauncher_view_ignition_bar2_enabled", !currentValue);
                    break;
                case 2:
                    currentValue = sp.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
                    editor.putBoolean("sidelauncher_view_ignition_bar3_enabled", !currentValue);
                    break;
                case 3:
                    currentValue = sp.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
                    editor.putBoolean("sidelauncher_view_ignition_bar4_enabled", !currentValue);
                    break;
                case 4:
                    currentValue = sp.getBoolean("sidelauncher_view_floating_icon_enabled", false);
                    editor.putBoolean("sidelauncher_view_floating_icon_enabled", !currentValue);
                    break;
                case 5:
                    currentValue = sp.getBoolean("sidelauncher_view_floating_icon2_enabled", false);
                    editor.putBoolean("sidelauncher_view_floating_icon2_enabled", !currentValue);
                    break;
                case 6:
                    currentValue = sp.getBoolean("sidelauncher_view_floating_icon3_enabled", false);
                    editor.putBoolean("sidelauncher_view_floating_icon3_enabled", !currentValue);
                    break;
                case 7:
                    currentValue = sp.getBoolean("sidelauncher_view_floating_icon4_enabled", false);
                    editor.putBoolean("sidelauncher_view_floating_icon4_enabled", !currentValue);
                    break;
            }
            editor.commit();
            Intent newIntent = new Intent(getApplicationContext(), MainService.class);
            newIntent.setAction("show");
            startService(newIntent);
            // currentValue false means the bar was off and is now on; -1 also passes this test,
            // and markBarTemp ignores it.
            if ((barIconNumber < 4) && (currentValue == false)) {
                sendTempMark(barIconNumber, false);
            }
        }
    }

    /**
     * Flips force_always_statusbar_shown and sends show, whose rebuild applies the new anchor
     * flags.
     */
    private void toggleForceStatusBar(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean enabled = sp.getBoolean("force_always_statusbar_shown", false);
        enabled ^= true;
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("force_always_statusbar_shown", enabled);
        editor.commit();
        Intent newIntent = new Intent(getApplicationContext(), MainService.class);
        newIntent.setAction("show");
        startService(newIntent);
    }

    /**
     * Hides all bars and icons at once. A non-zero hide_seconds extra is passed to postDelayed as
     * milliseconds before hideRunnable restores them, and 0 or a missing extra leaves them hidden;
     * an earlier pending restore is cancelled first.
     */
    private void hideTemporarily(Intent intent) {
        hideIgnitionBars();
        hideFloatingIcons();
        int duration = 0;
        if ((intent != null) && (intent.getExtras() != null)) {
            duration = intent.getExtras().getInt("hide_seconds", 0);
        }
        if (duration != 0) {
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, duration);
            // The toast appears only for delays over 5000.
            if (duration == 0 || (duration > 5000)) {
                Toast.makeText(getApplicationContext(), getString(R.string.temporal_hide), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns on the temporary mark on both views of bar bar_index, passing is_long along; indexes
     * outside 0 to 3 are ignored.
     */
    private void markBarTemp(Intent intent) {
        int index = -1;
        boolean longEnabled = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                index = bundle.getInt("bar_index", -1);
                longEnabled = bundle.getBoolean("is_long", false);
            }
        }
        if ((index > -1) && (index < ignitionBars.length)) {
            IgnitionBarSlot barSlot = ignitionBars[index];
            if (barSlot != null) {
                if (barSlot.primaryBar != null) {
                    barSlot.primaryBar.setTempMark(true, longEnabled);
                }
                if (barSlot.secondaryBar != null) {
                    barSlot.secondaryBar.setTempMark(true, longEnabled);
                }
            }
        }
    }

    /**
     * Vibrates for 50 ms, puts both views of bar bar_index into temporary position mode and shows
     * a toast; a missing or out-of-range index does nothing.
     */
    private void shiftBarPosition(Intent intent) {
        int index = -1;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                index = bundle.getInt("bar_index", -1);
            }
        }
        if ((index > -1) && (index < ignitionBars.length)) {
            IgnitionBarSlot barSlot = ignitionBars[index];
            if (barSlot != null) {
                {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50L);
                }
                if (barSlot.primaryBar != null) {
                    barSlot.primaryBar.setTempPositionMode(true);
                }
                if (barSlot.secondaryBar != null) {
                    barSlot.secondaryBar.setTempPositionMode(true);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.shift_bar_mode_start), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts resize mode on icon floating_icon_index; -1 or a missing extra does nothing.
     */
    private void startFloatingIconResize(Intent intent) {
        int index = -1;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                index = bundle.getInt("floating_icon_index", -1);
            }
        }
        if (index > -1) {
            FloatingIconSlot slot = floatingIcons[index];
            if (slot != null) {
                SideHandleView iconView = slot.iconView;
                if (iconView != null) {
                    iconView.enterResizeMode();
                }
            }
        }
    }

    /**
     * Resets icon floating_icon_index; -1 or a missing extra does nothing.
     */
    private void resetFloatingIconSize(Intent intent) {
        int index = -1;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                index = bundle.getInt("floating_icon_index", -1);
            }
        }
        if (index > -1) {
            FloatingIconSlot slot = floatingIcons[index];
            if (slot != null) {
                SideHandleView iconView = slot.iconView;
                if (iconView != null) {
                    iconView.resetPosition();
                }
            }
        }
    }

    /**
     * Rebuilds both lists under the class lock from comma-separated preference strings whose items
     * look like package:extra, keeping only the part before the first colon. For example
     * "com.example.a:1,com.example.b:0" yields com.example.a and com.example.b.
     */
    private void loadBlacklists() {
        synchronized (MainService.class) {
        barBlacklist.clear();
        iconBlacklist.clear();
        String[] barValues = null;
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String applicationLockPackageName = sp.getString("sidelauncher_blacklist_ignition_bar_settings", null);
            if ((applicationLockPackageName != null) && (applicationLockPackageName.isEmpty() == false)) {
                // Only the whole string is trimmed; spaces around single items stay part of the
                // package name.
                applicationLockPackageName = applicationLockPackageName.trim();
                barValues = applicationLockPackageName.split(",", 0);
            }
            if (barValues != null) {
                for (int i = 0; i < barValues.length; i++) {
                    String appLockString = barValues[i];
                    if (appLockString != null) {
                        String[] token = appLockString.split(":", 0);
                        if ((token != null) && (token[0] != null)) {
                            String packageName = token[0];
                            // Entries keep only the package name; the position argument is not
                            // stored.
                            BlacklistEntry entry = new BlacklistEntry(barBlacklist.size(), packageName);
                            barBlacklist.add(entry);
                        }
                    }
                }
            }
            String[] iconValues = null;
            String iconString = sp.getString("sidelauncher_blacklist_floating_icon_settings", null);
            if ((iconString != null) && (iconString.isEmpty() == false)) {
                iconString = iconString.trim();
                iconValues = iconString.split(",", 0);
            }
            if (iconValues != null) {
                for (int i = 0; i < iconValues.length; i++) {
                    String appString = iconValues[i];
                    if (appString != null) {
                        String[] token = appString.split(":", 0);
                        if ((token != null) && (token[0] != null)) {
                            String packageName = token[0];
                            BlacklistEntry entry = new BlacklistEntry(iconBlacklist.size(), packageName);
                            iconBlacklist.add(entry);
                        }
                    }
                }
            }
        }
        }
    }

    /**
     * Sends temp_mark_bar for the bar; is_long is added only when true, and markBarTemp reads a
     * missing key as false.
     */
    private void sendTempMark(final int index, final boolean longEnabled) {
        final Intent newIntent = new Intent(getApplicationContext(), MainService.class);
        newIntent.putExtra("bar_index", index);
        if (longEnabled == true) {
            newIntent.putExtra("is_long", true);
        }
        newIntent.setAction("temp_mark_bar");
        startService(newIntent);
    }

    /**
     * Cancels any pending end of a timed hide, then, while service_start is on, rebuilds all bars
     * and icons and rewrites the anchor flags from the force preference; the intent is not read.
     */
    private void refreshStatusBarAnchor(final Intent intent) {
        handler.removeCallbacks(hideRunnable);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean serviceStarted = sp.getBoolean("service_start", false);
        if (serviceStarted) {
            Context appContext = getApplicationContext();
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            loadSettingsAndRebuildViews(appContext, windowManager, (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            if (statusBarAnchorView != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.height = 1;
                layoutParams.width = 1;
                layoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.type = (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                boolean enabled = sp.getBoolean("force_always_statusbar_shown", false);
                if (enabled == true) {
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                }
                windowManager.updateViewLayout(statusBarAnchorView, layoutParams);
            }
        }
    }

    /**
     * Follows ActivityManager log lines and reacts to activity launches that name a component. A
     * launch of a blacklisted package asks the service to hide bars or icons; a launch of any
     * other package, while the remembered locked package is still blacklisted, asks it to show
     * them again.
     */
    private class LogcatMonitorThread extends Thread {
        BufferedReader logReader;
        Process process;

        @Override
        public void interrupt() {
            super.interrupt();
            if (process != null) {
                process.destroy();
            }
        }

        @Override
        public void run() {
            try {
                // Clears the log buffer first so launches logged before this thread started are
                // not replayed.
                Runtime.getRuntime().exec("logcat -c");
                // Raw format with only ActivityManager at info level, so each line holds just the
                // message text.
                process = Runtime.getRuntime().exec("logcat -v raw ActivityManager:I *:S");
                logReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while (true) {
                    String line = logReader.readLine();
                    // The stop conditions are checked only after readLine returns; interrupt
                    // destroys the logcat process, which ends the read.
                    if ((line == null) || (isInterrupted()) || (logcatMonitor == null)) {
                        break;
                    }
                    // Launch lines start with one of three prefixes, must mention the MAIN action
                    // and are skipped when they carry the HOME category.
                    if ((line.contains("cat=[android.intent.category.HOME]") == false) &&
                            ((line.startsWith("Starting acti") == true) ||
                                    (line.startsWith("Starting:") == true) ||
                                    (line.startsWith("START") == true)) &&
                            (line.contains("android.intent.action.MAIN"))) {
                        // queryTopPackage runs here only for the log text, but on API 21 and later
                        // without usage access it can also open the settings screen once.
                        Logger.logWithCaller(Log.ERROR, "MonitorLogThread  Found activity launching: " + extractComponentPackage(line) + "   " + queryTopPackage());
                        String launchingPackage = extractComponentPackage(line);
                        // Held while scanning both lists, so loadBlacklists cannot rebuild them
                        // mid-scan.
                        synchronized (MainService.class) {
                        if (barBlacklist != null) {
                            boolean appLockFound = false;
                            for (int i = 0; (i < barBlacklist.size()) && (appLockFound == false); i++) {
                                String blockedPackage = barBlacklist.get(i).packageName;
                                if (launchingPackage.equals(blockedPackage)) {
                                    // Also marks the package as top, so the polling watcher sees
                                    // no change for it and sends no second hide.
                                    lockedPackage = blockedPackage;
                                    topPackage = lockedPackage;
                                    {
                                        Intent intent = new Intent(getApplicationContext(), MainService.class);
                                        intent.setAction("hide_ignition_bars_blacklist");
                                        getApplicationContext().startService(intent);
                                    }
                                    barsHiddenByBlacklist = true;
                                    Logger.logWithCaller(Log.ERROR, "MonitorLogThread:startAppLock : " + topPackage + ":" + lockedPackage);
                                    appLockFound = true;
                                }
                            }
                            // A non-blacklisted launch sends show only while the remembered
                            // package is still in the list; lockedPackage is not reset here, so
                            // later such launches send show again.
                            if (appLockFound == false) {
                                boolean clearFound = false;
                                for (int i = 0; (i < barBlacklist.size()) && (clearFound == false); i++) {
                                    String blockedPackage = barBlacklist.get(i).packageName;
                                    if (lockedPackage.equals(blockedPackage)) {
                                        clearFound = true;
                                    }
                                }
                                if (clearFound) {
                                    {
                                        Intent intent = new Intent(getApplicationContext(), MainService.class);
                                        intent.setAction("show_ignition_bars_blacklist");
                                        getApplicationContext().startService(intent);
                                    }
                                    barsHiddenByBlacklist = false;
                                    Logger.logWithCaller(Log.ERROR, "MonitorLogThread:stopAppLock : " + topPackage + ":" + lockedPackage);
                                }
                            }
                        }
                        // Icons follow the same rules with their own list and flag.
                        if (iconBlacklist != null) {
                            boolean appLockFound = false;
                            for (int i = 0; (i < iconBlacklist.size()) && (appLockFound == false); i++) {
                                String blockedPackage = iconBlacklist.get(i).packageName;
                                if (launchingPackage.equals(blockedPackage)) {
                                    lockedPackage = blockedPackage;
                                    topPackage = lockedPackage;
                                    {
                                        Intent intent = new Intent(getApplicationContext(), MainService.class);
                                        intent.setAction("hide_floating_icons_blacklist");
                                        getApplicationContext().startService(intent);
                                    }
                                    iconsHiddenByBlacklist = true;
                                    Logger.logWithCaller(Log.ERROR, "MonitorLogThread:startAppLock : " + topPackage + ":" + lockedPackage);
                                    appLockFound = true;
                                }
                            }
                            if (appLockFound == false) {
                                boolean clearFound = false;
                                for (int i = 0; (i < iconBlacklist.size()) && (clearFound == false); i++) {
                                    String blockedPackage = iconBlacklist.get(i).packageName;
                                    if (lockedPackage.equals(blockedPackage)) {
                                        clearFound = true;
                                    }
                                }
                                if (clearFound) {
                                    {
                                        Intent intent = new Intent(getApplicationContext(), MainService.class);
                                        intent.setAction("show_floating_icons_blacklist");
                                        getApplicationContext().startService(intent);
                                    }
                                    iconsHiddenByBlacklist = false;
                                    Logger.logWithCaller(Log.ERROR, "MonitorLogThread:stopAppLock : " + topPackage + ":" + lockedPackage);
                                }
                            }
                        }
                        }
                    }
                }
            } catch (IOException e0) {
                e0.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
                // Destroys the process and closes the reader whether the loop ended by interrupt,
                // end of stream or an I/O error.
                ImageCropper.closeSilently(logReader);
            }
        }
    }

    /**
     * Polls the foreground package every pollIntervalMs and, on a change, compares it with both
     * lists. It sends hide or show only when barsHiddenByBlacklist or iconsHiddenByBlacklist has
     * to flip, so repeated polls of the same state send nothing.
     */
    private class TopPackageMonitorThread extends Thread {
        @Override
        public void run() {
            // The loop ends once the static field no longer refers to this thread; an interrupt
            // during sleep is swallowed and polling goes on.
            while (topPackageMonitor == this) {
                String newPackage = queryTopPackage();
                // A null result, from missing access or an excluded package, keeps the previous
                // state.
                if (newPackage != null) {
                    synchronized (MainService.class) {
                        // Only a change of package is evaluated; polling the same package again
                        // costs one query and nothing else.
                        if (topPackage.equals(newPackage) == false) {
                            topPackage = newPackage;
                            Logger.logWithCaller(Log.ERROR, "mTopPackageThread : new package : " + newPackage);
                            if (barBlacklist != null) {
                                boolean appLockFound = false;
                                for (int i = 0; (i < barBlacklist.size()) && (appLockFound == false); i++) {
                                    BlacklistEntry entry = barBlacklist.get(i);
                                    if (entry != null) {
                                        String blockedPackage = entry.packageName;
                                        if (topPackage.equals(blockedPackage)) {
                                            lockedPackage = blockedPackage;
                                            // Hide is requested only when the bars are not already
                                            // marked hidden.
                                            if (barsHiddenByBlacklist == false) {
                                                {
                                                    Intent intent = new Intent(getApplicationContext(), MainService.class);
                                                    intent.setAction("hide_ignition_bars_blacklist");
                                                    getApplicationContext().startService(intent);
                                                }
                                                barsHiddenByBlacklist = true;
                                            }
                                            Logger.logWithCaller(Log.ERROR, "mTopPackageThread : startAppLock  new package : " + newPackage);
                                            appLockFound = true;
                                        }
                                    }
                                }
                                // Any non-blacklisted top package restores the bars if the list
                                // had hidden them.
                                if (appLockFound == false) {
                                    if (barsHiddenByBlacklist) {
                                        {
                                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                                            intent.setAction("show_ignition_bars_blacklist");
                                            getApplicationContext().startService(intent);
                                        }
                                        barsHiddenByBlacklist = false;
                                    }
                                    Logger.logWithCaller(Log.ERROR, "mTopPackageThread : stopAppLock  " + newPackage + ":" + lockedPackage);
                                }
                            }
                            if (iconBlacklist != null) {
                                boolean appLockFound = false;
                                for (int i = 0; (i < iconBlacklist.size()) && (appLockFound == false); i++) {
                                    BlacklistEntry entry = iconBlacklist.get(i);
                                    if (entry != null) {
                                        String blockedPackage = entry.packageName;
                                        if (topPackage.equals(blockedPackage)) {
                                            lockedPackage = blockedPackage;
                                            if (iconsHiddenByBlacklist == false) {
                                                {
                                                    Intent intent = new Intent(getApplicationContext(), MainService.class);
                                                    intent.setAction("hide_floating_icons_blacklist");
                                                    getApplicationContext().startService(intent);
                                                }
                                                iconsHiddenByBlacklist = true;
                                            }
                                            Logger.logWithCaller(Log.ERROR, "mTopPackageThread : startAppLock  new package : " + newPackage);
                                            appLockFound = true;
                                        }
                                    }
                                }
                                // Icons are restored by the same rule.
                                if (appLockFound == false) {
                                    if (iconsHiddenByBlacklist) {
                                        {
                                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                                            intent.setAction("show_floating_icons_blacklist");
                                            getApplicationContext().startService(intent);
                                        }
                                        iconsHiddenByBlacklist = false;
                                    }
                                    Logger.logWithCaller(Log.ERROR, "mTopPackageThread : stopAppLock  " + newPackage + ":" + lockedPackage);
                                }
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Holds one blacklisted package name for the watcher threads.
     */
    private class BlacklistEntry {
        protected String packageName;

        private BlacklistEntry(int number, String pkgName) {
            packageName = pkgName;
        }
    }

    /**
     * Treats the soft keyboard as shown when a running service in an input-method process has more
     * than one client, checked every 500 ms. On each change it sends the blacklist hide or show
     * actions for both bars and icons.
     */
    private class SoftKeyboardMonitorThread extends Thread {
        private InputMethodManager inputMethodManager;
        private ActivityManager activityManager;
        private Set<String> imeProcessNames = new HashSet<String>();

        @Override
        public void run() {
            boolean hasShown = false;
            // Runs while the field refers to this thread; interrupts during sleep are swallowed.
            while (softKeyboardThread == this) {
                if (activityManager == null) {
                    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                }
                List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
                boolean keyboardActive = false;
                if (serviceList != null) {
                    for (ActivityManager.RunningServiceInfo service : serviceList) {
                        // clientCount above 1 is the shown signal; a single client counts as
                        // hidden.
                        if ((service != null) && (imeProcessNames.contains(service.process)) && (service.clientCount > 1)) {
                            keyboardActive = true;
                        }
                    }
                }
                // hasShown makes hide and show fire once per transition.
                if (keyboardActive == true) {
                    if (hasShown == false) {
                        {
                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                            intent.setAction("hide_ignition_bars_blacklist");
                            getApplicationContext().startService(intent);
                        }
                        {
                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                            intent.setAction("hide_floating_icons_blacklist");
                            getApplicationContext().startService(intent);
                        }
                        hasShown = true;
                    }
                } else {
                    if (hasShown == true) {
                        {
                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                            intent.setAction("show_ignition_bars_blacklist");
                            getApplicationContext().startService(intent);
                        }
                        {
                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                            intent.setAction("show_floating_icons_blacklist");
                            getApplicationContext().startService(intent);
                        }
                        hasShown = false;
                    }
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public synchronized void start() {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            imeProcessNames.clear();
            for (InputMethodInfo inputMethodInfo : inputMethodManager.getInputMethodList()) {
                imeProcessNames.add(inputMethodInfo.getServiceInfo().processName);
            }
            super.start();
        }
    }

    private boolean hasLicense(String systemTitle) {
        return false;
    }

    /**
     * Removes every permission the manifest requests from the given list and returns what is left;
     * null input or an unknown package gives null.
     */
    private static List<String> removeRequestedPermissions(Context context, List<String> list) {
        if (context == null || list == null) {
            return null;
        }
        try {
            PackageManager pMgr = context.getPackageManager();
            PackageInfo pInfo = pMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = pInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String perm : requestedPermissions) {
                    list.remove(perm);
                }
            }
            return list;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> withoutRequestedPermissions(Context context, String[] permissions) {
        // The array is copied into an ArrayList first, because the list from Arrays.asList has a
        // fixed size and its remove throws.
        return removeRequestedPermissions(context, new ArrayList<String>(Arrays.asList(permissions)));
    }

    /**
     * Returns the package most likely on screen, or null. From API 21 it is the most recently used
     * package in the last hour of daily usage stats; earlier releases read the top activity of the
     * first running task and skip a dummy launcher activity.
     */
    private String queryTopPackage() {
        String returnPackage = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without usage access the first call shows a toast, opens the usage-access settings
            // and returns null; later calls go on to query anyway.
            if ((hasUsageStatsPermission(getApplicationContext()) == false) &&
                    (usageAccessPrompted == true)) {
                // Posted to the main handler because this runs on watcher threads, where a Toast
                // cannot be shown directly.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.usage_access_permission_failed, Toast.LENGTH_LONG).show();
                    }
                });
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                usageAccessPrompted = false;
                return null;
            }
            {
                final long current = System.currentTimeMillis();
                final long before = current - DateUtils.HOUR_IN_MILLIS;
                UsageStatsManager usm = (UsageStatsManager) getSystemService("usagestats");
                List<UsageStats> usageStatsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, before, current);
                if (usageStatsList != null) {
                    SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : usageStatsList) {
                        usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    String recentPackage = null;
                    if (usageStatsMap.isEmpty() == false) {
                        recentPackage = usageStatsMap.get(usageStatsMap.lastKey()).getPackageName();
                    }
                    // A package whose name contains this fixed text is reported as null, so the
                    // watcher keeps its previous state while it is on top.
                    if ((recentPackage != null) && (recentPackage.contains("com.lansator.litesub"))) {
                    } else {
                        returnPackage = recentPackage;
                    }
                }
            }
        } else {
            try {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // An empty task list or a missing top activity is caught and yields null.
                ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;
                String currentPackageName = componentName.getPackageName();
                if (componentName.toString().contains("com.lansator.sublauncher.sidelauncher.LauncherDummyActivity") == false) {
                    returnPackage = currentPackageName;
                }
            } catch (IndexOutOfBoundsException e) {
            } catch (NullPointerException e) {
            }
        }
        return returnPackage;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkPermission(android.Manifest.permission.PACKAGE_USAGE_STATS,
                    android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        } else {
            return mode == AppOpsManager.MODE_ALLOWED;
        }
    }

    /**
     * Sends the close action with the three flags as extras, then passes logStr to logMessage.
     */
    public static void sendCloseIntent(Context appContext, boolean isTimeOut, boolean isLockNow, boolean normalClose, String logStr) {
        Intent closeIntent = new Intent(appContext, MainService.class);
        closeIntent.setAction("close");
        closeIntent.putExtra("isTimeOut", isTimeOut);
        closeIntent.putExtra("isLockNow", isLockNow);
        closeIntent.putExtra("normalClose", normalClose);
        appContext.startService(closeIntent);
        logMessage(logStr);
    }

}
