/*
 * Shows a list of launcher actions and stores the picked one as a row of the registered_app table,
 * keyed by the slot index from the launch intent. onCreate fills resolveInfos so that each list
 * position stands for one action. AppListAdapter renders those positions and itemClickListener
 * branches on the same positions, so both must change together. Some actions first open a
 * sub-dialog that adds extras to the intent. labelText and iconDrawable carry the label and icon
 * into saveShortcut or saveRegistration, which store the intent as a URI and the icon as PNG
 * before the activity finishes.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.controller.KeyAccessibilityService;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.locknow.LockNowPrepareActivity;
import com.lansator.sublauncher.settings.ColorPickerDialog;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * onCreate builds the list data, onResume shows managed dialog 1, and onPause ends the activity
 * unless iconLoaded was set. Leaving for any other screen, such as the accessibility or
 * write-settings screen, therefore closes this activity as well.
 */
public class AddActionDialogActivity
        extends Activity {
    /**
     * Holds this activity. The adapter, the sub-dialogs and the database helpers in saveShortcut
     * use it as their Context.
     */
    private Context context;
    /**
     * Comes from the "isFromTile" extra. When true, onCreate adds a 23rd entry at position 22, the
     * back action uses "go_back2" instead of "go_back", and onDestroy restarts the tile service.
     * The back branch and the brightness permission branch clear it so onDestroy skips that
     * restart.
     */
    private boolean fromTile = false;
    /**
     * Slot index from the "index" extra, -1 when absent. It is the local_index key of the stored
     * row, the db_register_index extra of every stored intent, and the brightness_local_index
     * extra of a brightness shortcut.
     */
    private int localIndex = -1;
    private AppListAdapter adapter;
    /**
     * Set only at the end of itemClickListener, after none of its action branches matched; every
     * named branch returns before that point. While it stays false, onPause finishes the activity.
     */
    private boolean iconLoaded = false;
    /**
     * Icon for the row about to be saved. The click handler sets it to a decoded resource bitmap,
     * and the bar-icon and page choosers replace it. Both save methods read its bitmap and fall
     * back to ic_notification_main_icon when it is null.
     */
    private BitmapDrawable iconDrawable = null;
    /**
     * Label chosen by the click handler or a sub-dialog. saveShortcut uses it when no activity
     * label was found or when extraName is false, and its text then decides item_type.
     */
    private String labelText = null;
    /**
     * Positional action list. The index of an entry is the action id, and a null activityInfo
     * marks an entry whose title and icon come only from the adapter's overrides.
     */
    List<ResolveInfo> resolveInfos;
    /**
     * Target pixel size for list icons. onCreate sets it, and the adapter constructor scales every
     * icon to it.
     */
    int iconWidth, iconHeight;
    /**
     * Current choice of whichever single-choice sub-dialog is open. Each chooser resets it to 0
     * before showing, matching its preselected first item.
     */
    private int selectedIndex = 0;
    /**
     * These fields snapshot the filter settings while the brightness dialog is open.
     * blackFilterSnapshot is set once the dialog has taken them.
     */
    private boolean blackFilterSnapshot = false;
    private boolean blackFilterEnabled = false;
    private int blackFilterRatio = 0;
    /**
     * These defaults match the preference defaults read in onShow: ratio 0, opaque black,
     * disabled.
     */
    private int blackFilterColor = 0xff000000;
    /**
     * Reads the slot index and tile flag, builds resolveInfos with 22 entries (23 when fromTile)
     * at fixed positions, and sizes list icons from the system app icon size and the screen width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Bundleからindex値をインデント経由で受取る
        Intent i = getIntent();
        // The launch intent must carry an extras bundle, because getExtras() is dereferenced
        // directly. Inside the bundle, both keys have defaults.
        localIndex = i.getExtras().getInt("index", -1);
        fromTile = i.getExtras().getBoolean("isFromTile", false);

        // Raw list aliased by resolveInfos. Each add passes the next index explicitly, 0 through
        // 22, so the calls simply append in order and the numbers are the action ids the adapter
        // and click handler test.
        ArrayList resolveList = new ArrayList<ResolveInfo>();
        resolveInfos = resolveList;
        ResolveInfo info;

        PackageManager pm = getPackageManager();
        ActivityInfo ai;


        // アプリ起動
        i = new Intent(context, AppLauncherDialogActivity.class);
        // Each block below builds an explicit-component intent only to look up that component's
        // ActivityInfo for its label, icon, package and class. The intent's flags and action are
        // discarded, because only info.activityInfo is kept and the click handler builds its own
        // intents later.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // When the lookup throws, the entry keeps a null activityInfo. The adapter then gives
            // it no title and the default icon, unless its position has an override.
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(0, info);

        // 起動中アプリ
        i = new Intent(context, CurrentTasksListDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(1, info);

        // 空白
        info = new ResolveInfo();
        // Position 2 has no component. The adapter labels it with the jump title, and the click
        // handler turns it into an ACTION_MAIN intent with type vnd.android-dir/mms-sms.
        info.activityInfo = null;
        resolveList.add(2, info);

        // 即時ロック
        i = new Intent(context, LockNowPrepareActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(3, info);

        // 通知バー
        i = new Intent(context.getApplicationContext(), MainService.class);
        // Positions 4, 5, 17, 19 and 22 target MainService with an action. Whatever the activity
        // lookup yields for them, the adapter replaces their title and icon, and the click handler
        // rebuilds the service intent.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("show_notification_bar");
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(4, info);

        // 通知バー表示切替
        i = new Intent(context.getApplicationContext(), MainService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("SWITCH_FORCE_NOTIFICATION_BAR");
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(5, info);

        // 空白
        info = new ResolveInfo();
        // Position 6 is the home action. The click handler builds an ACTION_MAIN plus
        // CATEGORY_HOME intent for it.
        info.activityInfo = null;
        resolveList.add(6, info);

        // 空白
        info = new ResolveInfo();
        // Position 7 is the back action. The adapter disables it and the click handler saves
        // nothing below API 16.
        info.activityInfo = null;
        resolveList.add(7, info);

        // 着信モード切替
        i = new Intent(context, RingerModeChangeActivity.class);
        // Positions 8 to 16 each resolve a dedicated activity whose own label and icon appear in
        // the list. The click handler saves most of them directly; 8 (ringer) and 14 (brightness)
        // first open choosers.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(8, info);

        // WiFiモード切替
        i = new Intent(context, WiFiModeChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(9, info);

        // Bluetoothモード切替
        i = new Intent(context, BluetoothModeChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(10, info);

        // 画面の向き変更
        i = new Intent(context, DispOrientationModeChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null) {
                ai = pm.getActivityInfo(cn, 0);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(11, info);

        // データ転送モード切替
        i = new Intent(context, DataTransportModeChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(12, info);

        // 通信障害時リカバー
        i = new Intent(context, NetworkRecoveryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(13, info);

        // 画面輝度設定
        i = new Intent(context, BrightnessChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(14, info);

        // 暗転シート表示切替
        i = new Intent(context, LightChangeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null) {
                ai = pm.getActivityInfo(cn, 0);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(15, info);

        // メモリー最適化
        i = new Intent(context, MemoryOptimizeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(16, info);

        // 設定パネル
        i = new Intent(context.getApplicationContext(), MainService.class);
        // Position 17, the settings panel, is saved only on API above 16. On older versions the
        // click handler finishes without writing a row.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("open_settings_panel");
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(17, info);


        // Position 18 resolves MirrorQuickActivity above API 13 and a dummy activity otherwise.
        // The click handler saves it only above API 13, and getView greys its hint on older
        // versions when the label matches the mirror title.
        if (Build.VERSION.SDK_INT > 13) {
            i = new Intent(context, MirrorQuickActivity.class);
        }
        else {
            i = new Intent(context, MirrorQuickDummyActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(18, info);

        // Switch起動時のアイコン切り替え
        i = new Intent(context.getApplicationContext(), MainService.class);
        // Position 19 leads to showBarIconChooser, which stores an enable_switch_bar_icon service
        // intent with the chosen bar_icon_number.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("enable_switch_bar_icon");
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(19, info);

        //21. URL open
        info = new ResolveInfo();
        // Position 20 has no component. The click handler opens showUrlDialog and stores an
        // ACTION_VIEW intent for the typed URL.
        info.activityInfo = null;
        resolveList.add(20, info);

        //22. 再起動ダイアログ
        i = new Intent(context, RestartActivity.class);
        // Position 21 resolves RestartActivity. The adapter overrides its title and icon, and the
        // click handler saves the component intent directly.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        info = new ResolveInfo();
        ai = null;
        try {
            ComponentName cn = i.getComponent();
            if (cn != null)
                ai = pm.getActivityInfo(cn, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.activityInfo = ai;
        resolveList.add(21, info);

        // Position 22 exists only when launched from a tile. The adapter and click handler test
        // fromTile again before treating 22 as the launcher-page action.
        if (fromTile) {
            //23. Jump to Tile numbers.
            i = new Intent(getApplicationContext(), MainService.class);
            i.setAction("start_tile");
            info = new ResolveInfo();
            ai = null;
            try {
                ComponentName cn = i.getComponent();
                if (cn != null)
                    ai = pm.getActivityInfo(cn, 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            info.activityInfo = ai;
            resolveList.add(22, info);

        }

        Resources resources = getResources();
        // Scales the platform app icon size by 1.85. For example, a 48dp size at density 2 is
        // 96px, which gives (int)(96 × 1.85) = 177px per side.
        iconWidth = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

        DisplayMetrics mar2 = new DisplayMetrics();
        Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        dis.getMetrics(mar2);
        int screenWidth = mar2.widthPixels;

        /* fit at least 5 icons across the screen */
        if (screenWidth / Math.min(iconWidth, iconHeight) < 5) {
            // Shrinks icons so at least five fit across. With a 720px width and 177px icons,
            // 720/177 = 4 < 5, so each side becomes min(177, 720/5 = 144) = 144. With 1080px,
            // 1080/177 = 6 and the size stays 177.
            int icon = screenWidth / 5;
            iconWidth = iconWidth < icon ? iconWidth : icon;
            iconHeight = iconHeight < icon ? iconHeight : icon;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 言語切替えの場合はここへ来る
    }

    /**
     * Managed dialog id 1 is the action list; other ids go to super. Activity caches a managed
     * dialog after its first creation, so the adapter is built once per activity instance.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog;

        switch (dialogId) {
            case 1:
                dialog = createAppListDialog();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * When opened from a tile, ending the activity restarts the tile service. Branches that hand
     * off to another screen clear fromTile first to skip this.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (fromTile) {
            startTileService();
        }
    }

    /**
     * Until a selection sets iconLoaded, any pause ends the activity. If the brightness dialog had
     * already taken its snapshot, the black-filter preferences and service state are restored
     * first.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // キャンセル時はここへ来る
        if (!iconLoaded) {
            // The snapshot flag guards the restore so that a pause before the brightness dialog
            // opens does not overwrite the stored filter settings with the field defaults.
            if (blackFilterSnapshot) {
                saveBlackFilterSettings();
            }
            finish();
        }

    }

    /**
     * Applies the "change_to_english" preference by replacing the base context's locale and then
     * shows managed dialog 1, the action list. Because onCreate has already filled resolveInfos,
     * the adapter built by onCreateDialog sees the full list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 言語指定の値を取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean english = pref.getBoolean("change_to_english", false);

        // Locale.setDefault changes the process-wide default, and updateConfiguration makes
        // getString calls in this activity return English text from here on.
        if (english) {
            Locale en = Locale.ENGLISH;
            Locale.setDefault(en);
            Configuration newConfig = new Configuration();
            newConfig.locale = en;
            this.getBaseContext().getResources().updateConfiguration(newConfig,
                    this.getBaseContext().getResources().getDisplayMetrics());
        }

		/* 設定アプリ一覧リストの生成 */
        this.showDialog(1);

    }


    /**
     * Builds the action-list AlertDialog around a new AppListAdapter. Item clicks go to
     * itemClickListener with the row position, which equals the action id.
     */
    Dialog createAppListDialog() {
        adapter = new AppListAdapter(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.AddActionDialogActivity_create_app_list_dialog_title));
        builder.setAdapter(adapter, itemClickListener);
        builder.setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();
        // Back or outside-touch cancel goes to cancelListener, which dismisses dialog 1 and
        // finishes the activity.
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);


        // The negative button dismisses the list and ends the activity, saving no row.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichl) {
                        // ダイアログを閉じる
                        dialog.dismiss();
                        finish();
                    }
                });

        return dialog;
    }

    /**
     * Turns resolveInfos into ListItems once, in its constructor, so getView only binds prepared
     * labels and scaled icons. Position in items equals position in resolveInfos.
     */
    public class AppListAdapter extends BaseAdapter {
        private final ArrayList<ListItem> items = new ArrayList<ListItem>();
        private final LayoutInflater inflater;


        /**
         * For each entry in order, this reads the label and icon, flattens adaptive icons on API
         * 26+, applies fixed title and icon overrides by position, substitutes a default icon, and
         * scales the result to iconWidth × iconHeight keeping the aspect ratio.
         */
        public AppListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            context.getResources();
            PackageManager pm = getPackageManager();
            String pkgName = null;

            // The counter i advances once per entry, so it matches the position the override
            // checks and the click handler use.
            List<ResolveInfo> resolveList = resolveInfos;
            if (null != resolveList) {
                String title = null;
                BitmapDrawable icon = null;
                Bitmap b = null;

                int i = 0;
                for (ResolveInfo resolveInfo : resolveList) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    Drawable dr = null;

                    // Placeholders without activityInfo get a null title and package, so their
                    // text comes only from a later override.
                    if (activityInfo != null) {
                        title = activityInfo.loadLabel(pm).toString();
                        pkgName = activityInfo.packageName;
                    } else {
                        title = null;
                        pkgName = null;
                    }
                    try {
                        // Before API 26, or with no package, the activity's own icon is used. From
                        // API 26 the package's application icon is loaded instead, which may
                        // differ from the activity icon.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                || pkgName == null) {
                            if (activityInfo != null)
                                dr = activityInfo.loadIcon(pm);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                //まずはパッケージ名でアイコンを読み込み(API26以降)
                                dr = pm.getApplicationIcon(pkgName);
                                // An AdaptiveIconDrawable is not a BitmapDrawable, so its
                                // background and foreground layers are drawn into an ARGB_8888
                                // bitmap at the layer drawable's intrinsic size. That bitmap is
                                // passed through ImageCropper.cropBitmap and recycled once the
                                // cropped copy is wrapped.
                                if (dr instanceof AdaptiveIconDrawable) {
                                    //API26以降のIconであれば処理
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = ((AdaptiveIconDrawable) dr)
                                            .getBackground();
                                    layers[1] = ((AdaptiveIconDrawable) dr)
                                            .getForeground();

                                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                                    Bitmap bmp = Bitmap.createBitmap(
                                            layerDrawable.getIntrinsicWidth(),
                                            layerDrawable.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bmp);
                                    layerDrawable.setBounds(0, 0, canvas.getWidth(),
                                            canvas.getHeight());
                                    layerDrawable.draw(canvas);

                                    Bitmap trImg = ImageCropper.cropBitmap(bmp);
                                    bmp.recycle();
                                    dr = new BitmapDrawable(context.getResources(), trImg);
                                }
                            }
                            catch (PackageManager.NameNotFoundException e) {
                                // パッケージが見つからなければActivityのアイコンを使う
                                if (activityInfo != null)
                                    dr = activityInfo.loadIcon(pm);
                            }
                            catch (NullPointerException e) {
                                // When the package lookup throws NameNotFoundException or a
                                // NullPointerException, the activity's icon is used instead when
                                // there is one.
                                if (activityInfo != null)
                                    dr = activityInfo.loadIcon(pm);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        //n/a
                    }

                    // Only BitmapDrawable results are kept; any other drawable type, or nothing
                    // after an OutOfMemoryError, leaves icon null so the default icon below
                    // replaces it.
                    icon = (dr instanceof BitmapDrawable) ? (BitmapDrawable) dr : null;


                    // タイトル上書き・アイコン上書きで記載
                    if (i == 2) {
                        // Positions 2–7, 17, 19, 20, 21, and 22 when from a tile, replace both
                        // title and icon with fixed resources. All other positions keep the
                        // activity label and icon.
                        title = getString(R.string.AddJumpActionDialogActivity_create_app_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_jump);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 3) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_app_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_lock);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 4) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_showbar_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_bar);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 5) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_switch_showbar_list_dialog_title);

                        b = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_statusbar_show_notification_bar);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 6) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_home_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_home);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 7) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_back);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 17) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_panel);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 19) {
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_switch_bar_icon_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_switch_bar_icon);
                        icon = new BitmapDrawable(b);
                    }

                    if (i == 20) {
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_web);
                        icon = new BitmapDrawable(b);
                        // The literal "URL" matches the labelText the click handler sets for
                        // position 20.
                        title = "URL";
                    }

                    if (i == 21) {
                        //Resetボタン
                        title = getString(R.string.AddInstantLockActionDialogActivity_create_restart_list_dialog_title);
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_restart);
                        icon = new BitmapDrawable(b);
                    }

                    // The extra check on fromTile keeps position 22 unrecognised when the list has
                    // only 22 entries.
                    if (fromTile) {
                        if (i == 22) {
                            title = getString(R.string.AddInstantLockActionDialogActivity_create_launcher_page_list_dialog_title);
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_launcher);
                            icon = new BitmapDrawable(b);
                        }

                    }

                    // Any entry still without an icon gets ic_notification_main_icon, so icon is
                    // never null from here on.
                    if (icon == null) {
                        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_main_icon);
                        icon = new BitmapDrawable(b);
                    }

                    // Scales to the target box while keeping the aspect ratio. A 96×48 icon with a
                    // 144 target has dratio 2, so the height becomes 144/2 = 72 and the bitmap is
                    // 144×72. A square icon fills 144×144.
                    if (icon != null) {
                        int dwidth = icon.getIntrinsicWidth();
                        int dheight = icon.getIntrinsicHeight();
                        int width = iconWidth;
                        int height = iconHeight;
                        if (width > 0 && height > 0) {
                            float dratio = (float) dwidth / dheight;
                            if (dwidth > dheight) {
                                // add height for keep aspect ratio
                                height = (int) (width / dratio);
                            } else if (dheight > dwidth) {
                                // add width for keep aspect ratio
                                width = (int) (height * dratio);
                            }
                            // Icons with any transparency need ARGB_8888. Opaque ones use RGB_565,
                            // which takes two bytes per pixel instead of four.
                            Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
                                    Bitmap.Config.ARGB_8888
                                    : Bitmap.Config.RGB_565;

                            Bitmap b2 = Bitmap.createBitmap(width, height, c);
                            Canvas canvas = new Canvas(b2);
                            // Adds dithering when drawing into the new bitmap and clears no flags.
                            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                            Rect bounds = new Rect();
                            // The drawable's bounds are saved, changed to draw at the target size,
                            // and then put back, so the source drawable keeps the bounds it had.
                            bounds.set(icon.getBounds());
                            // set bounds temporarily
                            icon.setBounds(0, 0, width, height);
                            icon.draw(canvas);
                            // restore bounds
                            icon.setBounds(bounds);

                            icon = new BitmapDrawable(b2);
                        }
                    }

                    // The passed position is not stored, because the item's position in items
                    // already equals it.
                    items.add(new ListItem(title, (BitmapDrawable) icon, i));
                    // 処理の次の値へ
                    i++;

                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Ids are list positions, which the click handler treats as action ids.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds label and left icon to list_dialog_item. Three rows, back, settings panel and
         * mirror, are found by comparing label text with string resources, and show a hint that is
         * grey on API levels where the action is not offered.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);

            // Recycled views are reused. Every branch below resets the label colour and hint
            // visibility, so a reused row never keeps the grey state of another row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_dialog_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.label);
            tv.setTag(item);
            tv.setText(item.label);
            tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            TextView hintText =
                    (TextView) convertView.findViewById(R.id.list_dialog_item_hint);
            // The back row hint and label turn grey below API 16, the same range in which
            // isEnabled returns false for position 7.
            if (item.label.equals(getString(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_title))) {
                // hintテキストMsg change
                hintText.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < 16) {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_hint_preIcs4);
                    hintText.setTextColor(Color.GRAY);
                    tv.setTextColor(Color.GRAY);
                } else {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_hint);
                    hintText.setTextColor(Color.BLACK);
                    tv.setTextColor(Color.BLACK);
                }
            } else if (item.label.equals(getString(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_title))) {
                // hintテキストMsg change
                hintText.setVisibility(View.VISIBLE);
                // The settings-panel row turns grey up to API 16. The click handler saves this
                // action only above 16.
                if (Build.VERSION.SDK_INT <= 16) {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_hint_no_cmp_mode);
                    hintText.setTextColor(Color.GRAY);
                    tv.setTextColor(Color.GRAY);
                } else {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_hint);
                    hintText.setTextColor(Color.BLACK);
                    tv.setTextColor(Color.BLACK);
                }
            } else if (item.label.equals(getString(R.string.AddInstantLockActionDialogActivity_create_mirror_list_dialog_title))) {
                // hintテキストMsg change
                hintText.setVisibility(View.VISIBLE);
                // The mirror row has no title override, so this branch applies only when the
                // mirror activity's label equals the mirror title string. It turns grey up to API
                // 13, matching the click handler's check.
                if (Build.VERSION.SDK_INT <= 13) {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_hint_no_cmp_mode);
                    hintText.setTextColor(Color.GRAY);
                    tv.setTextColor(Color.GRAY);
                } else {
                    hintText.setText(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_hint);
                    hintText.setTextColor(Color.BLACK);
                    tv.setTextColor(Color.BLACK);
                }
            } else {
                // hintテキスト消去
                tv.setTextColor(Color.BLACK);
                // Ordinary rows get black text and no hint line.
                hintText.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Position 7 (back) cannot be tapped below API 16. Every other row follows BaseAdapter's
         * default.
         */
        @Override
        public boolean isEnabled(int position) {

            if (position == 7 && Build.VERSION.SDK_INT < 16) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        /**
         * Immutable label and icon for one row. A null drawable is stored as a null icon.
         */
        public class ListItem {
            public final CharSequence label;
            public final Drawable icon;

            public ListItem(String txt, BitmapDrawable dr, int index) {

                this.label = txt;
                if (dr != null) {

                    this.icon = dr;
                } else
                    this.icon = null;
            }
        }
    }


    /* showされた後の処理 */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling the action list dismisses managed dialog 1 and ends the activity without
        // writing a row.
        @Override
        public void onCancel(DialogInterface dialog) {
            // 親の終了
            dismissDialogSafely();
            finish();
        }
    };

    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * dismissDialog throws when dialog 1 was never shown through showDialog, so any exception is
     * ignored and callers can dismiss unconditionally.
     */
    private void dismissDialogSafely() {
        try {
            dismissDialog(1);
        } catch (Exception e) {
            // do nothing;
        }
    }

    /**
     * Dispatches on which, the row position and action id. Each branch sets labelText and
     * iconDrawable for the row, then either saves at once or opens a sub-dialog that saves on OK,
     * and returns. The base intent is ACTION_CREATE_SHORTCUT aimed at the entry's own component,
     * when it has one.
     */
    public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        @SuppressWarnings({"StatementWithEmptyBody", "deprecation"})
        public void onClick(DialogInterface dialog, int which) {

            // ダイアログを閉じる
            dismissDialogSafely();

            // 選択されたインデックスから対象のちゃんとしたApplicationInfoを取り出す
            if (which < resolveInfos.size()) {
                // A position beyond resolveInfos, possible only if list and data disagree, falls
                // through without doing anything.
                ResolveInfo resolveInfo = resolveInfos.get(which);
                if (resolveInfo != null) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;

                    PackageManager pm = getPackageManager();
                    // Placeholders give null package and class, so their base intent has no
                    // component and saveShortcut finds no activity label for it.
                    String pkgName = (activityInfo == null) ? null : activityInfo.packageName;
                    String cl = (activityInfo == null) ? null : activityInfo.name;

                    // 選択されたアプリアイコンとタイトルを取り出す
                    BitmapDrawable appIcon = null;
                    Drawable dr = null;

                    // Reused as the stored intent by the direct-save branches and filled with
                    // extras by the sub-dialogs. Branches 4–7, 17 and 20 build their own intents
                    // instead.
                    final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    if (pkgName != null) {
                        if (cl != null) {
                            intent.setClassName(pkgName, cl);
                        }
                    }

                    Bitmap bIcon;
                    // Saves the app-launcher component. No labelText is set, so the name comes
                    // from that activity's label, or null if it has none.
                    if (which == 0) {    //メインAppアイコン
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_add_app);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 1) {    //タスクマネージャーアプリアイコン
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_task_manager);
                        iconDrawable = new BitmapDrawable(bIcon);
                        // From API 14 the user first picks whether the recent-apps view opens by
                        // default. Older versions save the plain intent at once.
                        if (Build.VERSION.SDK_INT >= 14) {
                            showRecentAppsChooser(intent);
                        } else {
                            saveShortcut(null, intent, true);
                        }
                        return;
                    } else if (which == 2) {    //ジャンプしたいアプリへ
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_jump);
                        iconDrawable = new BitmapDrawable(bIcon);
                        // Without a component, saveShortcut gets no activity label, so labelText
                        // becomes the stored name and item_type stays 0.
                        intent.setAction(Intent.ACTION_MAIN);
                        labelText = getString(R.string.AddJumpActionDialogActivity_create_app_list_dialog_title);
                        intent.setType("vnd.android-dir/mms-sms");
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 3) {    //即時ロック
                        // extraName is true, so the lock activity's own label wins when found and
                        // labelText is used only when none is found.
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_lock);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 4) {    //通知バーを表示
                        // A MainService intent replaces the base one. When no activity label is
                        // found for it, labelText becomes the name, and that showbar title puts
                        // the row in item_type -1.
                        Intent i = new Intent(context.getApplicationContext(), MainService.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setAction("show_notification_bar");
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_showbar_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_bar);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, i, true);
                        return;
                    } else if (which == 5) {    //通知バー強制表示切り替え
                        // Same pattern as position 4 with the force-show toggle action. Its title
                        // string also maps to item_type -1.
                        Intent i = new Intent(context.getApplicationContext(), MainService.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setAction("SWITCH_FORCE_NOTIFICATION_BAR");
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_switch_showbar_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_show_notification_bar);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, i, true);
                        return;
                    } else if (which == 6) {    //ホーム呼び出し
                        // A home intent with no component, so the stored name is always the home
                        // title, which maps to item_type 0.
                        Intent i = new  Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        int flg = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                        i.setFlags(flg);
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_home_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_home);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, i, true);
                        return;
                    } else if (which == 7) {    //Back ボタン呼び出し
                        // Below API 16 nothing is saved, and the activity ends here.
                        if (Build.VERSION.SDK_INT < 16) {
                            finish();        //ショートカットを保存しないのでここでfinishする
                        } else {
                            // The back key is performed through KeyAccessibilityService.
                            // Tile-launched shortcuts use the separate "go_back2" action.
                            Intent i = new Intent(context.getApplicationContext(), KeyAccessibilityService.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (fromTile) {
                                i.setAction("go_back2");
                            } else
                                i.setAction("go_back");

                            labelText = getString(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_title);
                            // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                            bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_back);
                            iconDrawable = new BitmapDrawable(bIcon);
                            // saveShortcut calls finish(), but finish only schedules the end, so
                            // the code below still opens the system accessibility settings.
                            saveShortcut(null, i, true);

                            // ユーザー補助の設定画面を開く
                            i = new Intent(Intent.ACTION_MAIN);
                            // Targets the platform settings app's accessibility screen by class
                            // name. When that activity is absent, ActivityNotFoundException is
                            // swallowed and nothing opens.
                            i.setClassName("com.android.settings", "com.android.settings.Settings$AccessibilitySettingsActivity");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            try {
                                startActivity(i);
                            }
                            catch (ActivityNotFoundException e) {
                                // 見つからない場合はskip (not work)
                            }
                            // Clearing fromTile keeps onDestroy from restarting the tile service
                            // over the accessibility screen just opened.
                            fromTile = false;
                        }
                        return;
                    } else if (which == 8) {    //着信切り替え
                        // The ringer chooser saves on OK with the chosen ringer_mode. If the saved
                        // name equals this title, item_type becomes 1.
                        labelText = getString(R.string.AddRingerChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_ringer);
                        iconDrawable = new BitmapDrawable(bIcon);
                        showRingerModeChooser(intent);
                        return;
                    } else if (which == 9) {    // WiFi管理
                        // Positions 9 to 13 store their own activity component directly. Their
                        // titles are among the five names that give item_type 1, which applies
                        // when the saved name equals one of them.
                        labelText = getString(R.string.AddWiFiChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_wifi);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 10) {    //Bluetooth
                        labelText = getString(R.string.AddBluetoothChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_bluetooth);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 11) {    //画面の向き
                        labelText = getString(R.string.AddDispOrientationChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_orientation);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 12) {    // データ転送
                        labelText = getString(R.string.AddDataTransportChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_data);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 13) {    //fix jam of network region.
                        labelText = getString(R.string.AddNetworkRecoveryActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_network_recovery);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 14) {    //画面輝度
                        labelText = getString(R.string.AddBrightnessChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_brightness);
                        iconDrawable = new BitmapDrawable(bIcon);
                        // The brightness dialog may first redirect to the system write-settings
                        // screen; otherwise it saves on OK with the brightness and filter extras.
                        showBrightnessDialog(intent);
                        return;
                    } else if (which == 15) {    //暗転シート表示・非表示
                        // Positions 15 and 16 store their own activity component directly with
                        // item_type 0, unless the name matches one of the listed titles.
                        labelText = getString(R.string.AddLightChangeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_light);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 16) {    //メモリー解放
                        labelText = getString(R.string.AddMemoryOptimizeActionDialogActivity_create_app_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_memory);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (which == 17) {    //設定パネル起動
                        // Above API 16 a MainService "open_settings_panel" intent is stored, and
                        // its title maps to item_type -1. Older versions end the activity without
                        // saving.
                        if (Build.VERSION.SDK_INT > 16) {
                            Intent i = new Intent(context.getApplicationContext(), MainService.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setAction("open_settings_panel");
                            labelText = getString(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_title);
                            // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                            bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_panel);
                            iconDrawable = new BitmapDrawable(bIcon);
                            saveShortcut(null, i, true);
                            return;
                        } else {
                            finish();        //ショートカットを保存しないのでここでfinishする
                            return;
                        }
                    } else if (which == 18) {    //画面ミラーリング
                        // Above API 13 the mirror activity component is stored. Otherwise the
                        // activity ends with no row written.
                        if (Build.VERSION.SDK_INT > 13) {
                            labelText = getString(R.string.AddInstantLockActionDialogActivity_create_mirror_list_dialog_title);
                            // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                            bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_mirror);
                            iconDrawable = new BitmapDrawable(bIcon);
                            saveShortcut(null, intent, true);
                            return;
                        } else {
                            finish();        //ショートカットを保存しないのでここでfinishする
                            return;
                        }
                    } else if (which == 19) {    //Switch起動時のアイコン切り替え
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_switch_bar_icon_list_dialog_title);
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_switch_bar_icon);
                        iconDrawable = new BitmapDrawable(bIcon);
                        // The bar-icon chooser replaces iconDrawable with the chosen icon and
                        // stores the row through saveRegistration.
                        showBarIconChooser();
                        return;
                    } else if (which == 20) {    //Web URL open
                        labelText = "URL";
                        // 作成しようとするショートカットのアプリアイコンを変更(ダミーアイコンを入れる)
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_statusbar_web);
                        iconDrawable = new BitmapDrawable(bIcon);
                        // The URL dialog stores an ACTION_VIEW intent and overwrites labelText
                        // with the typed title.
                        showUrlDialog();
                        return;
                    } else if (which == 21) {    //再起動ダイアログ
                        // Stores RestartActivity's component. The activity label is the name when
                        // found, otherwise this restart title.
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_restart_list_dialog_title);
                        //Resetボタン
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_restart);
                        iconDrawable = new BitmapDrawable(bIcon);
                        saveShortcut(null, intent, true);
                        return;
                    } else if (fromTile && which == 22) {    //起動元ランチャーページへのジャンプ
                        // Only when launched from a tile. The page chooser stores a "jump_tile"
                        // service intent for the chosen page.
                        labelText = getString(R.string.AddInstantLockActionDialogActivity_create_launcher_page_list_dialog_title);
                        bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tile_launcher);
                        iconDrawable = new BitmapDrawable(bIcon);
                        showLauncherPageChooser();
                        return;
                    } else {
                        // Reached for no listed position. It loads the entry's icon the same way
                        // the adapter does, records it and marks iconLoaded, without writing a
                        // row.
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                    || pkgName == null) {
                                if (activityInfo != null) {
                                    dr = activityInfo.loadIcon(pm);
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    //まずはパッケージ名でアイコンを読み込み(API26以降)
                                    dr = pm.getApplicationIcon(pkgName);
                                    if (dr instanceof AdaptiveIconDrawable) {
                                        //API26以降のIconであれば処理
                                        Drawable[] layers = new Drawable[2];
                                        layers[0] = ((AdaptiveIconDrawable) dr)
                                                .getBackground();
                                        layers[1] = ((AdaptiveIconDrawable) dr)
                                                .getForeground();

                                        LayerDrawable layerDrawable = new LayerDrawable(layers);

                                        Bitmap bmp = Bitmap.createBitmap(
                                                layerDrawable.getIntrinsicWidth(),
                                                layerDrawable.getIntrinsicHeight(),
                                                Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bmp);
                                        layerDrawable.setBounds(0, 0, canvas.getWidth(),
                                                canvas.getHeight());
                                        layerDrawable.draw(canvas);

                                        Bitmap trImg = ImageCropper.cropBitmap(bmp);
                                        bmp.recycle();
                                        dr = new BitmapDrawable(context.getResources(), trImg);
                                    }
                                }
                                catch (PackageManager.NameNotFoundException e) {
                                    // Same fallback as in the adapter: on a lookup failure, the
                                    // activity's own icon.
                                    if (activityInfo != null)
                                        dr = activityInfo.loadIcon(pm);
                                }
                                catch (NullPointerException e) {
                                    if (activityInfo != null)
                                        dr = activityInfo.loadIcon(pm);
                                }
                            }
                            // Only a BitmapDrawable becomes appIcon, because iconDrawable holds
                            // that type.
                            appIcon = (dr instanceof BitmapDrawable) ? (BitmapDrawable) dr : null;
                        }
                        catch (OutOfMemoryError e) {
                            //n/a
                        }
                    }

                    // アイコンの保存先をメンバに記録
                    iconDrawable = (activityInfo != null) ? (BitmapDrawable) appIcon : null;
                    // An entry without activityInfo leaves iconDrawable null. Setting iconLoaded
                    // stops onPause from finishing the activity.
                    iconLoaded = true;
                }
            }
        }
    };


    /**
     * Offers eight bar-icon choices. OK stores an "enable_switch_bar_icon" MainService intent
     * carrying the chosen index, with the matching icon and the choice text as name, at item_type
     * -1.
     */
    private void showBarIconChooser() {

        final String[] items = {getString(R.string.main_switch_bar_icon1),
                getString(R.string.main_switch_bar_icon2),
                getString(R.string.main_switch_bar_icon3),
                getString(R.string.main_switch_bar_icon4),
                getString(R.string.main_switch_bar_icon5),
                getString(R.string.main_switch_bar_icon6),
                getString(R.string.main_switch_bar_icon7),
                getString(R.string.main_switch_bar_icon8)};

        // Matches the preselected first item, because the list's click listener updates
        // selectedIndex only when the user taps a choice.
        selectedIndex = 0;

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.AddInstantLockActionDialogActivity_create_switch_bar_icon_list_dialog_title))
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {

                        //現時点の選択項目を取得
                        selectedIndex = which;

                    }

                })
                .setPositiveButton(getString(R.string.AddAbstratBooleanActionDialogActivity_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getApplicationContext(), MainService.class);
                                i.setAction("enable_switch_bar_icon");
                                // bar_icon_number is the zero-based choice, 0 to 7.
                                i.putExtra("bar_icon_number", selectedIndex);

                                // アイコンの設定
                                int resId = -1;
                                switch (selectedIndex) {
                                    case 0:
                                        resId = R.drawable.ic_notification_baricon1;
                                        break;
                                    case 1:
                                        resId = R.drawable.ic_notification_baricon2;
                                        break;
                                    case 2:
                                        resId = R.drawable.ic_notification_baricon3;
                                        break;
                                    case 3:
                                        resId = R.drawable.ic_notification_baricon4;
                                        break;
                                    case 4:
                                        resId = R.drawable.ic_tile_bar1;
                                        break;
                                    case 5:
                                        resId = R.drawable.ic_tile_bar2;
                                        break;
                                    case 6:
                                        resId = R.drawable.ic_tile_bar3;
                                        break;
                                    case 7:
                                        resId = R.drawable.ic_tile_bar4;
                                        break;
                                }
                                // Every index 0–7 maps to a resource, so resId stays -1 only
                                // outside that range, and then the click handler's icon is kept.
                                if (resId != -1) {
                                    Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
                                    if (iconDrawable != null) {
                                        // The bitmap decoded by the click handler is recycled
                                        // before being replaced, since nothing else uses it after
                                        // this point.
                                        Bitmap oldb = iconDrawable.getBitmap();
                                        if (null != oldb) {
                                            oldb.recycle();
                                        }
                                    }
                                    iconDrawable = new BitmapDrawable(b);
                                }
                                // The name is the visible choice text, so it follows the current
                                // locale.
                                String name = items[selectedIndex];
                                saveRegistration(i, name, -1);


                                // saveRegistration does not finish the activity, so OK ends it
                                // here.
                                setResult(RESULT_OK, null);
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }


    /**
     * Lets the user preview brightness and the black filter and store a brightness shortcut.
     * System mode and brightness, and the filter preferences, are changed live and restored when
     * the dialog closes, so only the stored intent keeps the chosen values.
     */
    private void showBrightnessDialog(final Intent i) {
        //API23以上はパーミッションが必要
        if (Build.VERSION.SDK_INT >= 23) {
            // System Settings変更の権限が得られていなければ権限を与える（system application以外の場合）
            boolean writeSettingOk = Settings.System.canWrite(getApplicationContext());
            // On API 23+ changing system settings needs the WRITE_SETTINGS grant. Without it the
            // system grant screen opens and the method returns; onPause then finishes this
            // activity, because no selection or snapshot exists.
            if (!writeSettingOk) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                // Cleared so onDestroy does not restart the tile service over the permission
                // screen.
                fromTile = false;
                Toast.makeText(getApplicationContext(), "Give the permission for the brightness."
                        , Toast.LENGTH_LONG).show();
                return;

            }
        }
        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ContentResolver cr = getContentResolver();
        // Falls back to 0, the value of SCREEN_BRIGHTNESS_MODE_MANUAL, when the setting is not
        // found.
        int aubriMode = 0;
        try {
            aubriMode = android.provider.Settings.System
                    .getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e1) {
            // ignore.
        }

        // システム設定から、現在の画面輝度を取得(0〜255)
        int nbyou = 0;
        // Current brightness is read on the 0–255 scale, or 0 on any exception. fnbyou converts it
        // to a percentage: 128 gives 100 × 128 / 255 = 50.2, truncated to 50, and 255 gives 100.
        try {
            nbyou = android.provider.Settings.System
                    .getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            // ignore.
        }
        // %表示に直す
        final int fnbyou = (int) ((float) ((100.0f * nbyou) / 255.0f)); //%表示

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_brightness, null);

        //明度設定時のヘルプの表示
        Toast.makeText(context, context.getString(R.string.AddBrightnessDialogActivity_Toast_stopmode)
                , Toast.LENGTH_LONG).show();

        // The builder is used only to create the dialog. Icon, view, buttons and listeners are
        // then set on the AlertDialog itself.
        final AlertDialog.Builder brightnessDialog = new AlertDialog.Builder(this);
        final AlertDialog dialog = brightnessDialog.create();

        // The preview brightness is applied to this activity's window, not the dialog's, through
        // screenBrightness below.
        final Window window = this.getWindow();
        // sysTemp keeps the brightness mode found at open, and the cancel and dismiss handlers
        // write it back.
        final int sysTemp = aubriMode;
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setView(dialogView);
        // Widget setup happens in onShow, after the view is attached. The black-filter snapshot is
        // taken here too, so saveBlackFilterSettings restores the values present when the dialog
        // appeared.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                final RadioGroup scriptRadio =
                        (RadioGroup) dialogView.findViewById(R.id.radioGroup_brightness);
                final RadioButton scripRadio1 =
                        (RadioButton) dialogView.findViewById(R.id.radio_brightness_pause);
                final RadioButton scripRadio2 =
                        (RadioButton) dialogView.findViewById(R.id.radio_brightness_use);
                final RadioButton scripRadio3 =
                        (RadioButton) dialogView.findViewById(R.id.radio_brightness_bf_toggle);
                final CheckBox aubriChkBox =
                        (CheckBox) dialogView.findViewById(R.id.aubri_chk_box);
                final SeekBar brightSeekBar =
                        (SeekBar) dialogView.findViewById(R.id.seekBar_brightness);
                final TextView brightText =
                        (TextView) dialogView.findViewById(R.id.textView_brightness);
                final CheckBox blackFilterChkBox =
                        (CheckBox) dialogView.findViewById(R.id.chk_brightness_black_filter);
                final SeekBar brightnessFgBar =
                        (SeekBar) dialogView.findViewById(R.id.seekBar_brightness_BackgroundLayer);
                final Button colorBox =
                        (Button) dialogView.findViewById(R.id.brightness_filter_color_pick);

                // The initial state matches the "pause" radio: filter controls disabled and
                // unchecked, and the ratio bar at 0 whatever ratio is stored.
                blackFilterChkBox.setEnabled(false);
                blackFilterChkBox.setChecked(false);
                brightnessFgBar.setEnabled(false);
                colorBox.setEnabled(false);

                // Snapshot of the stored ratio, colour and enabled flag. Radio and filter changes
                // below overwrite the preferences but never these fields.
                blackFilterRatio = mPref.getInt("black_filter_ratio", 0);
                brightnessFgBar.setProgress(0);

                blackFilterColor = mPref.getInt("black_filter_color", 0xff000000);
                blackFilterEnabled = mPref.getBoolean("black_filter_enabled", false);
                // From here on, onPause and every close path restore the filter from the snapshot.
                blackFilterSnapshot = true;

                // Defaults for the "pause" mode. With isDlg true, OK stores the shortcut with
                // extraName true.
                i.putExtra("isDlg", true);
                i.putExtra("isSwitchBF", false);

                // Checking the pause radio here runs before setOnCheckedChangeListener is attached
                // below, so no reset or stop_black_filter request is sent on open.
                scriptRadio.check(R.id.radio_brightness_pause);
                scripRadio1.setSelected(true);
                scripRadio2.setSelected(false);
                scripRadio3.setSelected(false);

                // The auto checkbox reflects the system mode at open, and the brightness bar shows
                // the open-time percentage.
                aubriChkBox.setChecked((sysTemp == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
                brightSeekBar.setProgress(fnbyou);
                brightText.setText(String.valueOf(fnbyou) + "%");

                aubriChkBox.setEnabled(false);
                brightSeekBar.setEnabled(false);
                brightText.setVisibility(View.INVISIBLE);


                //センサーがあるかチェック
                //センサーを取得
                SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                //センサーが何らかの原因で存在しなければ0の配列が戻る
                List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
                // getSensorList returns an empty list when there is no light sensor. The auto
                // checkbox is then hidden, and OK forces brightness_mode to 0 based on that hidden
                // state.
                if (sensors.size() <= 0) {
                    //ライトセンサーがなければ自動明度設定のチェックボックスを表示しない。
                    aubriChkBox.setVisibility(View.GONE);
                    // The stored intent records whether a light sensor exists.
                    i.putExtra("auto_sensor", false);
                }
                else {
                    i.putExtra("auto_sensor", true);
                }


                // Each radio sets isDlg and isSwitchBF on the intent, enables only the controls of
                // its mode, resets the filter preferences to ratio 0, opaque black and disabled,
                // and asks MainService to stop the filter. Only "use" enables brightness and
                // filter controls.
                RadioGroup.OnCheckedChangeListener brightnessListener = new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        final SharedPreferences.Editor prefs;
                        Intent serviceIntent;

                        switch (checkedId) {
                            case R.id.radio_brightness_pause:
                                i.putExtra("isDlg", true);
                                i.putExtra("isSwitchBF", false);
                                aubriChkBox.setEnabled(false);
                                brightSeekBar.setEnabled(false);
                                brightText.setVisibility(View.INVISIBLE);
                                blackFilterChkBox.setEnabled(false);
                                blackFilterChkBox.setChecked(false);
                                brightnessFgBar.setEnabled(false);
                                colorBox.setEnabled(false);
                                // commit() writes synchronously, so the reset is stored before the
                                // stop request below is sent.
                                prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                prefs.putInt("black_filter_ratio", (int) 0);
                                prefs.putInt("black_filter_color", 0xff000000);
                                prefs.putBoolean("black_filter_enabled", false);
                                prefs.commit();
                                brightnessFgBar.setProgress(0);
                                brightnessFgBar.setEnabled(false);
                                colorBox.setEnabled(false);

                                serviceIntent = new Intent(context, MainService.class);
                                serviceIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                                context.startService(serviceIntent);
                                break;
                            // "use" sets isDlg false so the label becomes the brightness
                            // percentage or the auto title. The filter checkbox is re-enabled but
                            // unchecked.
                            case R.id.radio_brightness_use:
                                i.putExtra("isDlg", false);
                                i.putExtra("isSwitchBF", false);
                                aubriChkBox.setEnabled(true);
                                brightSeekBar.setEnabled(true);
                                brightText.setVisibility(View.VISIBLE);
                                blackFilterChkBox.setEnabled(true);
                                blackFilterChkBox.setChecked(false);
                                brightnessFgBar.setEnabled(false);
                                colorBox.setEnabled(false);
                                prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                prefs.putInt("black_filter_ratio", (int) 0);
                                prefs.putInt("black_filter_color", 0xff000000);
                                prefs.putBoolean("black_filter_enabled", false);
                                prefs.commit();
                                brightnessFgBar.setProgress(0);

                                serviceIntent = new Intent(context, MainService.class);
                                serviceIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                                context.startService(serviceIntent);
                                break;
                            // The toggle mode sets isSwitchBF true, which gives the shortcut the
                            // togglebf title on OK. All sliders stay disabled.
                            case R.id.radio_brightness_bf_toggle:
                                i.putExtra("isDlg", false);
                                i.putExtra("isSwitchBF", true);
                                aubriChkBox.setEnabled(false);
                                brightSeekBar.setEnabled(false);
                                brightText.setVisibility(View.INVISIBLE);
                                blackFilterChkBox.setEnabled(false);
                                blackFilterChkBox.setChecked(false);
                                brightnessFgBar.setEnabled(false);
                                colorBox.setEnabled(false);
                                prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                prefs.putInt("black_filter_ratio", (int) 0);
                                prefs.putInt("black_filter_color", 0xff000000);
                                prefs.putBoolean("black_filter_enabled", false);
                                prefs.commit();
                                brightnessFgBar.setProgress(0);
                                brightnessFgBar.setEnabled(false);
                                colorBox.setEnabled(false);

                                serviceIntent = new Intent(context, MainService.class);
                                serviceIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                                context.startService(serviceIntent);
                                break;
                        }
                    }
                };
                scriptRadio.setOnCheckedChangeListener(brightnessListener);

                // Enabled only in "use" mode.
                aubriChkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The checkbox writes the system brightness mode immediately. The dismiss
                        // handler puts sysTemp back.
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                });

                // Enabled only in "use" mode.
                brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        //ここで明度は実際の値に戻して（iは%表示になっているので）システム設定と、直接ウインドウに適用する
                        int nbrightness = (int) ((float) (255.0f * progress) / 100.0f);
                        brightText.setText(String.valueOf(progress) + "%");   //TextViewへ表示するのは%
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nbrightness);

                        WindowManager.LayoutParams lp = window.getAttributes();
                        // Maps the percentage to 0–255 for the system setting: 50 gives 255 × 50 /
                        // 100 = 127.5, truncated to 127. The window brightness is 127/255 = 0.498,
                        // and progress 0 gives 0.05 rather than 0 because of the floor.
                        lp.screenBrightness = Math.max(0.05f, nbrightness / 255.0f);
                        window.setAttributes(lp);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                //Black Filter用ウィジェットの設定
                //Checkbox操作時
                blackFilterChkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    // Checking enables the ratio bar and colour button, stores enabled true and
                    // sends start_black_filter. Unchecking disables them, stores false and sends
                    // stop_black_filter.
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        Intent i;

                        if (isChecked) {
                            brightnessFgBar.setEnabled(true);
                            colorBox.setEnabled(true);
                            final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            prefs.putBoolean("black_filter_enabled", true);
                            prefs.commit();
                            i = new Intent(context, MainService.class);
                            i.setAction("com.lansator.sublauncher.controller.MainService.start_black_filter");
                        }
                        else {
                            brightnessFgBar.setEnabled(false);
                            colorBox.setEnabled(false);
                            final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            prefs.putBoolean("black_filter_enabled", false);
                            prefs.commit();
                            i = new Intent(context, MainService.class);
                            i.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                        }
                        // Only one service request is sent per change, carrying the action chosen
                        // above.
                        context.startService(i);

                    }
                });

                //明度バー操作時
                brightnessFgBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Maps the 0–100 bar to an alpha of 0–200, so 37 gives 74 and 100 gives 200.
                    // The ratio is stored, and the overlay, when present, is repainted with the
                    // stored colour at that alpha.
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                        //progress 0~100のパーセンテージを0~200の値に変換
                        int nbrightness = (int) ((200f * progress) / 100);
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("black_filter_ratio", nbrightness);
                        editor.commit();

                        // All three start as the whole stored colour, and Color.red, green and
                        // blue then extract each channel from it.
                        int red = prefs.getInt("black_filter_color", 0xff000000);
                        int green = prefs.getInt("black_filter_color", 0xff000000);
                        int blue = prefs.getInt("black_filter_color", 0xff000000);
                        // MainService.blackFilterView is a static view. Without a view nothing is
                        // repainted, though the ratio is still stored.
                        if (MainService.blackFilterView != null) {

                            red = Color.red(red);
                            green = Color.green(green);
                            blue = Color.blue(blue);
                            // The alpha comes from the bar and the RGB channels from the stored
                            // colour. For example, ratio 74 with stored 0xff000000 gives argb(74,
                            // 0, 0, 0).
                            MainService.blackFilterView.setBackgroundColor(
                                    Color.argb(nbrightness, red, green, blue));

                            WindowManager.LayoutParams layout = null;
                            // From API 26 the overlay uses TYPE_APPLICATION_OVERLAY, not touchable
                            // and not focusable. The two flags are distinct bits, so adding them
                            // equals OR-ing them. Older versions use TYPE_SYSTEM_OVERLAY.
                            if (android.os.Build.VERSION.SDK_INT >= 26) {
                                layout = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE + WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                            }
                            else {
                                layout = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                        PixelFormat.TRANSLUCENT);
                            }
                            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            // Re-applies full-screen translucent layout params to the existing
                            // overlay view.
                            mWindowManager.updateViewLayout(MainService.blackFilterView, layout);

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                //ブラックフィルタ色選択操作時
                colorBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Opens ColorPickerDialog with the stored colour, falling back to opaque
                        // black. Picking a colour stores it and repaints the overlay using the
                        // stored ratio as alpha. Cancelling the picker changes nothing.
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        int initialColor = prefs.getInt("black_filter_color", 0xff000000);

                        ColorPickerDialog colorDialog = new ColorPickerDialog(context,
                                initialColor,
                                0xff000000,
                                getResources().getString(R.string.black_filter_title),
                                false,
                                new ColorPickerDialog.ColorPickerCallback() {
                                    @Override
                                    public void onColorSelected(ColorPickerDialog dlg, int color) {
                                        final SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(context);
                                        final SharedPreferences.Editor edit = prefs.edit();
                                        edit.putInt("black_filter_color", color);
                                        edit.commit();

                                        final int red = Color.red(color);
                                        final int green = Color.green(color);
                                        final int blue = Color.blue(color);
                                        if (MainService.blackFilterView != null) {
                                            // The alpha comes from the stored ratio, 0–200, so
                                            // changing only the colour keeps the current darkness.
                                            int alpha = prefs.getInt("black_filter_ratio", 0);
                                            MainService.blackFilterView.setBackgroundColor(Color.argb(alpha, red, green, blue));
                                            WindowManager.LayoutParams layout;
                                            if (android.os.Build.VERSION.SDK_INT >= 26) {
                                                layout = new WindowManager.LayoutParams(
                                                        WindowManager.LayoutParams.MATCH_PARENT,
                                                        WindowManager.LayoutParams.MATCH_PARENT,
                                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE + WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                        PixelFormat.TRANSLUCENT);
                                            }
                                            else {
                                                layout = new WindowManager.LayoutParams(
                                                    WindowManager.LayoutParams.MATCH_PARENT,
                                                    WindowManager.LayoutParams.MATCH_PARENT,
                                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                                    PixelFormat.TRANSLUCENT);
                                            }
                                            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                            mWindowManager.updateViewLayout(MainService.blackFilterView, layout);

                                        }

                                    }

                                    @Override
                                    public void onCancelled(ColorPickerDialog dlg) {
                                    }

                                });

                        colorDialog.show();
                    }
                });

            }
        });

        // OK copies the live settings into the shortcut intent before the dismiss handler restores
        // the system and the filter. The stored intent therefore carries the chosen brightness,
        // mode and filter values while the device returns to its earlier state.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.AddAbstratBooleanActionDialogActivity_btn_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null data intent, the result only signals success to the caller.
                        setResult(Activity.RESULT_OK, null);
                        if (i != null) {
                            // ダイアログ設定項目を反映
                            i.putExtra("brightness_local_index", localIndex);

                            // システム設定から、現在の画面モード・輝度を取得
                            ContentResolver cr = getContentResolver();
                            // Reads the mode and brightness the dialog's controls wrote into the
                            // system settings, since the dismiss handler has not yet restored
                            // them.
                            int amode = 0;
                            try {
                                amode = android.provider.Settings.System
                                        .getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
                            } catch (Settings.SettingNotFoundException e1) {
                                // ignore.
                            }
                            // システム設定から、現在の画面輝度を取得(0〜255)
                            int nbyou = 0;
                            try {
                                nbyou = android.provider.Settings.System
                                        .getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
                            }
                            catch (Exception e) {
                                //ignore.
                            }
                            CheckBox aubriChkBox =
                                    (CheckBox) dialogView.findViewById(R.id.aubri_chk_box);
                            // Without a light sensor the checkbox is hidden and the mode is stored
                            // as 0 whatever the system reports.
                            if (aubriChkBox.getVisibility() == View.GONE) {
                                amode = 0;    //センサーがないときは0に
                            }
                            i.putExtra("brightness_mode", amode);
                            i.putExtra("brightness_value", nbyou);

                            // ブラックフィルタ設定
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // These preferences hold the dialog's live filter edits. The snapshot
                            // fields still hold the pre-dialog values that saveBlackFilterSettings
                            // writes back next.
                            boolean chkBF_Checked = prefs.getBoolean("black_filter_enabled", false);
                            int ablackR = prefs.getInt("black_filter_ratio", 0);
                            i.putExtra("black_filter_enabled", chkBF_Checked);
                            i.putExtra("black_filter_ratio", ablackR);
                            int gblack = prefs.getInt("black_filter_color", 0xff000000);
                            i.putExtra("black_filter_color", gblack);

                            // Restoring right after copying keeps the global filter preferences
                            // unchanged by the dialog; only the shortcut intent keeps the edits.
                            saveBlackFilterSettings();

                        /*
                        scripRadio2	明度変更
                        scripRadio3	Black Filterトグル化
                        の時はisDlgがfalse
                         */
                            boolean dlg = true;
                            // The extras were put in onShow, so the null check only guards against
                            // a bundle-less intent.
                            if (i.getExtras() != null) {    //NPE対策
                                dlg = i.getExtras().getBoolean("isDlg", false);
                            }

                            // When isDlg is false, labelText replaces the activity label, because
                            // saveShortcut gets extraName false. Toggle mode uses the togglebf
                            // title. "use" mode shows the percentage, or the auto title when the
                            // mode is 1.
                            if (!dlg) {
                                boolean isSBF = i.getExtras().getBoolean("isSwitchBF", false);
                                if (isSBF) {
                                    labelText = getString(R.string.AddBrightnessDialogActivity_create_app_list_dialog_togglebf);
                                }
                                else {
                                    // The percentage comes from the stored 0–255 value: 127 gives
                                    // 12700 / 255 = 49.8, truncated to 49, so the label reads
                                    // "49%".
                                    labelText = String.valueOf((int) ((float) ((100.0f * nbyou) / 255.0f))) + "%";
                                    if (amode == 1) {
                                        labelText = getString(R.string.AddBrightnessDialogActivity_create_app_list_dialog_title_auto);
                                    }
                                }
                            }

                            // saveShortcut writes the row and schedules finish. In pause mode dlg
                            // is true, so the brightness activity's label is kept when found.
                            saveShortcut(null, i, dlg);
                        }
                        // Dismissing runs the dismiss handler, which restores the system
                        // brightness and mode from the open-time values.
                        dialog.dismiss();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button restores the filter snapshot and ends the activity
                        // without saving.
                        saveBlackFilterSettings();
                        finish();
                    }
                });
        // Back or outside touch restores the filter, system mode and brightness, and window
        // brightness, then ends the activity three seconds later. A cancelled dialog is also
        // dismissed, so the dismiss handler repeats the restore.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                saveBlackFilterSettings();

                // 元に戻す
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        sysTemp);
                // fnbyou is turned back into 0–255: 50 gives 255 × 50 / 100 = 127.5, truncated to
                // 127. An open-time value of 128 therefore comes back as 127.
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        (int) ((float) (255.0f * fnbyou) / 100.0f));
                WindowManager.LayoutParams lp = window.getAttributes();
                // Window brightness is the open-time percentage as a fraction, with the same 0.05
                // floor as the slider.
                lp.screenBrightness = Math.max(0.05f, fnbyou / 100.0f);
                window.setAttributes(lp);

                // finish is posted with a 3000 ms delay on a Handler bound to this thread's
                // looper.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 3000);
            }
        });
        // Runs after OK and after cancel, putting back the brightness mode and level read when the
        // dialog opened. The filter snapshot is written again last.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 元に戻す
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        sysTemp);
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        (int) ((float) (255.0f * fnbyou) / 100.0f));
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = Math.max(0.05f, fnbyou / 100.0f);
                window.setAttributes(lp);
                saveBlackFilterSettings();

            }
        });

        dialog.show();

    }  //ブライトネスDialog


    /**
     * Offers launcher pages when more than one page is configured. OK stores a "jump_tile"
     * MainService intent with the zero-based page, a page icon and a " Page N" name, at item_type
     * -1. A single page ends the activity at once.
     */
    private void showLauncherPageChooser() {

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is a string and defaults to "2". parseInt throws NumberFormatException on
        // non-numeric text.
        int count = Integer.parseInt(pref.getString("sidelauncher_max_page_count", "2"));
        count--;    //基本値の1ページを含まれないようにする。

        if (count < 0)
            count = 0;

        // With "3" stored, count is 2 after the decrement, so the dialog shows "1", "2" and "3".
        // With "1" stored, count is 0 and the else branch finishes.
        if (0 < count) {
            // count + 1 restores the original page total, so the items run from "1" to the
            // configured count.
            final String[] items = new String[count + 1];    //基本値の1ページを含ませる
            for (int i = 0; i < items.length; i++) {
                items[i] = String.valueOf(i + 1);    //ページ値を表示テキストに変換
            }

            // Matches the preselected first page.
            selectedIndex = 0;

            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.dialog_launcher_page_title))
                    .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {

                            //現時点の選択項目を取得
                            selectedIndex = which;

                        }

                    })
                    .setPositiveButton(getString(R.string.AddAbstratBooleanActionDialogActivity_btn_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(getApplicationContext(), MainService.class);
                                    i.setAction("jump_tile");
                                    // launcher_page stays zero-based: choosing "2" stores 1.
                                    i.putExtra("launcher_page", selectedIndex);

                                    // アイコンの設定
                                    int resId = -1;
                                    // The switch uses the one-based page to pick ic_tile_page_01
                                    // to _20. Pages above 20 leave resId -1, and the jump tile
                                    // icon set by the click handler is kept.
                                    switch (selectedIndex + 1) {    //実際値は1ページからスタート
                                        case 1:
                                            resId = R.drawable.ic_tile_page_01;
                                            break;
                                        case 2:
                                            resId = R.drawable.ic_tile_page_02;
                                            break;
                                        case 3:
                                            resId = R.drawable.ic_tile_page_03;
                                            break;
                                        case 4:
                                            resId = R.drawable.ic_tile_page_04;
                                            break;
                                        case 5:
                                            resId = R.drawable.ic_tile_page_05;
                                            break;
                                        case 6:
                                            resId = R.drawable.ic_tile_page_06;
                                            break;
                                        case 7:
                                            resId = R.drawable.ic_tile_page_07;
                                            break;
                                        case 8:
                                            resId = R.drawable.ic_tile_page_08;
                                            break;
                                        case 9:
                                            resId = R.drawable.ic_tile_page_09;
                                            break;
                                        case 10:
                                            resId = R.drawable.ic_tile_page_10;
                                            break;
                                        case 11:
                                            resId = R.drawable.ic_tile_page_11;
                                            break;
                                        case 12:
                                            resId = R.drawable.ic_tile_page_12;
                                            break;
                                        case 13:
                                            resId = R.drawable.ic_tile_page_13;
                                            break;
                                        case 14:
                                            resId = R.drawable.ic_tile_page_14;
                                            break;
                                        case 15:
                                            resId = R.drawable.ic_tile_page_15;
                                            break;
                                        case 16:
                                            resId = R.drawable.ic_tile_page_16;
                                            break;
                                        case 17:
                                            resId = R.drawable.ic_tile_page_17;
                                            break;
                                        case 18:
                                            resId = R.drawable.ic_tile_page_18;
                                            break;
                                        case 19:
                                            resId = R.drawable.ic_tile_page_19;
                                            break;
                                        case 20:
                                            resId = R.drawable.ic_tile_page_20;
                                            break;
                                    }
                                    // The bitmap decoded by the click handler is recycled before
                                    // iconDrawable takes the page icon.
                                    if (resId != -1) {
                                        Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
                                        if (iconDrawable != null) {
                                            Bitmap oldb = iconDrawable.getBitmap();
                                            if (null != oldb) {
                                                oldb.recycle();
                                            }
                                        }
                                        iconDrawable = new BitmapDrawable(b);
                                    }
                                    // The name keeps a leading space, for example " Page 2" for
                                    // index 1.
                                    String name = " Page " + (selectedIndex + 1);    //表示テキストとするのでindexに1を足す。
                                    // Item type -1, the same as the bar-icon chooser.
                                    saveRegistration(i, name, -1);


                                    // saveRegistration does not finish the activity, so OK ends it
                                    // here.
                                    setResult(RESULT_OK, null);
                                    finish();
                                }
                            }).setNegativeButton(getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();

        }
        else {
            //1ページしかない場合はここへ来る
            finish();
        }
    }


    /**
     * Two choices. OK adds isDefaultRecentApps true only for the first, then stores the
     * task-manager intent through saveShortcut.
     */
    private void showRecentAppsChooser(final Intent i) {


        final String[] items = {getString(R.string.AddInstantLockActionDialogActivity_recentapps_init_on),
                getString(R.string.AddInstantLockActionDialogActivity_recentapps_init_off)};

        selectedIndex = 0;

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.AddInstantLockActionDialogActivity_recentapps_init))
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {

                        //現時点の選択項目を取得
                        selectedIndex = which;

                    }

                })
                .setPositiveButton(getString(R.string.AddAbstratBooleanActionDialogActivity_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The second choice adds no extra, so that shortcut has no
                                // isDefaultRecentApps key at all.
                                if (selectedIndex == 0)
                                    i.putExtra("isDefaultRecentApps", true);

                                saveShortcut(null, i, true);

                                finish();
                            }
                        }).setNegativeButton(getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }

    /**
     * Three ringer choices. OK stores the ringer activity intent with ringer_mode set to the
     * one-based choice.
     */
    private void showRingerModeChooser(final Intent i) {

        final String[] items = {getString(R.string.AddRingerModeDialogActivity_mode_ringer_silent),
                getString(R.string.AddRingerModeDialogActivity_mode_ringer_vibrate),
                getString(R.string.AddRingerModeDialogActivity_mode_ringer_change_normal)};

        selectedIndex = 0;

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.AddRingerChangeActionDialogActivity_create_app_list_dialog_title))
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {

                        //現時点の選択項目を取得
                        selectedIndex = which;

                    }

                })
                .setPositiveButton(getString(R.string.AddAbstratBooleanActionDialogActivity_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One-based mapping: the first option gives 1, vibrate 2 and the
                                // third 3.
                                int j = selectedIndex + 1;
                                i.putExtra("ringer_mode", j);
                                saveShortcut(null, i, true);

                                finish();
                            }
                        }).setNegativeButton(getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }


    /**
     * Two-field dialog for a site title and URL. OK with a non-empty URL stores an ACTION_VIEW
     * intent, named by the title. An empty URL, cancel or back ends the activity with no row.
     */
    private void showUrlDialog() {
        final EditText editTitle;
        final EditText editUrl;
        final AlertDialog dialog;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dialogView = layoutInflater.inflate(R.layout.input_url_twoeditbox, null);
        editTitle = (EditText) dialogView.findViewById(R.id.edittitle);
        editUrl = (EditText) dialogView.findViewById(R.id.edittext);
        editTitle.setText("Site Title");
        editTitle.setSingleLine();
        // The default text is fully selected, so the first keystroke replaces it.
        editTitle.setSelection(0, editTitle.getText().length());
        editUrl.setText("http://");
        editUrl.setSingleLine();
        editUrl.setSelection(0, editUrl.getText().length());
        // Length limits of 100 characters for the title and 2000 for the URL are enforced while
        // typing.
        editTitle.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(100)
                });

        editUrl.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(2000)
                });


        final AlertDialog.Builder dlUrl = new AlertDialog.Builder(this);
        dlUrl.setTitle("URL");
        dlUrl.setIcon(R.drawable.ic_statusbar_web);
        dlUrl.setPositiveButton(getString(R.string.deliver_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK ボタンクリック処理
                        String itemStr = editTitle.getText().toString();
                        String urlStr = editUrl.getText().toString();
                        Intent jumpIntent;
                        // An empty URL closes the dialog and ends the activity without saving.
                        if (null == urlStr || urlStr.isEmpty()) {
                            dialog.dismiss();
                            finish();
                        }
                        else {
                            // The typed title becomes labelText even when empty, in which case the
                            // stored name is "".
                            if (null != itemStr)
                                labelText = itemStr;
                            else {
                                labelText = null;
                            }

                            // Uri.parse accepts any text without validating it, so whatever was
                            // typed is stored as the intent data.
                            Uri uri = Uri.parse(urlStr);
                            jumpIntent = new Intent(Intent.ACTION_VIEW, uri);

                            // extraName false makes labelText the name. The intent has no
                            // component, so no activity label competes.
                            saveShortcut(null, jumpIntent, false);
                            dialog.dismiss();
                        }
                    }
                });

        dlUrl.setNegativeButton(getString(R.string.AddAbstratActionDialogActivity_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ボタンクリック処理
                        dialog.dismiss();
                        finish();
                    }
                });
        dlUrl.setView(dialogView);

        // cancel時はここへ来る
        dlUrl.setCancelable(true);
        dlUrl.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        // The dialog is created before the focus listeners because both listeners reach its
        // window.
        dialog = dlUrl.create();

        editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When either field gains focus, the dialog window asks for the soft keyboard to
                // stay visible.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        editUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends MainService the "start_tile" action with fixed extras. onDestroy calls it for tile
     * launches that were not redirected elsewhere.
     */
    private void startTileService() {
        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
        serviceIntent.setAction("start_tile");

        // mode 0, with launcher_page and touch_index both -2, are the values passed on every
        // restart.
        serviceIntent.putExtra("mode", 0);
        serviceIntent.putExtra("launcher_page", -2);
        serviceIntent.putExtra("touch_index", -2);

        startService(serviceIntent);

    }

    // 選択結果をDBに登録してActivityを終了する
    private void saveShortcut(Intent result,
                              Intent targetIntent,
                              boolean extraName) {
        // Chooses a name, icon and intent, stores them as the local_index row, and finishes the
        // activity. With a null targetIntent these come from the shortcut extras of result;
        // otherwise the intent is targetIntent and the name is its activity label.
        String name = null;
        Intent intent = targetIntent;
        Bitmap icon = null;
        int itemType = 0;

        // ショートカット選択時のIntentが空で、targetIntentに参照先アプリのIntentが記録されている
        if (null == targetIntent) {
            // targetIntentがnullの場合は選択したショートカットが存在する
            if (result != null) {
                // ユーザが選択したショートカットからIntentを生成
                name = result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                // Only this branch can supply an icon from the caller; the targetIntent branch
                // leaves icon null for the fallback below.
                intent = (Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                icon = (Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            }
        } else {
            // targetIntentがnullでないときはapps一覧から選択
            PackageManager pm = getPackageManager();

            // インテントからアクティビティ情報を取得
            ActivityInfo ai = null;
            // The label is found only for intents with an explicit component. Component-less
            // intents, such as home or URL, leave name null.
            if (intent != null) {
                try {
                    ComponentName cn = intent.getComponent();
                    if (cn != null) {
                        ai = pm.getActivityInfo(cn, 0);
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // ラベルの取得
            if (ai != null) {
                // The activity label becomes the name, to be kept or replaced by the rule below.
                name = ai.loadLabel(pm).toString();
            }
        }

        // アイコンが存在しない時はデフォルトのアイコンを割り当てる
        if (null == icon) {
            // iconDrawable's bitmap is used as is, falling back to ic_notification_main_icon.
            if (iconDrawable != null)
                icon = iconDrawable.getBitmap();
            else
                icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification_main_icon);
        }

        // 名前が取れない、または名前を変更しない場合は設定済みのラベルを使う
        if (name == null || !extraName) {
            // labelText wins when no label was found or extraName is false. For example, the
            // brightness "use" mode passes false, so "49%" replaces the activity label.
            if (labelText != null)
                name = labelText;
        }

        if (name != null) {
            // item_type comes from the name text: the five mode-change titles give 1, the showbar,
            // switch showbar, back and settings-panel titles give -1, and everything else,
            // including a null name, gives 0.
            if (name.equals(getString(R.string.AddRingerChangeActionDialogActivity_create_app_list_dialog_title))
                    || name.equals(getString(R.string.AddWiFiChangeActionDialogActivity_create_app_list_dialog_title))
                    || name.equals(getString(R.string.AddBluetoothChangeActionDialogActivity_create_app_list_dialog_title))
                    || name.equals(getString(R.string.AddDispOrientationChangeActionDialogActivity_create_app_list_dialog_title))
                    || name.equals(getString(R.string.AddDataTransportChangeActionDialogActivity_create_app_list_dialog_title))) {
                itemType = 1;
            }
            else if (name.equals(getString(R.string.AddInstantLockActionDialogActivity_create_showbar_list_dialog_title))
                    || name.equals(getString(R.string.AddInstantLockActionDialogActivity_create_switch_showbar_list_dialog_title))
                    || name.equals(getString(R.string.AddInstantLockActionDialogActivity_create_back_list_dialog_title))
                    || name.equals(getString(R.string.AddInstantLockActionDialogActivity_create_settings_panel_list_dialog_title))) {
                itemType = -1;
            } else {
                itemType = 0;
            }
        }

        // A null intent, possible only from an empty result, skips the database write but still
        // reaches finish() below.
        if (intent != null) {
            // DBに保存
            intent.putExtra("db_register_index", localIndex);
            // データをURI化
            String uri = intent.toUri(0);
            // アイコンをBLOB化
            byte[] blob;
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (icon != null) {
                    // The icon is stored as a lossless PNG blob; quality 100 has no effect on PNG.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    blob = bos.toByteArray();
                }
                else
                    blob = null;
            }

            // データをデータベースに登録
            ContentValues values = new ContentValues();
            values.put("app_name", name);
            values.put("intent", uri);
            values.put("icon", blob);
            // Every row is written visible_type 0, needConfirmation 0 and needRelaunchTile 0.
            values.put("visible_type", 0);
            values.put("item_type", itemType);
            values.put("needConfirmation", 0);  // 確認は必要としない
            values.put("needRelaunchTile", 0);
            values.put("local_index", localIndex);

            // On SQLiteException nothing is written and the method returns early, skipping the
            // finish() at the end.
            RegisteredAppDbHelper helper = new RegisteredAppDbHelper(context);    //context
            SQLiteDatabase db;
            try {
                db = helper.getWritableDatabase();
            } catch (SQLiteException ex) {
                helper.close();
                return;
            }
            Cursor c = null;
            try {
                String selections = "local_index = ?";
                String[] selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(localIndex);
                // An upsert keyed by local_index: all rows with this index are updated when any
                // exists, otherwise one row is inserted.
                c = db.query("registered_app", null, selections, selectionArgs, null, null, null);
                if (null != c && c.moveToFirst()) {
                    // データベースにデータがあるので上書き
                    db.update("registered_app", values, selections, selectionArgs);
                }
                else {
                    //何もデータがなければinsert
                    db.insert("registered_app", null, values);
                }
                // The toast formats the saved name into the add message.
                Toast.makeText(context,
                        context.getString(R.string.AddRecordDialogActivity_msg_add, name)
                        , Toast.LENGTH_SHORT).show();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor edit = prefs.edit();
                // After each write, sidelauncher_db_updated_flag is set in the default preferences
                // through commit().
                edit.putBoolean("sidelauncher_db_updated_flag", true);
                edit.commit();
            } finally {
                // カーソルを閉じる
                if (c != null) {
                    c.close();
                }
            }
            // Closing the helper closes the database it opened.
            helper.close(); //db.closeと同じ

        }
        // Ends the activity on every path except the database-open failure above.
        finish();
    }


    /**
     * Stores intent, name and item type as the local_index row, with iconDrawable's bitmap or the
     * default icon. It writes the same columns with the same upsert as saveShortcut but takes the
     * name and type from the caller, does nothing for a null intent, and does not finish the
     * activity.
     */
    private void saveRegistration(
            Intent intent,
            String name,
            int itemType
    ) {
        if (intent != null) {

            Bitmap icon;
            // The page and bar-icon choosers set iconDrawable just before calling, so their chosen
            // icon is the one stored.
            if (iconDrawable != null) {
                icon = iconDrawable.getBitmap();
            } else
                icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification_main_icon);

            // The slot index travels inside the stored intent as well as in the local_index
            // column.
            intent.putExtra("db_register_index", localIndex);
            // データをURI化
            String uri = intent.toUri(0);
            // アイコンをBLOB化
            byte[] blob;
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (icon != null) {
                    icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    blob = bos.toByteArray();
                }
                else
                    blob = null;
            }

            // データをデータベースに登録
            ContentValues values = new ContentValues();
            values.put("app_name", name);
            values.put("intent", uri);
            values.put("icon", blob);
            values.put("visible_type", 0);
            // Its callers pass -1, the same type saveShortcut gives bar and panel actions.
            values.put("item_type", itemType);
            values.put("needConfirmation", 0);  // 確認は必要としない
            values.put("needRelaunchTile", 0);
            values.put("local_index", localIndex);

            // The application context opens the database here, while saveShortcut uses the
            // activity.
            RegisteredAppDbHelper helper = new RegisteredAppDbHelper(getApplicationContext());
            SQLiteDatabase db;
            try {
                db = helper.getWritableDatabase();
            } catch (SQLiteException ex) {
                helper.close();
                return;
            }
            Cursor c = null;
            try {
                String selections = "local_index = ?";
                String[] selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(localIndex);
                c = db.query("registered_app", null, selections, selectionArgs, null, null, null);
                // An update touches all rows with this local_index; an insert happens only when
                // none exists.
                if (null != c && c.moveToFirst()) {
                    // データベースにデータがあるので上書き
                    db.update("registered_app", values, selections, selectionArgs);
                }
                else {
                    //何もデータがなければinsert
                    db.insert("registered_app", null, values);
                }
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.AddRecordDialogActivity_msg_add, name)
                        , Toast.LENGTH_SHORT).show();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("sidelauncher_db_updated_flag", true);
                edit.commit();
            } finally {
                // カーソルを閉じる
                if (c != null) {
                    c.close();
                }
            }
            helper.close(); //db.closeと同じ

        }
    }

    /**
     * Writes the filter fields back to preferences and tells MainService to start or stop the
     * filter to match. It is called only after the brightness dialog has taken the snapshot;
     * onPause skips it otherwise.
     */
    void saveBlackFilterSettings() {
        // commit() stores the snapshot values synchronously before the service request below is
        // sent.
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("black_filter_ratio", blackFilterRatio);
        prefs.putInt("black_filter_color", blackFilterColor);
        prefs.putBoolean("black_filter_enabled", blackFilterEnabled);
        prefs.commit();
        Intent i;
        // The service action follows the restored enabled flag, so a filter that was off before
        // the dialog is stopped even if the dialog turned it on.
        if (blackFilterEnabled) {
            i = new Intent(context, MainService.class);
            i.setAction("com.lansator.sublauncher.controller.MainService.start_black_filter");
        }
        else {
            i = new Intent(context, MainService.class);
            i.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
        }
        context.startService(i);

    }

}
