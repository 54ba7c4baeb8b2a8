/*
 * Drives the side launcher's quick-action activities under Robolectric and checks what each one
 * changes in the emulated device. Each test first sets the shadow state it needs, such as a
 * permission, a camera, a setting or a registered content stream. It then builds and sets up the
 * activity with the intent extras a tile would send. Finally it reads the effect back from system
 * settings, default preferences, the queues of started activities and services, toasts, dialogs,
 * the icon table or the activity's result. Where two launches appear in one test, the second shows
 * that the outcome depends on state held outside the first activity instance.
 */
package com.lansator.sublauncher.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.locknow.LockNowPrepareActivity;
import com.lansator.sublauncher.locknow.MyDeviceReceiver;
import com.lansator.sublauncher.settings.SettingsTabControllerActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
    /**
     * The tests fetch system services, settings and preferences through this application context,
     * and its shadow records the activities and services that are started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wifiTileTogglesWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the assertion can only pass if launching the tile turned it on.
        wifi.setWifiEnabled(false);
        Robolectric.buildActivity(WiFiModeChangeActivity.class).setup();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void bluetoothTileTogglesBluetooth() {
        // The grant lets the tile change the adapter's state, which starts enabled and is expected
        // to be disabled after one launch.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildActivity(BluetoothModeChangeActivity.class).setup();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void ringerTileCyclesTheRingerModeOnlyWithPolicyAccess() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Extra 2 is the target mode the tile carries; starting from normal mode, the test expects
        // it to end in silent once the change is allowed.
        Intent tile = new Intent(app, RingerModeChangeActivity.class).putExtra("ringer_mode", 2);
        Robolectric.buildActivity(RingerModeChangeActivity.class, tile).setup();
        // Without notification policy access the mode is left untouched, and the tile sends the
        // user to the policy access settings screen instead.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // After access is granted, a fresh launch with the same intent applies the change, so the
        // first refused launch leaves nothing behind that blocks it.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        Robolectric.buildActivity(RingerModeChangeActivity.class, tile).setup();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void orientationTileTogglesAutoRotation() {
        // Auto-rotation goes from 1 to 0, and the -1 default on the read makes a missing setting
        // fail the test.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Robolectric.buildActivity(DispOrientationModeChangeActivity.class).setup();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void brightnessTileWritesTheSettingAndStartsTheBlackFilter() {
        // The value 128 is written unchanged to the system brightness. The filter ratio is kept in
        // default preferences under the same key, and the black filter is started as a service
        // action.
        Intent tile = new Intent(app, BrightnessChangeActivity.class)
                .putExtra("brightness_value", 128).putExtra("black_filter_enabled", true).putExtra("black_filter_ratio", 100);
        Robolectric.buildActivity(BrightnessChangeActivity.class, tile).setup();
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(app).getInt("black_filter_ratio", 0));
        assertEquals("com.lansator.sublauncher.controller.MainService.start_black_filter", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void networkRecoveryStopsWhenMobileDataIsAlreadyOff() {
        // No data state is set, so the emulated default is what the activity treats as mobile data
        // already off. It finishes at once and shows the already-on toast.
        assertTrue(Robolectric.buildActivity(NetworkRecoveryActivity.class).setup().get().isFinishing());
        assertEquals(app.getString(R.string.recovery_already_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockNowAsksForDeviceAdminFirst() {
        LockNowPrepareActivity activity = Robolectric.buildActivity(LockNowPrepareActivity.class).setup().get();
        // The explanation dialog comes first, and its positive button leads to the system screen
        // for adding a device admin.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once MyDeviceReceiver is an active admin, a new launch skips the dialog and finishes
        // straight away.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDeviceReceiver.class));
        assertTrue(Robolectric.buildActivity(LockNowPrepareActivity.class).setup().get().isFinishing());
    }

    @Test
    public void lightTileSwitchesTheTorch() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // One camera with id "0" and default characteristics is the torch target.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Robolectric.buildActivity(LightChangeActivity.class).setup();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // A second, separate launch turns the torch off again, so each launch flips the current
        // torch state rather than always switching it on.
        Robolectric.buildActivity(LightChangeActivity.class).setup();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void restartTileStopsAndStartsTheService() {
        Robolectric.buildActivity(RestartActivity.class).setup();
        // Stop is queued before start and the queue is read in order, so swapping the two calls in
        // the activity would fail this test.
        assertEquals("com.lansator.sublauncher.controller.MainService.stop_service", shadowOf(app).getNextStartedService().getAction());
        assertEquals("com.lansator.sublauncher.controller.MainService.start_service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void memoryTileReportsTheFreeMemory() {
        Robolectric.buildActivity(MemoryOptimizeActivity.class).setup();
        // Only the prefix is checked, because the figure after it depends on the emulated memory.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.memory_cleaner_free_mem)));
    }

    @Test
    public void appLauncherStartsTheChosenApp() {
        Robolectric.buildActivity(AppLauncherDialogActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first list item is expected to be the launcher's own settings screen, and choosing
        // it starts that component.
        shadowOf(dialog).clickOnItem(0);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsTabControllerActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void iconChangeStoresThePickedImageAsTheTileIcon() throws Exception {
        // An 8x8 bitmap encoded as PNG gives a decodable image behind the registered uri.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        // Index 1001 selects the tile that gets the icon; the same number is the local_index in
        // the query below.
        IconChangeDialogActivity activity = Robolectric.buildActivity(IconChangeDialogActivity.class,
                new Intent(app, IconChangeDialogActivity.class).putExtra("index", 1001)).setup().get();
        // The activity opens a picker for a result as soon as it starts, and feeding the uri back
        // as that result's data is what leads to decoding and storing the image.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        RegisteredAppDbHelper helper = new RegisteredAppDbHelper(app);
        // The icon is read straight from the registered_app table, so the test passes only if a
        // non-null blob was saved in the row for that index.
        Cursor c = helper.getReadableDatabase().query("registered_app", new String[] { "icon" }, "local_index = 1001", null, null, null, null);
        assertTrue(c.moveToFirst());
        assertNotNull(c.getBlob(0));
        c.close();
        helper.close();
    }

    @Test
    public void mirrorShowsTheFrontCameraAndPausesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Putting the back camera at id 0 and the front camera at id 1 means that opening the
        // front one cannot be mistaken for opening the first camera by default.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        MirrorQuickActivity activity = Robolectric.buildActivity(MirrorQuickActivity.class).setup().get();
        // The test calls the texture listener itself with a fresh surface, because nothing creates
        // a real one here; the preview camera is opened in this callback.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        ImageButton toggle = activity.findViewById(R.id.mirror_toggle_button);
        // While the preview runs, the toggle shows the pause image, and one click pauses it and
        // switches the image to play.
        assertEquals(R.drawable.pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.play, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mirrorWaitsForTheCameraPermissionThenOpensTheOnlyCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The only camera is front-facing, at id 0.
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<MirrorQuickActivity> mirror = Robolectric.buildActivity(MirrorQuickActivity.class).setup();
        MirrorQuickActivity activity = mirror.get();
        // Without the camera permission, the activity asks for it instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the permission dialog pauses the mirror while its surface comes up behind the dialog
        mirror.pause();
        // The preview TextureView is the first child of the preview layout. Giving it a surface
        // and calling the listener mimics the surface arriving while the permission dialog is up.
        TextureView preview = (TextureView) ((ViewGroup) activity.findViewById(R.id.mirror_preview_layout)).getChildAt(0);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        activity.onSurfaceTextureAvailable(preview.getSurfaceTexture(), 100, 100);
        // A surface that arrives before the grant must not finish the activity, and the toggle
        // keeps the icon image.
        assertFalse(activity.isFinishing());
        ImageButton toggle = activity.findViewById(R.id.mirror_toggle_button);
        assertEquals(R.drawable.icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant reaches the activity through its permission callback. After the resume that
        // follows, camera 0 is open and the toggle shows pause.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        mirror.resume();
        assertEquals(R.drawable.pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void cropReturnsTheImageAtTheAskedSizeAndClosesWithoutOne() {
        // A content uri with no registered stream yields no image, so the activity finishes
        // instead of showing the crop view.
        Intent empty = new Intent(app, CropImageActivity.class).setData(Uri.parse("content://media/none"));
        assertTrue(Robolectric.buildActivity(CropImageActivity.class, empty).setup().get().isFinishing());

        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/2");
        // The supplier hands out a new stream on each open, so every read of the uri starts from
        // the first byte.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The extras ask for a 1:1 crop scaled to 32x32 and returned as data in the result intent,
        // so from a 64x64 source the saved bitmap must be 32 wide.
        Intent crop = new Intent(app, CropImageActivity.class).setData(uri)
                .putExtra("outputX", 32).putExtra("outputY", 32).putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("scale", true).putExtra("return-data", true);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Pressing save is what sets RESULT_OK and puts the bitmap under "data".
        activity.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap cropped = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        assertEquals(32, cropped.getWidth());
    }

    @Test
    public void brightnessDialogSliderSetsTheBrightness() {
        // With isDlg set, the activity shows a slider, and moving the slider writes the brightness
        // at once.
        Intent dialog = new Intent(app, BrightnessChangeActivity.class).putExtra("isDlg", true);
        BrightnessChangeActivity activity = Robolectric.buildActivity(BrightnessChangeActivity.class, dialog).setup().get();
        ((SeekBar) activity.findViewById(R.id.brightness_seekbar)).setProgress(50);
        // Progress 50 is expected to be stored as 127, so the slider position is converted before
        // it is written rather than stored as is.
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
