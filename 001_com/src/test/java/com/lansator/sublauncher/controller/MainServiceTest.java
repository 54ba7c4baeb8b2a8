/*
 * Drives MainService through onStartCommand with action intents and checks what Robolectric
 * records: overlay windows held by the shadow window manager, started services and activities,
 * toasts and notifications. Robolectric only records a startService call. So where one command
 * makes the service or its views start another, a test pulls that intent out with nextStarted and
 * feeds it back through send, in the order it expects. setUp builds the service without onCreate
 * and initialises it by hand. The tests share state with it through the default SharedPreferences,
 * the registered_app database and the static MainService methods.
 */
package com.lansator.sublauncher.controller;

import static com.lansator.sublauncher.TestSupport.launcherApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.settings.GestureSettingsMenuDialogActivity;
import com.lansator.sublauncher.settings.SettingsTabControllerActivity;
import com.lansator.sublauncher.sidelauncher.MenuDialogActivity;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;
import com.lansator.sublauncher.sidelauncher.ShortcutItem;
import com.lansator.sublauncher.sidelauncher.SideHandleView;
import com.lansator.sublauncher.sidelauncher.SideLauncherView2;
import com.lansator.sublauncher.sidelauncher.SideLauncherView3;
import com.lansator.sublauncher.sidelauncher.SideLauncherView4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * One instance per test, built by setUp and reached through send and the static MainService
     * calls.
     */
    private MainService service;

    @Before
    public void setUp() {
        // Makes Settings.canDrawOverlays report true, so any overlay permission check sees the
        // permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        Context app = RuntimeEnvironment.getApplication();
        // Stored before the service is built, so every test starts with service_start on.
        // bootStartsTheServiceOnlyWhenItWasOn overwrites it both ways.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        // get() without create() returns the service with onCreate never called.
        service = Robolectric.buildService(MainService.class).get();
        // what onCreate does behind its licence check
        service.mainReceiver = new MainReceiver();
        service.initIgnitionBars(app);
        service.initFloatingIcons(app);
        // Each test then begins after one close command has already been handled.
        send(new Intent("close"));
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 on every call. The returned start mode is ignored.
        service.onStartCommand(intent, 0, 1);
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Views currently attached through WindowManager.addView. The tests read index 0 as the
        // first window added and the last index as the newest.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View firstVisible(Class<?> type) {
        for (View v : windows()) {
            // Skips windows that are INVISIBLE or GONE, so a null result also serves to assert
            // that no such overlay is showing.
            if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0. x and y are passed unchanged to whatever
        // receives the event.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static Intent nextStarted(ShadowApplication app, String action) {
        // Starts are consumed in recorded order and ones with other actions are dropped on the
        // way. A later call can therefore only find a start recorded after the one just matched.
        // With none left, the assertion fails with the action as its message.
        Intent intent = app.getNextStartedService();
        while (intent != null && !action.equals(intent.getAction())) intent = app.getNextStartedService();
        assertNotNull(action, intent);
        return intent;
    }

    @Test
    public void stopServiceRemovesTheOverlays() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        assertNotNull(firstVisible(SideLauncherView3.class));
        send(new Intent("com.lansator.sublauncher.controller.MainService.stop_service"));
        assertTrue(windows().isEmpty());
    }

    private static void registerTile(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        // Local index 0 is what holdingATileOpensItsMenu expects as the menu's index extra.
        row.put("local_index", 0);
        row.put("app_name", "Tile");
        // Stored as toUri(0) text, the form that Intent.parseUri(..., 0) reads back.
        row.put("intent", intent.toUri(0));
        row.put("item_type", 0);
        RegisteredAppDbHelper helper = new RegisteredAppDbHelper(context);
        helper.getWritableDatabase().insert("registered_app", null, row);
        helper.close();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sidelauncher_db_updated_flag", true).commit();
    }

    /** Finds a point over a registered tile of the open panel; null when the panel shows none. */
    private int[] tilePoint() {
        // Needs an open panel: if no SideLauncherView4 is visible, firstVisible returns null and
        // the call chain throws NullPointerException.
        SideLauncherView2 grid = ((SideLauncherView4) firstVisible(SideLauncherView4.class)).getItemLauncherView().getItemView();
        // Probes every 10 px over x 0 to 1190 and y -1000 to 1990, up to 120 × 300 = 36000 points,
        // and takes the first hit whose tile has an intent. Positions that yield no item, or an
        // item without an intent, are skipped.
        for (int y = -1000; y < 2000; y += 10) {
            for (int x = 0; x < 1200; x += 10) {
                ShortcutItem item = grid.getItemAt(grid.hitTest(x, y));
                if (item != null && item.getIntent() != null) return new int[] { x, y };
            }
        }
        return null;
    }

    private static void tap(int[] point) {
        // Down and up go out with no looper idling between them, so no delayed hold handling can
        // run; holdingATileOpensItsMenu shows the held case.
        MainService.forwardTouchEvent(touch(MotionEvent.ACTION_DOWN, point[0], point[1]));
        MainService.forwardTouchEvent(touch(MotionEvent.ACTION_UP, point[0], point[1]));
    }

    @Test
    public void swipeOnTheBarOpensThePanelAndATileStartsItsIntent() {
        // The tile points at the settings controller, so the activity it starts can be recognised
        // by class name.
        registerTile(new Intent(RuntimeEnvironment.getApplication(), SettingsTabControllerActivity.class));
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View bar = firstVisible(SideLauncherView3.class).findViewById(R.id.sidelauncherview);
        // A 110 px move to the right at the same height, from x 10 to 120, is expected to make the
        // bar start an open command.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 300));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 300));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Handling open is expected to start start_tile, which opens the panel that tilePoint then
        // searches.
        send(nextStarted(app, "open"));
        send(nextStarted(app, "start_tile"));
        tap(tilePoint());
        assertEquals(SettingsTabControllerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileOfAnAppThatIsGoneIsDeleted() {
        // An explicit component in a package that was never installed.
        registerTile(new Intent().setClassName("com.example.gone", "com.example.gone.Main"));
        // Robolectric then throws ActivityNotFoundException from startActivity for intents that
        // resolve to no activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        send(new Intent("start_tile").putExtra("sidelauncher_isRightSide", true));
        tap(tilePoint());
        assertEquals("ActivityNotFound, so this item is deleted.", ShadowToast.getTextOfLatestToast());
        // After a close and a fresh open, tilePoint finding nothing shows the tile no longer
        // appears.
        send(new Intent("close"));
        send(new Intent("start_tile").putExtra("sidelauncher_isRightSide", true));
        assertNull(tilePoint());
    }

    @Test
    public void closeRemovesThePanel() {
        // start_tile with the right-side extra opens the panel directly, without a bar swipe or
        // open command.
        send(new Intent("start_tile").putExtra("sidelauncher_isRightSide", true));
        assertNotNull(firstVisible(SideLauncherView4.class));
        send(new Intent("close"));
        assertNull(firstVisible(SideLauncherView4.class));
    }

    @Test
    public void blackFilterIsAddedWhenEnabledAndRemovedOnStop() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("black_filter_enabled", true).putInt("black_filter_ratio", 128).commit();
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_black_filter"));
        // The filter is taken to be the newest window, the last one in the list.
        View filter = windows().get(windows().size() - 1);
        // A ratio of 128 = 0x80 is expected as the alpha of a black overlay: 0x80 << 24 gives
        // 0x80000000.
        assertEquals(0x80000000, ((ColorDrawable) filter.getBackground()).getColor());
        send(new Intent("com.lansator.sublauncher.controller.MainService.stop_black_filter"));
        // Identity check: this exact view object must no longer be attached.
        assertFalse(windows().contains(filter));
    }

    @Test
    public void showStatusbarIconPostsTheServiceNotification() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.show_statusbar_icon")
                .putExtra("statusbar_message", "running"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1, with the ticker text taken from the statusbar_message extra.
        assertEquals("running", shadowOf(nm).getNotification(1).tickerText.toString());
        // an index past the icon list falls back to the default icon
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("statusbar_icon_index", 99).commit();
        // Sent without a message extra; only the small icon is checked this time.
        send(new Intent("com.lansator.sublauncher.controller.MainService.show_statusbar_icon"));
        assertEquals(R.drawable.statusbaricon1, shadowOf(nm).getNotification(1).getSmallIcon().getResId());
    }

    @Test
    public void startWithTheStatusBarIconHiddenStillEntersTheForeground() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("service_statusbar_hide", true).commit();
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        // Hiding the icon must still leave startForeground called with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void blacklistHidesTheBarsAndShowsThemAgain() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View bar = firstVisible(SideLauncherView3.class);
        // Hide and show change the visibility of the same attached view rather than removing it,
        // so the reference taken above stays valid.
        send(new Intent("hide_ignition_bars_blacklist"));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        send(new Intent("show_ignition_bars_blacklist"));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void installShortcutBroadcastIsStoredInTheShortcutList() {
        Context context = RuntimeEnvironment.getApplication();
        // Sent as a broadcast instead of through send, so it reaches whichever receiver is
        // registered for INSTALL_SHORTCUT.
        context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_SENDTO)));
        // Robolectric delivers broadcasts on the main looper, so the looper has to be idled before
        // the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShortcutDatabase shortcuts = new ShortcutDatabase(context).open();
        Cursor c = shortcuts.queryShortcuts();
        assertTrue(c.moveToFirst());
        // The shortcut name extra is expected in the app_name column of the first row.
        assertEquals("Mail", c.getString(c.getColumnIndex("app_name")));
        c.close();
        shortcuts.close();
    }

    @Test
    public void temporaryHideEndsAfterItsTime() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View bar = firstVisible(SideLauncherView3.class);
        // 5000 is passed under the hide_seconds key. The test then waits five seconds of looper
        // time, which is 5000 ms, for the bar to come back.
        send(new Intent("hide").putExtra("hide_seconds", 5000));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // idleFor advances the paused main looper's clock and runs everything posted with a delay
        // of up to five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void holdingATileOpensItsMenu() {
        registerTile(new Intent(RuntimeEnvironment.getApplication(), SettingsTabControllerActivity.class));
        send(new Intent("start_tile").putExtra("sidelauncher_isRightSide", true));
        int[] point = tilePoint();
        // Only the down event is sent, so the touch stays held while the looper clock moves.
        MainService.forwardTouchEvent(touch(MotionEvent.ACTION_DOWN, point[0], point[1]));
        // One second of looper time lets delayed hold handling fire before any release arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
        // Index 0 matches the local_index 0 written by registerTile.
        assertEquals(0, menu.getIntExtra("index", -1));
        // the release after the hold does not start the tile as well
        MainService.forwardTouchEvent(touch(MotionEvent.ACTION_UP, point[0], point[1]));
        // The menu start was already taken from this queue, so null here means nothing more was
        // started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The monitors run on their own threads; waits up to three seconds for what they start. */
    private static Intent awaitStarted() throws InterruptedException {
        Intent started = null;
        // Polls only the recorded-service queue and never idles the main looper. After 300 empty
        // polls it returns null, so the caller's getAction() then fails with NullPointerException.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return started;
    }

    @Test
    public void blacklistMonitorHidesTheBarsOverABlacklistedApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The blacklist entry names com.example.game, the package the usage stats below report as
        // used one second ago.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sidelauncher_blacklist_ignition_bar_settings", "com.example.game:Game").commit();
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Daily stats spanning the last minute, with a last use 1000 ms before now, are the state
        // under which the test expects the bars to hide.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.game").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor"));
        try {
            assertEquals("hide_ignition_bars_blacklist", awaitStarted().getAction());
        } finally {
            // Stops the monitor even when the assertion fails, so its thread does not keep running
            // into later tests.
            send(new Intent("com.lansator.sublauncher.controller.MainService.stop_blacklist_monitor"));
        }
    }

    @Test
    public void tapOnAFloatingIconRunsItsGestureAction() {
        Context context = RuntimeEnvironment.getApplication();
        // The menu works on entry 3024 with the floating_icon flag set.
        Intent gesture = new Intent(context, GestureSettingsMenuDialogActivity.class).putExtra("index", 3024).putExtra("floating_icon", true);
        Robolectric.buildActivity(GestureSettingsMenuDialogActivity.class, gesture).setup();
        // Position 1 is the second item of the list dialog; the positive button then confirms it,
        // and idling runs what the click posts.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // as the settings tab does when the gesture menu returns
        MainService.loadFloatingIconConfig(context);
        // Enabled after the config is loaded and before start_service, which adds the icon window.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sidelauncher_view_floating_icon_enabled", true).commit();
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));

        View icon = firstVisible(SideHandleView.class);
        // A down and an up at (5, 5) inside the icon, with no time between them, make a single
        // tap.
        icon.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        icon.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        // 400 ms of looper time lets any delayed tap handling run before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The tap is expected to lead to the same open and start_tile chain as a bar swipe.
        send(nextStarted(app, "open"));
        send(nextStarted(app, "start_tile"));
        assertNotNull(firstVisible(SideLauncherView4.class));
    }

    @Test
    public void downwardScrollOnTheBarOpensTheNotificationPanel() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View bar = firstVisible(SideLauncherView3.class).findViewById(R.id.sidelauncherview);
        // A downward move of 100 px in two steps, 60 then 40, with x fixed at 10.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 160));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent open = nextStarted(app, "open");
        // For this gesture the open command carries action 2, where the sideways swipe led to the
        // panel instead.
        assertEquals(2, open.getIntExtra("action", -1));
        send(open);
        // bar_top is searched for after show_notification_bar, since nextStarted only looks
        // forward.
        send(nextStarted(app, "show_notification_bar"));
        assertNotNull(nextStarted(app, "bar_top"));
    }

    @Test
    public void switchingASecondBarOnShowsIt() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        // Counts the visible bars first, so the check holds whatever number start_service shows.
        int visible = 0;
        for (View v : windows()) if (v instanceof SideLauncherView3 && v.getVisibility() == View.VISIBLE) visible++;
        // Switching on bar number 1 makes the service start a show command, and handling it must
        // add exactly one visible bar.
        send(new Intent("enable_switch_bar_icon").putExtra("bar_icon_number", 1));
        send(nextStarted(shadowOf(RuntimeEnvironment.getApplication()), "show"));
        int now = 0;
        for (View v : windows()) if (v instanceof SideLauncherView3 && v.getVisibility() == View.VISIBLE) now++;
        assertEquals(visible + 1, now);
    }

    @Test
    public void jumpTileTurnsThePanelToThePage() {
        // The page count is stored as the string 3, so page 2 lies within it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sidelauncher_max_page_count", "3").commit();
        send(new Intent("start_tile").putExtra("sidelauncher_isRightSide", true));
        send(new Intent("jump_tile").putExtra("launcher_page", 2));
        SideLauncherView2 grid = ((SideLauncherView4) firstVisible(SideLauncherView4.class)).getItemLauncherView().getItemView();
        assertEquals(2, grid.getCurrentPage());
    }

    @Test
    public void shiftModeLetsTheBarBeDragged() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        // Shift mode for bar 0 is announced with the shift_bar_mode_start toast.
        send(new Intent("temp_shift_bar_position").putExtra("bar_index", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shift_bar_mode_start), ShadowToast.getTextOfLatestToast());
        // positionOffset is read from the static bar holder before any drag.
        float before = MainService.getIgnitionBar(0).positionOffset;
        View bar = firstVisible(SideLauncherView3.class);
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 300));
        // Moving up 100 px, from y 300 to 200, must lower the offset; only the direction is
        // checked.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200));
        assertTrue(MainService.getIgnitionBar(0).positionOffset < before);
    }

    @Test
    public void previousAppIsBroughtBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Two launcher apps, so either one can be started by its component.
        ComponentName mail = launcherApp("com.example.mail");
        ComponentName game = launcherApp("com.example.game");
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        for (ComponentName used : new ComponentName[] { mail, game }) {
            // Each event comes 1000 ms after the previous one. With T as the starting time, mail
            // resumes at T - 59000 and game at T - 58000, so mail is the earlier app.
            now += 1000;
            shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(used.getPackageName())
                    .setClass(used.getClassName()).setTimeStamp(now - 60000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        }
        // The daily stats cover T - 88000 to T + 2000 and mark game as last used at T + 1000. The
        // test expects game to count as current and mail as the app before it.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(game.getPackageName()).setFirstTimeStamp(now - 90000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
        send(new Intent("previous_app"));
        assertEquals(mail, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void softKeyboardMonitorHidesTheBarsWhileAKeyboardIsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The IME's service runs in process com.example.ime, the same name the running-service
        // entry below uses.
        InputMethodInfo keyboard = new InputMethodInfo("com.example.ime", "com.example.ime.Keyboard", "Keyboard", null);
        keyboard.getServiceInfo().processName = "com.example.ime";
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(Arrays.asList(keyboard));
        ActivityManager.RunningServiceInfo shown = new ActivityManager.RunningServiceInfo();
        shown.process = "com.example.ime";
        // This running-service entry, with two clients on the keyboard's process, is the state
        // under which the test expects the bars to hide.
        shown.clientCount = 2;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(shown));
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor"));
        try {
            // A shown keyboard hides the bars through the same hide_ignition_bars_blacklist
            // command that the blacklist uses.
            assertEquals("hide_ignition_bars_blacklist", awaitStarted().getAction());
        } finally {
            send(new Intent("com.lansator.sublauncher.controller.MainService.stop_softkeyboard_monitor"));
        }
    }

    @Test
    public void forcedStatusBarIsSetOnTheAnchorWindow() {
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        // Index 0 is the first window added by start_service, which the test treats as the anchor.
        View anchor = windows().get(0);
        send(new Intent("SWITCH_FORCE_NOTIFICATION_BAR"));
        // The switch takes effect through a show command that the service starts for itself, so
        // the flag is checked only after that command is handled.
        send(nextStarted(shadowOf(RuntimeEnvironment.getApplication()), "show"));
        int flags = ((WindowManager.LayoutParams) anchor.getLayoutParams()).flags;
        // FLAG_FORCE_NOT_FULLSCREEN overrides a fullscreen flag and keeps the status bar shown.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
    }

    @Test
    public void floatingIconResizeModeGrowsItsWindow() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sidelauncher_view_floating_icon_enabled", true).commit();
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View icon = firstVisible(SideHandleView.class);
        // The width before resize mode, read from the window's layout params.
        int width = icon.getLayoutParams().width;
        send(new Intent("floating_icon_start_size_change_mode").putExtra("floating_icon_index", 0));
        assertTrue(icon.getLayoutParams().width > width);
    }

    @Test
    public void portraitOnlyBarHidesInLandscape() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sidelauncher_view_ignition_bar_orientation_control", "1").commit();
        send(new Intent("com.lansator.sublauncher.controller.MainService.start_service"));
        View bar = firstVisible(SideLauncherView3.class);
        // Switches the qualifiers to landscape and broadcasts CONFIGURATION_CHANGED. Idling
        // delivers that broadcast before the visibility is read.
        RuntimeEnvironment.setQualifiers("land");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItWasOn() {
        Context context = RuntimeEnvironment.getApplication();
        // Overrides setUp's true, so the first boot finds the service switched off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_start", false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing at all may be started while service_start is false.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_start", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lansator.sublauncher.controller.MainService.start_service",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
