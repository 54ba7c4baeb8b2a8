/*
 * Shows a movable confirmation panel and, when the user presses start, fires an intent that
 * arrived as a URI string in the launch extras. onResume parses that intent and its flags,
 * restores the panel geometry saved per orientation in shared preferences, and fills in the app
 * name from the registered_app table or the package label. The layout calls back here for start,
 * close and move events, and every one of those paths ends in finish. onPause also finishes, so
 * the panel never outlives losing the foreground. Geometry is held as screen percentages for both
 * orientations and written back as one serialized intent after the panel moves.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Receives all three layout callbacks itself, but only after onResume has registered it on the
 * layout.
 */
public class ActionStartConfirmationActivity extends Activity implements ActionStartConfirmationViewLayout.OnCloseButtonPressedListener,
                                                                          ActionStartConfirmationViewLayout.OnSizePositionChangedListener, ActionStartConfirmationViewLayout.OnStartButtonPressedListener {

    // フィールド
    private Intent originalIntent = null;
    /**
     * Row key into registered_app, taken from the parsed intent's db_register_index extra; -1
     * means no row, so the name comes from the package manager instead.
     */
    private int dbRegisterIndex = -1;
    /**
     * Read from the use_vibration extra; gates the 50 ms buzz on start and on an explicit close.
     */
    private boolean useVibration = false;

    //現在のレイアウト
    ActionStartConfirmationViewLayout layout;

    /**
     * Set to this in onCreate and used as the Context for preferences, the saved intent and
     * applyLayout.
     */
    private Activity hostActivity;
    /**
     * Finishes this activity when an ACTION_STOP broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver stopReceiver;

    /**
     * Portrait geometry as percentages of the screen; these defaults hold until onResume reads
     * saved values, and the same numbers are the fallbacks there.
     */
    int portraitWidthRatio = 50; //width:画面幅に対する割合(%)
    /**
     * A height ratio of 0 sizes nothing: applyLayout only uses the height to narrow the allowed
     * range of the top offset.
     */
    int portraitHeightRatio = 0; //Height:画面高さに対する割合(%)
    int portraitLeftRatio = 30; //marginLeft:画面幅に対する割合(%)
    int portraitTopRatio = 50; //marginTop:画面高さに対する割合(%)

    /**
     * Landscape counterparts, narrower by default; onConfigurationChanged keeps them current so
     * the orientation not on screen can still be saved.
     */
    int landscapeWidthRatio = 40;
    int landscapeHeightRatio = 0;
    int landscapeLeftRatio = 30;
    int landscapeTopRatio = 50;

    /**
     * From the needRelaunchTile extra; 1 makes the start button also ask MainService to start a
     * tile.
     */
    int relaunchFlag = 0;
    /**
     * Chooses how originalIntent is fired: 0 or 1 as an activity, -1 as a service call; NOT_SET
     * (-2) matches no case, so nothing is started.
     */
    int itemType = NOT_SET;

    /**
     * 位置とサイズを保存する
     * isPortrait いま起動しているのが縦向きか
     */
    private void saveSizePosition(boolean isPortrait) {

        // Writes nothing unless the user moved or resized the panel since the last applyLayout,
        // which clears that flag.
        if(layout != null && layout.isPositionChanged()) {
            //位置が移動されているので保存

            int width = layout.getWidthRatio();
            int height = layout.getHeightRatio();
            int left = layout.getMerginLeftRatio();
            int top = layout.getMerginTopRatio();

            // Here the intent only carries the eight ratios as extras; it is serialized and later
            // parsed back in onResume for those extras.
            Intent launchIntent = new Intent(hostActivity, ActionStartConfirmationActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The current orientation's values come from the live layout, and the other
            // orientation keeps its last field values, so both sets are always written together.
            // Example: a move in portrait stores the new portrait numbers plus the 40/0/30/50
            // landscape defaults if landscape was never adjusted.
            if (isPortrait) { //縦向き
                launchIntent.putExtra("portrait_width_ratio", width);
                launchIntent.putExtra("portrait_height_ratio", height);
                launchIntent.putExtra("portrait_left_ratio", left);
                launchIntent.putExtra("portrait_top_ratio", top);

                //横向き用のレイアウト引数
                launchIntent.putExtra("landscape_width_ratio", landscapeWidthRatio);
                launchIntent.putExtra("landscape_height_ratio", landscapeHeightRatio);
                launchIntent.putExtra("landscape_left_ratio", landscapeLeftRatio);
                launchIntent.putExtra("landscape_top_ratio", landscapeTopRatio);
            } else { //横向き

                launchIntent.putExtra("landscape_width_ratio", width);
                launchIntent.putExtra("landscape_height_ratio", height);
                launchIntent.putExtra("landscape_left_ratio", left);
                launchIntent.putExtra("landscape_top_ratio", top);

                //縦向き用のレイアウト引数
                launchIntent.putExtra("portrait_width_ratio", portraitWidthRatio);
                launchIntent.putExtra("portrait_height_ratio", portraitHeightRatio);
                launchIntent.putExtra("portrait_left_ratio", portraitLeftRatio);
                launchIntent.putExtra("portrait_top_ratio", portraitTopRatio);

            }

            //URIで保存
            String intent_preference = launchIntent.toUri(0);
            String prefKey = "action_start_confirmation_position";
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(hostActivity);
            SharedPreferences.Editor sp = sharedPreferences.edit();
            sp.putString(prefKey, intent_preference);
            // commit blocks until the write finishes, which matters when this runs from onDestroy.
            sp.commit();
        }

    }

    /* レジスタIDから名前を読み込む */
    private String loadAppName(int dbRegisterIndex) {
        String appName = "";
        // -1 is the no-row marker, so an empty name is returned without opening the database.
        if (dbRegisterIndex == -1) {
           return appName;
        }
        SQLiteOpenHelper helper = new RegisteredAppDbHelper(getApplicationContext());
        SQLiteDatabase db;
        try {
            // If the database cannot be opened, the helper is closed and an empty name is
            // returned.
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return appName;
        }

        //トランザクション開始
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String where = "local_index = ?";
            String[] whereArg = { String.valueOf(dbRegisterIndex) };
            // Looks up rows whose local_index equals the register index; only the first match's
            // app_name is used, and no match leaves the name empty.
            cursor = db.query("registered_app", null, where, whereArg, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    appName = cursor.getString(cursor.getColumnIndex("app_name"));
                }
            }
        } finally {
            // The nested finally closes the cursor first and still ends the transaction if closing
            // throws.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                db.endTransaction();
            }
        }
        helper.close();
        return appName;
    }

    @Override
    public void onSizePositionChanged() {
        //移動完了コールバック
        if (layout != null) {
            // Called by the layout when a touch ends; saves under the orientation now on screen.
            Configuration c = getResources().getConfiguration();
            saveSizePosition(c.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCloseButtonPressed(boolean isExplicit) {
        //閉じるボタン
        if (isExplicit) {
            // Only the close button passes true and vibrates; a tap outside the panel passes false
            // and closes silently.
            if (useVibration) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50L);
            }
        }
        finish();
    }

    @Override
    public void onStartButtonPressed() {
        //起動ボタン

        if (useVibration) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50L);
        }

        boolean canClose = false;
        if (originalIntent != null) {
            switch (itemType) {
                case 0 :
                case 1 :
                    //アクティビティとして起動
                    originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getApplicationContext().startActivity(originalIntent);
                    } catch(ActivityNotFoundException e) {
                        // A missing target or a permission refusal only shows a short toast; the
                        // activity still finishes below.
                        Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
                    } catch(SecurityException e) {
                        Toast.makeText(getApplicationContext(), "SecurityException.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -1 :
                    //サービスへアクションを送る
                    getApplicationContext().startService(originalIntent);
                    String action = originalIntent.getAction();
                    if (action.equals("start_tile") ||
                            action.equals("jump_tile")) {
                        canClose = true;
                    }
                    break;
            }

            // Independent of itemType: with the flag set, a start_tile request with page and touch
            // index -2 goes to MainService even when the switch started nothing.
            if(relaunchFlag == 1) {
                //タイルの再起動を要求する
                Intent intent = new Intent(getApplicationContext(), MainService.class);
                intent.setAction("start_tile");
                intent.putExtra("mode", 0);
                intent.putExtra("launcher_page", -2);
                intent.putExtra("touch_index", -2);
                getApplicationContext().startService(intent);
            }
        }

        //タイルの起動・ジャンプ以外では起動フラグを切る
        if (!canClose) {
            // Clears the launcher-open flag shared through MainService on every path except a tile
            // start or jump.
            MainService.launcherOpen = false;
        }

        finish();

    }

    /**
     * 画面回転のコールバック
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if(layout != null) {
            // The new orientation is portrait, so the layout still holds the landscape geometry:
            // capture it into the landscape fields, save, then apply the portrait values.
            // Reversing the order would record the portrait geometry as landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//縦向き
                //向きごとにサイズ・位置を覚えておく
                landscapeWidthRatio = layout.getWidthRatio();
                landscapeHeightRatio = layout.getHeightRatio();
                landscapeLeftRatio = layout.getMerginLeftRatio();
                landscapeTopRatio = layout.getMerginTopRatio();
                //保存
                saveSizePosition(false);

                //向きに対応したサイズ・位置を呼び出す
                layout.applyLayout(hostActivity, getWindow(), portraitWidthRatio,
                                                              portraitHeightRatio,
                                                              portraitLeftRatio,
                                                              portraitTopRatio);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横向き

                // Mirror case: the portrait geometry is captured and saved before the landscape
                // values replace it.
                portraitWidthRatio = layout.getWidthRatio();
                portraitHeightRatio = layout.getHeightRatio();
                portraitLeftRatio = layout.getMerginLeftRatio();
                portraitTopRatio = layout.getMerginTopRatio();
                saveSizePosition(true);
                layout.applyLayout(hostActivity, getWindow(), landscapeWidthRatio,
                                                              landscapeHeightRatio,
                                                              landscapeLeftRatio,
                                                              landscapeTopRatio);
            }
        }

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logWithCaller(Log.ERROR, "ActionStartConfirmationActivity!");

        requestWindowFeature(Window.FEATURE_NO_TITLE); //NO_TITLEにする
        setContentView(R.layout.action_start_confirmation_activity);

        //自画面の大きさ・位置を覚えておく
        layout = (ActionStartConfirmationViewLayout)findViewById(R.id.action_start_confirmation_activity_root);

        // Must be set before onResume, which passes it to applyLayout.
        hostActivity = this;
        // The null check keeps the registration to one per instance.
        if (stopReceiver == null) {
            stopReceiver = new ActivityFinishReceiver(this);
            //レシーバーを登録
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_STOP);
            registerReceiver(stopReceiver, filter);
        }

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if(stopReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is swallowed here.
                unregisterReceiver(stopReceiver);
            }catch(IllegalArgumentException e) {
                //登録されていない場合は無視
            }
            stopReceiver = null;
        }

        // Saves the last moved geometry on teardown; saveSizePosition again writes only if the
        // panel moved.
        if (layout != null) {
            //移動完了コールバック
            Configuration c = getResources().getConfiguration();
            saveSizePosition(c.orientation == Configuration.ORIENTATION_PORTRAIT);
        }

    }

    /**
     * アクティビティ起動後に受け取ったインテント
     * @param intent 受け取ったインテント
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (layout != null) {
            //移動完了コールバック
            Configuration c = getResources().getConfiguration();
            saveSizePosition(c.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        // setIntent makes the following onResume read the new extras instead of the first
        // launch's; the geometry is saved before that re-read resets the fields.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Losing the foreground always clears the launcher-open flag and closes the panel.
        MainService.launcherOpen = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //「言語を英語に変更」機能
        boolean usEnglish = sharedPreferences.getBoolean("change_to_english", false);
        // The English override updates the base context's resources before this resume shows any
        // text.
        if(usEnglish){
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

            Bundle bundle = getIntent().getExtras();
            String original_intent_str = null;
            if (bundle != null) {
                original_intent_str = bundle.getString(ACTION_START_CONFIRMATION_ORIGINAL_INTENT);
                itemType = bundle.getInt(ACTION_START_CONFIRMATION_ITEM_TYPE, NOT_SET);
                useVibration = bundle.getBoolean("use_vibration", false);
                relaunchFlag = bundle.getInt("needRelaunchTile", 0);
            }
            // Without an intent string there is nothing to start, so the panel closes at once.
            if (original_intent_str == null) { //データが無い異常時は戻る
                Toast.makeText(getApplicationContext(), "ActivityNotFound.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            try {
                // On a malformed URI the field keeps its previous value; while it is null, the
                // start button only clears the flag and closes.
                originalIntent = Intent.parseUri(original_intent_str, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (originalIntent != null) {
                Bundle obundle = originalIntent.getExtras();
                if (obundle != null) {
                    dbRegisterIndex = obundle.getInt("db_register_index", -1);
                }
            }

            // 保存されたウィンドウの位置を読込
            Intent windowPosIntent = null;
            // The saved geometry is itself an intent URI whose extras carry the eight ratios, each
            // falling back to the field default when absent.
            String intent_preference = sharedPreferences.getString("action_start_confirmation_position", null);
            if (intent_preference != null) {
                try {
                    windowPosIntent = Intent.parseUri(intent_preference, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            if (windowPosIntent != null) {
                Bundle intentbundle = windowPosIntent.getExtras();
                if (intentbundle != null) {
                    portraitWidthRatio = intentbundle.getInt("portrait_width_ratio", 50);
                    portraitHeightRatio = intentbundle.getInt("portrait_height_ratio", 0);
                    portraitLeftRatio = intentbundle.getInt("portrait_left_ratio", 30);
                    portraitTopRatio = intentbundle.getInt("portrait_top_ratio", 50);

                    landscapeWidthRatio = intentbundle.getInt("landscape_width_ratio", 40);
                    landscapeHeightRatio = intentbundle.getInt("landscape_height_ratio", 0);
                    landscapeLeftRatio = intentbundle.getInt("landscape_left_ratio", 30);
                    landscapeTopRatio = intentbundle.getInt("landscape_top_ratio", 50);
                }
            }

            //レイアウトに向きごとの引数群を設定
            if (layout != null) {
                //作成時点の画面向きで適用させる
                Configuration c = getResources().getConfiguration();
                // Only portrait and landscape are handled; any other orientation value leaves the
                // layout unapplied.
                if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layout.applyLayout(hostActivity, getWindow(), portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio);
                } else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layout.applyLayout(hostActivity, getWindow(), landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio);
                }

                // Registered after applyLayout, so callbacks only begin once the panel is placed.
                layout.setOnCloseButtonPressedListener(this);
                layout.setOnSizePositionChangedListener(this);
                layout.setOnStartButtonPressedListener(this);
            }

            //起動フラグを解放
            MainService.launcherOpen = false;



            String appName = "";
            // Registered items carry their display name in the database; other intents fall back
            // to the label of the target component's package, and an unknown package leaves the
            // name empty.
            if(dbRegisterIndex != -1) {
                //DBから名前を読み込む
                appName = loadAppName(dbRegisterIndex);
            } else {
                //パッケージマネージャーを使用して動的に読み込む
                PackageManager pm = this.getPackageManager();
                ComponentName cn = originalIntent.getComponent();
                if (cn != null) {
                    String pkg = cn.getPackageName();
                    if (pkg != null) {
                        try {
                            appName = (String) pm.getApplicationInfo(pkg, 0).loadLabel(pm);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            layout.setAppName(appName);
    }

    /**
     * Holds the activity weakly so the registered receiver does not keep a finished activity
     * reachable.
     */
    private static class ActivityFinishReceiver extends BroadcastReceiver {
        private WeakReference<Activity> activityRef;

        public ActivityFinishReceiver(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent argIntent) {

            // The filter already limits deliveries to ACTION_STOP, and the weak reference may
            // already be cleared by the time one arrives.
            if (argIntent.getAction().equals(ACTION_STOP)) {
                if(activityRef != null && activityRef.get() != null) {
                    activityRef.get().finish();
                }
            }
        }
    }

    //自身に向けたインテントなのでアクション名は自身で定義する
    public static final String ACTION_STOP = "com.lansator.sublauncher.sidelauncher.ActionStartConfirmationActivity.STOP_ACTIVITY";

    //アクションショートカット起動時のインテント引数
    public static final String ACTION_START_CONFIRMATION_ORIGINAL_INTENT = "action_start_confirmation_original_intent";
    /**
     * Extra key for the item type; the other keys read in onResume (use_vibration,
     * needRelaunchTile) are plain literals.
     */
    public static final String ACTION_START_CONFIRMATION_ITEM_TYPE = "action_start_confirmation_item_type";

    //未設定
    private static final int NOT_SET = -2;
}
