package com.lansator.sublauncher.settings;

import static com.lansator.sublauncher.TestSupport.awaitDialog;
import static com.lansator.sublauncher.TestSupport.launcherApp;
import static com.lansator.sublauncher.TestSupport.tileColumn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.sublauncher.MediaFilesProvider;
import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.KeyAccessibilityService;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropPresetPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application and default preferences the activities under test use, so the
     * assertions read exactly what they wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void pageNameChangeRenamesThePage() {
        PageNameChangeActivity activity = Robolectric.buildActivity(PageNameChangeActivity.class).setup().get();
        // The first list row is clicked through its own view, which opens the rename dialog.
        activity.getListAdapter().getView(0, null, null).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 maps to the key sidelauncher_page_name_1, a one-based suffix.
        assertEquals("Home", prefs.getString("sidelauncher_page_name_1", null));
    }

    @Test
    public void statusbarIconChoiceIsSavedAndShown() {
        prefs.edit().putBoolean("service_start", true).commit();
        StatusbarIconChangeDialogActivity activity = Robolectric.buildActivity(StatusbarIconChangeDialogActivity.class).setup().get();
        // The grid is the first child of the content root's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        GridView icons = (GridView) layout.getChildAt(0);
        icons.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("statusbar_icon_index", -1));
        assertEquals("com.lansator.sublauncher.controller.MainService.show_statusbar_icon", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void gestureMenuRegistersTheChosenAction() throws Exception {
        // Entry 1003 with the igniation_bar extra; the row written for it has local_index 1003.
        Intent menu = new Intent(app, GestureSettingsMenuDialogActivity.class).putExtra("index", 1003).putExtra("igniation_bar", true);
        Robolectric.buildActivity(GestureSettingsMenuDialogActivity.class, menu).setup();
        // The seventh item, at position 6, is expected to register the previous_app action.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(6);
        // parseUri with flags 0 reads back the intent text stored in the row.
        assertEquals("previous_app", Intent.parseUri(tileColumn(1003, "intent"), 0).getAction());
    }

    @Test
    public void backActionPressesBack() {
        KeyAccessibilityService service = Robolectric.setupService(KeyAccessibilityService.class);
        service.onStartCommand(new Intent("go_back"), 0, 1);
        // The first recorded global action must be GLOBAL_ACTION_BACK.
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void notificationSettingsButtonOpensTheSettings() {
        Robolectric.buildActivity(StartSettingsPageFromStatusbarActivity.class).setup();
        assertEquals(SettingsTabControllerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionIsReported() {
        RequestStoragePermissionActivity activity = Robolectric.buildActivity(RequestStoragePermissionActivity.class).setup().get();
        // Request code 1 with result -1, the value of PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { -1 });
        // Only the start of the toast is checked; any text after permission_error is free.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.permission_error)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generalTabStatusbarHideTellsTheService() {
        prefs.edit().putBoolean("service_start_pre", true).commit();
        Intent fromController = new Intent(app, SettingsTabGeneralActivity.class).putExtra("firstInstall", false);
        SettingsTabGeneralActivity tab = Robolectric.buildActivity(SettingsTabGeneralActivity.class, fromController).setup().get();
        ((CheckBoxPreference) tab.findPreference("service_statusbar_hide")).setChecked(true);
        // Turning the hide option on disables the icon choice and starts hide_statusbar_icon.
        assertFalse(tab.findPreference("statusbar_icon_change").isEnabled());
        assertEquals("com.lansator.sublauncher.controller.MainService.hide_statusbar_icon", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void sideLauncherTabOpensThePageNames() {
        SettingsTabSideLauncherActivity tab = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        Preference pageNames = tab.findPreference("sidelauncher_page_name_change");
        // The click listener is called directly, so only the tab's own handler runs and not the
        // preference framework's click path.
        pageNames.getOnPreferenceClickListener().onPreferenceClick(pageNames);
        assertEquals(PageNameChangeActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickSettingsChangesTheColumnsWithinTheirLimit() {
        QuickSettingsActivity activity = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        activity.findViewById(R.id.icon_row_increase).performClick();
        // One increase stores 3 while the label shows 5.
        assertEquals(3, prefs.getInt("sidelauncher_view_icon_count_per_row", -1));
        assertEquals("5", ((TextView) activity.findViewById(R.id.icon_row_text)).getText().toString());
        // Ten more increases would reach 13, but the stored value stops at 8.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.icon_row_increase).performClick();
        }
        assertEquals(8, prefs.getInt("sidelauncher_view_icon_count_per_row", -1));
    }

    @Test
    public void switchIconGoesBackToTheDefault() {
        prefs.edit().putBoolean("switch_icon_wifi_on", true).commit();
        SwitchIconSettingsActivity activity = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        // Opens the icon dialog for the wifi-on switch. Its neutral button leads to a second
        // dialog, and the positive button there turns switch_icon_wifi_on off.
        activity.findViewById(R.id.switch_icon_wifi_on).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the second dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("switch_icon_wifi_on", true));
    }

    @Test
    public void tutorialPagesStepForward() throws Exception {
        Intent fromController = new Intent(app, SettingsTabGeneralActivity.class).putExtra("firstInstall", false);
        SettingsTabGeneralActivity tab = Robolectric.buildActivity(SettingsTabGeneralActivity.class, fromController).setup().get();
        Preference tutorial = tab.findPreference("tutorial");
        tutorial.getOnPreferenceClickListener().onPreferenceClick(tutorial);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.dialog_tutorial_webView);
        assertEquals("file:///android_asset/tutorial/tutorial_1.html", shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(R.id.dialog_tutorial_next_button).performClick();
        assertEquals("file:///android_asset/tutorial/tutorial_2.html", shadowOf(page).getLastLoadedUrl());
        // read() returns the first byte, or -1 at the end of the stream, so a positive value shows
        // the asset exists and is not empty.
        assertTrue(app.getAssets().open("tutorial/tutorial_2.html").read() > 0);
    }

    /** Opens an icon picker, waits for the grid its load task fills and taps the first icon. */
    private ShadowActivity pickFirstIcon(Class<? extends Activity> pickerClass) throws InterruptedException {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaFilesProvider.class, "media");
        Activity picker = Robolectric.buildActivity(pickerClass).setup().get();
        GridView icons = (GridView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Polls up to 500 times, 10 ms each, idling the main looper so the load task's result can
        // reach the adapter. If the grid never fills, the click below still happens and the
        // caller's checks fail.
        for (int i = 0; i < 500 && (icons.getAdapter() == null || icons.getAdapter().isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Position 0 picks the first icon, and the picker answers through its activity result.
        icons.performItemClick(null, 0, 0);
        return shadowOf(picker);
    }

    @Test
    public void appIconPickerReturnsTheChosenIcon() throws Exception {
        ShadowActivity picker = pickFirstIcon(ApplicationIconPickerActivity.class);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        Uri icon = picker.getResultIntent().getData();
        // The result URI is read back through the content resolver and must decode to a bitmap of
        // nonzero width.
        assertTrue(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(icon)).getWidth() > 0);
    }

    @Test
    public void switchIconTakesAPickedAndCroppedImage() throws Exception {
        Robolectric.setupContentProvider(MediaFilesProvider.class, "media");
        Uri picked = app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), new ContentValues());
        // openOutputStream opens in write mode, which creates media_1 in the cache directory to
        // hold the 64 × 64 PNG.
        OutputStream out = app.getContentResolver().openOutputStream(picked);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        SwitchIconSettingsActivity activity = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        activity.findViewById(R.id.switch_icon_wifi_on).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the icon dialog leads to a list of image sources.
        shadowOf(Looper.getMainLooper()).idle();
        ListView sources = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // Source 0 starts a gallery pick for result, which the test answers with the picked URI.
        sources.performItemClick(null, 0, 0);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // The picked image makes the activity start the crop screen for result; that intent is
        // replayed into a real CropImageActivity.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.save).performClick();
        // Saving finishes asynchronously, so this polls up to five seconds for the crop result
        // while idling the main looper.
        for (int i = 0; i < 500 && shadowOf(crop).getResultIntent() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The crop result goes back unchanged to the settings activity, which must then write the
        // icon file and turn the switch flag on.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(prefs.getBoolean("switch_icon_wifi_on", false));
        assertTrue(activity.getFileStreamPath("switch_icon_wifi_on").length() > 0);
    }

    @Test
    public void launcherTileShortcutOpensTheChosenPage() {
        SetLauncherTileShortcutActivity activity = Robolectric.buildActivity(SetLauncherTileShortcutActivity.class).setup().get();
        AlertDialog pages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The third entry, at position 2, yields launcher_page 1 and shortcut_id 1 in the returned
        // shortcut intent.
        shadowOf(pages).clickOnItem(2);
        pages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shortcut = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(1, shortcut.getIntExtra("launcher_page", -1));
        assertEquals(1, shortcut.getIntExtra("shortcut_id", -1));
    }

    @Test
    public void pictureFromTheMediaIsReturned() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaFilesProvider.class, "media");
        // One insert, so the provider's collection query lists exactly one row, id 1.
        Uri picture = app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), new ContentValues());
        CropImagePickerActivity picker = Robolectric.buildActivity(CropImagePickerActivity.class).setup().get();
        GridView pictures = picker.findViewById(R.id.pager_body_sta_current);
        // No polling is done here, so the grid is expected to be filled by the time setup returns.
        pictures.performItemClick(null, 0, 0);
        assertEquals(picture, shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void presetBackgroundIsCopiedForTheCrop() {
        CropPresetPickerActivity picker = Robolectric.buildActivity(CropPresetPickerActivity.class).setup().get();
        GridView presets = picker.findViewById(R.id.pager_body_sta_current);
        presets.performItemClick(null, 0, 0);
        Uri copy = shadowOf(picker).getResultIntent().getData();
        // The result is a file URI, and its path is decoded directly.
        assertTrue(BitmapFactory.decodeFile(copy.getPath()).getWidth() > 0);
    }

    @Test
    public void shortcutIconPickerReturnsTheChosenIcon() throws Exception {
        Uri icon = pickFirstIcon(ShortcutIconPickerActivity.class).getResultIntent().getData();
        // Same flow as the app icon picker, but only the returned data is checked.
        assertTrue(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(icon)).getWidth() > 0);
    }

    @Test
    public void blacklistChoiceIsSavedAndMonitored() throws Exception {
        // Installs the one launcher app the test expects in the dialog's first row.
        launcherApp("com.example.game");
        SettingsTabSideLauncherActivity tab = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        Preference blacklist = tab.findPreference("sidelauncher_blacklist_ignition_bar_settings");
        blacklist.getOnPreferenceClickListener().onPreferenceClick(blacklist);
        // The app list arrives in a background task after a progress dialog, so the list dialog is
        // awaited.
        AlertDialog apps = awaitDialog();
        ListView list = (ListView) shadowOf(apps).getView();
        // Clicks the checkbox in the row view built for position 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        apps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each chosen package is stored with a trailing comma, so one choice gives
        // com.example.game followed by a comma.
        assertEquals("com.example.game,", prefs.getString("sidelauncher_blacklist_ignition_bar_settings", null));
        assertEquals("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Calls the preference's click listener and then confirms the newest dialog; idling runs the
     * work that the confirmation posts.
     */
    private void clickAndConfirm(PreferenceActivity tab, String key) {
        Preference pref = tab.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tilesAreBackedUpAndRestoredWhilePreferencesNeedTheSignature() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsTabSideLauncherActivity tab = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        clickAndConfirm(tab, "sidelauncher_save_db_to_sd");
        // A single toast reports the database backup as done and the preferences backup as failed,
        // so both strings must be in its text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.sidelauncher_backup_db_ok)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.sidelauncher_backup_shared_prefs_error)));
        // The backup file lansator_util.zip in the files directory must not be empty.
        assertTrue(new File(app.getFilesDir(), "lansator_util.zip").length() > 0);

        RegisteredAppDbHelper helper = new RegisteredAppDbHelper(app);
        // Deleting row 1001 after the backup and finding it again after the restore shows that the
        // backup held it.
        helper.getWritableDatabase().delete("registered_app", "local_index = 1001", null);
        helper.close();
        clickAndConfirm(tab, "sidelauncher_revert_db_from_sd");
        // tileColumn reads the column as text, so the restored local_index comes back as the
        // string 1001.
        assertEquals("1001", tileColumn(1001, "local_index"));
    }

    @Test
    public void colourPreferenceKeepsThePickedColour() {
        SettingsTabSideLauncherActivity tab = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        tab.findPreference("sidelauncher_title_color").performClick(tab.getPreferenceScreen());
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View decor = picker.getWindow().getDecorView();
        // Measuring and laying out the dialog at 480 × 800 gives the box a size, so its centre can
        // be touched.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        View box = picker.findViewById(R.id.dialog_color_picker_saturation_value_box);
        // At value 0.5 the largest channel is 0x80. Saturation 0.5 sets the other channels to 0x80
        // × (1 − 0.5) = 0x40, and hue 0 puts the largest channel on red, giving 0xff804040.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getMeasuredWidth() / 2f, box.getMeasuredHeight() / 2f, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // saturation and value 0.5 at the hue of the white it started from
        assertEquals(0xff804040, prefs.getInt("sidelauncher_title_color", 0));
    }

    @Test
    public void extractPickerListsTheAppsToExtractFrom() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // an installed app without a launcher entry is listed with the package manager's own icon
        shadowOf(app.getPackageManager()).addPackage("com.example.notes");
        // A 48 × 48 bitmap icon whose recycled state is checked at the end.
        BitmapDrawable notesIcon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", notesIcon);
        // The controller is kept so the activity can be paused later.
        ActivityController<ApplicationExtractImagePickerActivity> picker = Robolectric.buildActivity(ApplicationExtractImagePickerActivity.class).setup();
        ListView apps = (ListView) shadowOf(awaitDialog()).getView();
        assertTrue(apps.getAdapter().getCount() > 0);
        // leaving the picker frees its own bitmaps, not the shared icon
        picker.pause();
        // AsyncTask.execute(Runnable) uses the serial executor, so get() returns only after
        // background work queued there earlier has finished. Idling then runs what that work
        // posted to the main thread.
        FutureTask<Void> released = new FutureTask<>(() -> null);
        AsyncTask.execute(released);
        released.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notesIcon.getBitmap().isRecycled());
    }
}
