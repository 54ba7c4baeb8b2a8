/*
 * Robolectric tests that start the side launcher's dialog and trampoline activities with their
 * intents, then check what they leave behind: tile rows read back through tileColumn, services and
 * activities recorded by the shadow application, toasts, and follow-up dialogs. Each test builds
 * its activity with setup() and reaches the shown dialog through
 * ShadowAlertDialog.getLatestDialog. It then clicks list positions or buttons, and idles the main
 * looper wherever the click's effect is posted rather than run at once. Tiles are chosen by the
 * "index" extra, which tileColumn matches against local_index. Several activities only act once
 * setServiceStarted(true) has set the "service_start" preference.
 */
package com.lansator.sublauncher.sidelauncher;

import static com.lansator.sublauncher.TestSupport.awaitDialog;
import static com.lansator.sublauncher.TestSupport.launcherApp;
import static com.lansator.sublauncher.TestSupport.tileColumn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.intent.IntentActivity;
import com.lansator.sublauncher.settings.QuickSettingsStartShortcutActivity;
import com.lansator.sublauncher.settings.SettingsTabControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The Robolectric application; intents, shadow queries for started services and activities,
     * and preferences all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the flag that the launcher activities check before starting the service; commit
     * writes it synchronously, so the flag is stored before the next activity is built.
     */
    private void setServiceStarted(boolean started) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", started).commit();
    }

    @Test
    public void menuUnregisterDeletesTheTile() {
        // Precondition: tile 1001 already exists before this test writes anything, so the final
        // assertNull shows a deletion and not a row that was never there.
        assertEquals("1001", tileColumn(1001, "local_index"));
        Intent menu = new Intent(app, MenuDialogActivity.class).putExtra("index", 1001).putExtra("hasIntent", true);
        Robolectric.buildActivity(MenuDialogActivity.class, menu).setup();
        // the helper library's check refuses here, as it does for any build it cannot verify
        assertEquals(app.getString(R.string.pref_lib_error), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Menu entries are chosen by position, so position 5 is the unregister entry; reordering
        // the menu would make this click something else.
        shadowOf(dialog).clickOnItem(5);
        // tileColumn gives null once no row has local_index 1001.
        assertNull(tileColumn(1001, "local_index"));
    }

    @Test
    public void titleChangeRenamesTheTile() {
        Intent rename = new Intent(app, TitleChangeDialogActivity.class).putExtra("index", 1001);
        Robolectric.buildActivity(TitleChangeDialogActivity.class, rename).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Panel");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is posted rather than done inside the click, so the looper must run before
        // the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Panel", tileColumn(1001, "app_name"));
    }

    @Test
    public void confirmationStartsTheOriginalIntent() {
        Intent target = new Intent(app, SettingsTabControllerActivity.class);
        // The target is passed as a URI string from toUri(0), which the confirmation activity
        // turns back into an intent when the start button is pressed.
        Intent confirm = new Intent(app, ActionStartConfirmationActivity.class)
                .putExtra("action_start_confirmation_original_intent", target.toUri(0))
                .putExtra("action_start_confirmation_item_type", 0);
        ActionStartConfirmationActivity activity = Robolectric.buildActivity(ActionStartConfirmationActivity.class, confirm).setup().get();
        activity.findViewById(R.id.action_start_confirmation_view_start_button).performClick();
        // getNextStartedActivity takes the oldest recorded start, which here is the one triggered
        // by the button.
        assertEquals(SettingsTabControllerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchHidesTheBarsOnlyWhileTheServiceRuns() {
        // show=false asks the switch to hide the bars.
        Intent hide = new Intent(app, SideLauncherSwitchActivity.class).putExtra("show", false);
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, hide).setup();
        // Before the flag is set, the activity starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        setServiceStarted(true);
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, hide).setup();
        assertEquals("hide", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void shortcutOpensThePanelPageOnlyWhileTheServiceRuns() {
        // launcher_page 2 reaches the service unchanged, unlike the external ShowTile path below,
        // which lowers it by one.
        Intent shortcut = new Intent(app, StartShortcutActivity.class).putExtra("shortcut_id", 1).putExtra("launcher_page", 2);
        Robolectric.buildActivity(StartShortcutActivity.class, shortcut).setup();
        assertEquals(app.getString(R.string.warn_needs_service), ShadowToast.getTextOfLatestToast());
        setServiceStarted(true);
        Robolectric.buildActivity(StartShortcutActivity.class, shortcut).setup();
        Intent tile = shadowOf(app).getNextStartedService();
        assertEquals("start_tile", tile.getAction());
        assertEquals(2, tile.getIntExtra("launcher_page", -1));
    }

    @Test
    public void notificationBarTileExpandsThePanel() {
        // Built without an intent; the activity needs no extras to start the "bar_top" action.
        Robolectric.buildActivity(StartNotificationBarActivity.class).setup();
        assertEquals("bar_top", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void applicationDialogRegistersTheChosenApp() throws Exception {
        Intent choose = new Intent(app, ApplicationDialogActivity.class).putExtra("index", 3);
        Robolectric.buildActivity(ApplicationDialogActivity.class, choose).setup();
        // The chooser dialog's view is a grid of apps, and position 0 is this app's settings
        // activity, as the assertion on the stored intent shows.
        GridView grid = (GridView) shadowOf(awaitDialog()).getView();
        grid.performItemClick(null, 0, 0);
        // The tile's intent column holds a URI string, so it is parsed back with the same flag 0
        // used for toUri.
        assertEquals(SettingsTabControllerActivity.class.getName(),
                Intent.parseUri(tileColumn(3, "intent"), 0).getComponent().getClassName());
    }

    @Test
    public void shortcutDialogRegistersTheCreatedShortcut() {
        Intent choose = new Intent(app, ShortCutDialogActivity.class).putExtra("index", 4);
        ShortCutDialogActivity activity = Robolectric.buildActivity(ShortCutDialogActivity.class, choose).setup().get();
        // Position 0 of the shortcut list asks for a shortcut via startActivityForResult, which is
        // recorded rather than run.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QuickSettingsStartShortcutActivity.class.getName(), create.getComponent().getClassName());

        // The creator activity is run for real with the same intent, and its result code and data
        // are then handed back to the dialog activity, standing in for the system's result
        // delivery.
        ShadowActivity creator = shadowOf(Robolectric.buildActivity(QuickSettingsStartShortcutActivity.class, create).setup().get());
        shadowOf(activity).receiveResult(create, creator.getResultCode(), creator.getResultIntent());
        // The stored tile name comes from the shortcut name that the creator returns.
        assertEquals(app.getString(R.string.QuickSettings_ShortcutName), tileColumn(4, "app_name"));
    }

    @Test
    public void addActionRegistersTheChosenAction() throws Exception {
        // The black filter is set to enabled with ratio 100 first, so that any change made when
        // the dialog closes would show up in the checks after pause.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("black_filter_enabled", true).putInt("black_filter_ratio", 100).commit();
        Intent add = new Intent(app, AddActionDialogActivity.class).putExtra("index", 5);
        ActivityController<AddActionDialogActivity> dialog = Robolectric.buildActivity(AddActionDialogActivity.class, add).setup();
        // Position 4 registers the action whose intent action is "show_notification_bar".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        assertEquals("show_notification_bar", Intent.parseUri(tileColumn(5, "intent"), 0).getAction());
        // closing after another action leaves the black filter as it was set
        dialog.pause();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("black_filter_enabled", false));
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(app).getInt("black_filter_ratio", 0));
    }

    @Test
    public void wifiActionIsSavedAsAToggleTile() {
        Intent add = new Intent(app, AddActionDialogActivity.class).putExtra("index", 5);
        Robolectric.buildActivity(AddActionDialogActivity.class, add).setup();
        // Position 9 is the Wi-Fi entry; it is saved at once without a second dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(9);
        assertEquals(app.getString(R.string.AddWiFiChangeActionDialogActivity_create_app_list_dialog_title), tileColumn(5, "app_name"));
        // item_type "1" marks a toggle tile, against the 0 passed for a plain tile in the
        // confirmation test.
        assertEquals("1", tileColumn(5, "item_type"));
    }

    @Test
    public void brightnessActionChoiceReachesItsListener() throws Exception {
        Intent add = new Intent(app, AddActionDialogActivity.class).putExtra("index", 5);
        Robolectric.buildActivity(AddActionDialogActivity.class, add).setup();
        // Position 14 opens a second, brightness dialog, which appears only after the looper has
        // run.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(14);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog brightness = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The radio buttons are exclusive: once the filter-toggle button is clicked, the pause
        // button is not checked.
        RadioButton pause = (RadioButton) brightness.findViewById(R.id.radio_brightness_pause);
        ((RadioButton) brightness.findViewById(R.id.radio_brightness_bf_toggle)).performClick();
        assertFalse(pause.isChecked());
        brightness.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.AddBrightnessDialogActivity_create_app_list_dialog_togglebf), tileColumn(5, "app_name"));
        // The chosen mode is carried in the stored intent as the boolean extra isSwitchBF.
        assertTrue(Intent.parseUri(tileColumn(5, "intent"), 0).getBooleanExtra("isSwitchBF", false));
    }

    @Test
    public void recentTasksNeedUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED denies the usage-stats operation for this app's uid and package, which is
        // the case the activity must refuse.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(CurrentTasksListDialogActivity.class).setup();
        assertEquals(app.getString(R.string.mes_warning_for_appusagetracking_permission), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the activity sends the user to the system's usage access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void recentTaskIsStartedAgain() {
        // launcherApp supplies the component used as the recent task; giving its package an icon
        // lets the task grid build an entry for it.
        ComponentName mail = launcherApp("com.example.mail");
        shadowOf(app.getPackageManager()).setApplicationIcon(mail.getPackageName(), new ColorDrawable(Color.BLUE));
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A single ACTIVITY_RESUMED event one minute (60000 ms) in the past makes this package the
        // only recent task.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(mail.getPackageName())
                .setClass(mail.getClassName()).setTimeStamp(System.currentTimeMillis() - 60000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());

        Robolectric.buildActivity(CurrentTasksListDialogActivity.class).setup();
        GridView tasks = (GridView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // Position 0 is that single task, and clicking it starts its component again.
        tasks.performItemClick(null, 0, 0);
        assertEquals(mail, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void recommendPopupClosesOnItsButton() {
        RecommendPopupActivity activity = Robolectric.buildActivity(RecommendPopupActivity.class).setup().get();
        // Advances the looper clock by 100 ms so the popup, shown after a delay, exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes the activity as well as dismissing the dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetDialogRegistersThePickedWidgetAndItsSheetShowsIt() throws Exception {
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        // The provider reuses a component of this app; only the label and minimum size (100 by
        // 100) matter to the dialog.
        clock.provider = new ComponentName(app, SettingsTabControllerActivity.class);
        clock.label = "Clock";
        clock.minWidth = 100;
        clock.minHeight = 100;
        Intent choose = new Intent(app, AppWidgetDialogActivity.class).putExtra("index", 6);
        AppWidgetDialogActivity activity = Robolectric.buildActivity(AppWidgetDialogActivity.class, choose).setup().get();
        // The dialog first asks the system picker for a widget, passing the widget id it allocated
        // in EXTRA_APPWIDGET_ID.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        int widgetId = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binding the provider info to that id lets the activity look up the widget's label when
        // the result arrives.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widgetId, clock);
        // The result returns the same id with RESULT_OK, as the system picker does after a
        // successful pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals("Clock", tileColumn(6, "app_name"));

        // The registered tile does not hold the widget itself but an intent that opens
        // AppWidgetSheetActivity.
        Intent sheet = Intent.parseUri(tileColumn(6, "intent"), 0);
        assertEquals(AppWidgetSheetActivity.class.getName(), sheet.getComponent().getClassName());
        AppWidgetSheetActivity shown = Robolectric.buildActivity(AppWidgetSheetActivity.class, sheet).setup().get();
        // The sheet places the widget's host view as child 1 of sheetLayout.
        assertTrue(((ViewGroup) shown.findViewById(R.id.sheetLayout)).getChildAt(1) instanceof AppWidgetHostView);
        shown.findViewById(R.id.closeButton).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void externalShowTileOpensTheAskedPage() {
        // External callers use the action "ShowTile" and give the page as start_page.
        Intent external = new Intent("ShowTile").setClass(app, IntentActivity.class).putExtra("start_page", 2);
        Robolectric.buildActivity(IntentActivity.class, external).setup();
        // While the service is stopped, the command is refused with a toast and starts nothing.
        assertEquals(app.getString(R.string.general_guide_invalid_comd_service_status), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        setServiceStarted(true);
        Robolectric.buildActivity(IntentActivity.class, external).setup();
        Intent tile = shadowOf(app).getNextStartedService();
        assertEquals("start_tile", tile.getAction());
        // The external page number is one higher than the internal one: start_page 2 arrives as
        // launcher_page 1.
        assertEquals(1, tile.getIntExtra("launcher_page", -1));
        // the same page given as text
        Robolectric.buildActivity(IntentActivity.class, new Intent("ShowTile").setClass(app, IntentActivity.class).putExtra("start_page", "2")).setup();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("launcher_page", -1));

        // An action other than "ShowTile" is reported as an invalid description.
        Robolectric.buildActivity(IntentActivity.class, new Intent("Unknown").setClass(app, IntentActivity.class)).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Description is invalid."));
    }

    @Test
    public void menuSetsATileToAskForConfirmation() {
        Intent menu = new Intent(app, MenuDialogActivity.class).putExtra("index", 1001).putExtra("hasIntent", true);
        Robolectric.buildActivity(MenuDialogActivity.class, menu).setup();
        // Position 10 opens a checkbox dialog for the confirmation setting.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(10);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setChecked(true);
        // The flag is stored as 1.
        assertEquals("1", tileColumn(1001, "needConfirmation"));
    }

    @Test
    public void menuColorPickerStoresTheTileColor() {
        // Starts from opaque blue; 0xff0000ff is a negative int, which is how ARGB colors fit a
        // Java int.
        Intent menu = new Intent(app, MenuDialogActivity.class).putExtra("index", 1001).putExtra("hasIntent", true)
                .putExtra("bg_color", 0xff0000ff);
        Robolectric.buildActivity(MenuDialogActivity.class, menu).setup();
        // Position 8 opens the color picker.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.dialog_color_picker_alpha_slider_bar)).setProgress(200);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(Color.argb(200, 0, 0, 255)), tileColumn(1001, "bg_color"));
    }

    @Test
    public void tilesOfAnOlderDatabaseSurviveTheUpgrade() {
        // openOrCreateDatabase fails if the databases directory is missing, so it is created
        // first.
        app.getDatabasePath("example_sublauncher_db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("example_sublauncher_db"), null);
        // The old schema has every column the tiles use except bg_color.
        old.execSQL("CREATE TABLE registered_app (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_index INTEGER, app_name TEXT, "
                + "intent TEXT, icon BLOB, item_type INTEGER, needConfirmation INTEGER, needRelaunchTile INTEGER, visible_type INTEGER)");
        ContentValues tile = new ContentValues();
        tile.put("local_index", 7);
        tile.put("app_name", "Mail");
        old.insert("registered_app", null, tile);
        // Marking the file as version 5 makes the app's code treat it as an older schema and
        // upgrade it when it next opens it.
        old.setVersion(5);
        // Closing releases the file before the app opens it through tileColumn.
        old.close();
        assertEquals("Mail", tileColumn(7, "app_name"));
        // The upgrade keeps the old row and fills the added bg_color column with 0 for it.
        assertEquals("0", tileColumn(7, "bg_color"));
    }
}
