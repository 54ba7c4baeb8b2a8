/*
 * Changes screen brightness and a black filter, or shows a movable brightness panel whose
 * placement is stored in the database. onCreate inflates the panel and registers a receiver that
 * finishes the activity on a STOP_ACTIVITY broadcast. onResume reads the launch extras and picks
 * one of three modes: toggling the filter, applying brightness directly, or showing the panel. In
 * panel mode, moves, orientation changes, a new intent for another index, and destruction all call
 * saveRegisteredIntent. That method writes the current ratios back into the registered_app row's
 * intent URI, so the next launch restores them.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.controller.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The panel layout calls back through these two interfaces when its close button is pressed and
 * when it has been moved.
 */
public class BrightnessChangeActivity extends Activity implements BrightnessChangeViewLayout.OnCloseButtonPressedListener,BrightnessChangeViewLayout.OnPositionChangedListener{
    /**
     * Set to this in onCreate and used as the Context for intents, the database and MainService
     * calls.
     */
    private Activity activity;
    BrightnessChangeViewLayout layout;

    /**
     * These fields are filled from the launch extras in onResume and keep these defaults when an
     * extra is missing. isSwitchBF selects filter-toggle mode, and isDlg selects panel mode.
     */
    private boolean isDlg=false;
    private boolean isSwitchBF=false;
    private boolean autoBrightnessMode=false;
    private int brightnessValue=0;
    private boolean autoSensor=false;
    private boolean blackFilterEnabled=false;
    private int blackFilterRatio=0;
    /**
     * ARGB value: fully opaque black.
     */
    private int blackFilterColor=0xFF000000;


    /**
     * Portrait placement kept while in landscape, and the reverse below, so each orientation keeps
     * its own panel geometry. onResume fills them from extras, and onConfigurationChanged
     * refreshes the set being left.
     */
    int portraitWidthRatio;
    int portraitHeightRatio;
    int portraitLeftRatio;
    int portraitTopRatio;

    int landscapeWidthRatio;
    int landscapeHeightRatio;
    int landscapeLeftRatio;
    int landscapeTopRatio;

    /**
     * The local_index value of the registered_app row this panel belongs to. It stays -1 until
     * onResume reads the extra.
     */
    int localIndex=-1;

    /**
     * Does nothing unless the layout reports it was dragged. It rebuilds a launch intent for this
     * activity with the live layout ratios under the current orientation's keys and the stored
     * ratios under the other's, so a relaunch restores both. The localIndex parameter shadows the
     * field: the extra uses the field and the query uses the parameter. Every caller passes the
     * field, so the two match.
     */
    private void saveRegisteredIntent(int localIndex,boolean isPortrait){
        if(layout!=null && layout.isDragged()){
            int widthRatio;
            int heightRatio;
            int leftRatio;
            int topRatio;

            widthRatio = layout.getWidthRatio();
            heightRatio = layout.getHeightRatio();
            leftRatio = layout.getMerginLeftRatio();
            topRatio = layout.getMerginTopRatio();

            Intent i_selected = new Intent(activity, BrightnessChangeActivity.class);
            // Flags travel inside the URI. REORDER_TO_FRONT brings an existing instance forward,
            // which delivers the intent through onNewIntent instead of creating a new activity.
            i_selected.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            i_selected.putExtra("brightness_local_index",this.localIndex);
            // Only panel-mode extras are stored, so a relaunch from this URI goes straight back
            // into panel mode.
            i_selected.putExtra("isDlg",isDlg);
            i_selected.putExtra("auto_sensor",autoSensor);
            if(isPortrait){
                i_selected.putExtra("portrait_width_ratio",widthRatio);
                i_selected.putExtra("portrait_height_ratio",heightRatio);
                i_selected.putExtra("portrait_left_ratio",leftRatio);
                i_selected.putExtra("portrait_top_ratio",topRatio);

                i_selected.putExtra("landscape_width_ratio",landscapeWidthRatio);
                i_selected.putExtra("landscape_height_ratio",landscapeHeightRatio);
                i_selected.putExtra("landscape_left_ratio",landscapeLeftRatio);
                i_selected.putExtra("landscape_top_ratio",landscapeTopRatio);
            }else{
                i_selected.putExtra("landscape_width_ratio",widthRatio);
                i_selected.putExtra("landscape_height_ratio",heightRatio);
                i_selected.putExtra("landscape_left_ratio",leftRatio);
                i_selected.putExtra("landscape_top_ratio",topRatio);

                i_selected.putExtra("portrait_width_ratio",portraitWidthRatio);
                i_selected.putExtra("portrait_height_ratio",portraitHeightRatio);
                i_selected.putExtra("portrait_left_ratio",portraitLeftRatio);
                i_selected.putExtra("portrait_top_ratio",portraitTopRatio);
            }

            // toUri(0) serializes the component, flags and extras into one string, stored in the
            // intent column.
            final String intentUri = i_selected.toUri(0);

            RegisteredAppDbHelper rDbHelper = new RegisteredAppDbHelper(activity);
            SQLiteDatabase rDb = null;
            try {
                // If the database cannot be opened, nothing is saved, the helper is closed, and
                // the preference flag is not set.
                rDb = rDbHelper.getWritableDatabase();
            }catch(SQLiteException e){
                rDbHelper.close();
                return;
            }

            // トランザクションを開始
            rDb.beginTransaction();
            try {
                Cursor cursor = null;
                try {
                    String selection =  "local_index = ?";
                    String[] selectionArgs = { String.valueOf(localIndex) };
                    String[] projection = {"_id", "local_index"};

                    // cursorを定義
                    cursor = rDb.query("registered_app", projection, selection, selectionArgs, null, null, null);
                    if (cursor != null) {
                        //ここは選択したアプリのidがほしい！
                        if (cursor.moveToFirst()) {
                            final String id = cursor.getString(cursor.getColumnIndex("_id"));
                            ContentValues val = new ContentValues();
                            val.put("intent", intentUri);
                            String whereClause = "_id"+"=?";
                            String strWhereArgs[] = new String[1];
                            strWhereArgs[0] = id;
                            // The row is updated by its _id rather than by local_index, so only
                            // that one row changes even if several share the index.
                            rDb.update("registered_app", val, whereClause, strWhereArgs);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // トランザクションの終了のためのコミット
                rDb.setTransactionSuccessful();
            } finally {
                // トランザクションの終了
                rDb.endTransaction();
            }
            rDbHelper.close();


            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Set after any successful transaction, including one where no row matched.
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();


            //featureアイテムは設定を再読み込みする
            if(localIndex>1000) {
                MainService.loadIgnitionBarItems(activity);
                MainService.loadFloatingIconConfig(activity);
                MainService.loadPreviousAppItem(activity);
            }

        }

    }

    @Override
    public void onCloseClicked() {
        // Finishing leads to onDestroy, which saves the panel position if it was dragged.
        finish();
    }
    @Override
    public void onPositionChanged() {
        // Saves on every reported move, under the orientation currently in effect.
        if(layout!=null){
            boolean isPortrait=false;
            Configuration conf = getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait=true;
            }
            saveRegisteredIntent(localIndex,isPortrait);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(layout!=null){
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                landscapeWidthRatio=layout.getWidthRatio();
                landscapeHeightRatio=layout.getHeightRatio();
                landscapeLeftRatio=layout.getMerginLeftRatio();
                landscapeTopRatio=layout.getMerginTopRatio();

                // Saving must come before setupLayout, which replaces the ratios the layout
                // reports.
                saveRegisteredIntent(localIndex,false);//save landscape

                layout.setupLayout(activity,getWindow(),
                        portraitWidthRatio,portraitHeightRatio,portraitLeftRatio,portraitTopRatio,
                        autoSensor);

            }else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitWidthRatio=layout.getWidthRatio();
                portraitHeightRatio=layout.getHeightRatio();
                portraitLeftRatio=layout.getMerginLeftRatio();
                portraitTopRatio=layout.getMerginTopRatio();

                saveRegisteredIntent(localIndex,true);//save portrait

                layout.setupLayout(activity,getWindow(),
                        landscapeWidthRatio,landscapeHeightRatio,landscapeLeftRatio,landscapeTopRatio,
                        autoSensor);

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 親クラスのonCreate()を呼び出す
        super.onCreate(savedInstanceState);
        Logger.logWithCaller(Log.ERROR,  "BrightnessChangeActivity!");

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        loadVibratePattern(R.array.config_defaultNotificationVibePattern);

        //transparent
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.brightness_change_layout);

        // BrightnessChangeViewLayoutへの参照を取得
        layout = (BrightnessChangeViewLayout)findViewById(R.id.bgl);

        activity =this;

        //StopActivityReceiver
        if(stopReceiver ==null){
            stopReceiver = new StopActivityReceiver(this);

            //インテントフィルタ
            IntentFilter filter = new IntentFilter();
            filter.addAction(STOP_ACTIVITY);

            registerReceiver(stopReceiver,filter);
        }
    }
    /**
     * Same conversion as BluetoothModeChangeActivity: ints are widened to long, and the shared
     * default is returned when the resource is missing.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("BrightnessChangeActivity", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultVibratePattern;
        }
        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    private static final long[] defaultVibratePattern = {
            0, 1, 40, 41
    };

    /**
     * Any broadcast with this action finishes a live instance.
     */
    private static final String STOP_ACTIVITY = "com.lansator.sublauncher.sidelauncher.BrightnessChangeActivity.STOP_ACTIVITY";
    private BroadcastReceiver stopReceiver =null;
    /**
     * A static nested class holds no hidden reference to the activity. The WeakReference lets a
     * destroyed activity be collected even if the receiver outlives it.
     */
    private static class StopActivityReceiver extends BroadcastReceiver {
        private WeakReference<Activity> activityRef;

        public StopActivityReceiver(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //インテントのアクションが"STOP_ACTIVITY"であるか確認
            String action = intent.getAction();
            // The filter only admits this action, so this check is a second guard.
            if (action.equals(STOP_ACTIVITY)) {
                //Activityを終了
                if(activityRef!=null && activityRef.get()!=null) {
                    activityRef.get().finish();
                }
            }
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();

        //BrightnessChangeActivity破棄
        if(stopReceiver!=null){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is swallowed so the save below still runs.
            try {
                unregisterReceiver(stopReceiver);
            }catch(IllegalArgumentException e){
            }
            stopReceiver =null;
        }

        // The last save point: it covers closing by button, broadcast, onPause and timeout, as
        // long as the panel was dragged.
        if(layout!=null){
            boolean isPortrait=false;
            Configuration conf = getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait=true;
            }
            saveRegisteredIntent(localIndex,isPortrait);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean sameIndex=false;
        if(intent!=null) {
            Bundle b = intent.getExtras();
            if(b!=null) {
                // A missing key yields -1, which matches only while localIndex is still unset.
                int newIndex = b.getInt("brightness_local_index", -1);
                if(localIndex == newIndex){
                    sameIndex=true;
                }
            }
        }
        if(layout!=null && sameIndex==false){
            boolean isPortrait=false;
            Configuration conf = getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait=true;
            }
            saveRegisteredIntent(localIndex,isPortrait);
        }
        // Without setIntent, getIntent in the onResume that follows would still return the old
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the foreground always ends this activity, so it never waits in the background.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android M on, writing system settings needs a user grant. Without it, the grant
        // screen for this package opens and this activity ends without applying anything.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                finish();
                return;
            }
        }

        /*
        * SharedPreferences prefより各変数を取得する
        * */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Locale.setDefault changes the default for the whole process, not just this screen.
        if(pref.getBoolean("change_to_english", false)){
            // 英語表示する処理
            Locale locale;
            locale = Locale.ENGLISH;
            Locale.setDefault(locale);                   //表示言語を英語に指定
            Configuration config = new Configuration();  //Configurationのオブジェクト生成
            config.locale = locale;                      //コンフィグに、英語をセット
            //英語をアプリに反映
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }


        /*
        * intentより引数を取得する
        * */
        Intent intent =null;
        intent = getIntent();

        if(intent!=null){
            Bundle b = intent.getExtras();
            if(b!=null) {
                isDlg = b.getBoolean("isDlg",false);
                isSwitchBF = b.getBoolean("isSwitchBF",false);

                int bM = b.getInt("brightness_mode",0);
                // Only 1 selects automatic mode; any other value leaves manual.
                if(bM==1){
                    autoBrightnessMode=true;
                }
                brightnessValue = b.getInt("brightness_value",0);
                localIndex = b.getInt("brightness_local_index",-1);
                autoSensor = b.getBoolean("auto_sensor",false);
                blackFilterEnabled = b.getBoolean("black_filter_enabled",false);
                blackFilterRatio = b.getInt("black_filter_ratio",0);
                blackFilterColor= b.getInt("black_filter_color",0xFF000000);
            }
        }

        // Toggle mode reads the current filter state from preferences, not from the extra. The
        // local blackFilterEnabled and blackFilterRatio shadow the fields of the same names.
        if(isSwitchBF){
            String msg = getString(R.string.black_filter_name);
            msg+=" [ON]";
            boolean blackFilterEnabled = pref.getBoolean("black_filter_enabled",false);
            if(blackFilterEnabled){
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("black_filter_enabled",false);
                editor.commit();
                Intent blackFilterIntent = new Intent(getApplicationContext(), MainService.class);
                blackFilterIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                startService(blackFilterIntent);
                msg = getString(R.string.black_filter_name);
                msg += " [OFF]";
            }else{
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("black_filter_enabled",true);
                editor.commit();
                Intent blackFilterIntent = new Intent(getApplicationContext(), MainService.class);
                blackFilterIntent.setAction("com.lansator.sublauncher.controller.MainService.start_black_filter");
                startService(blackFilterIntent);
                int blackFilterRatio = pref.getInt("black_filter_ratio",0);
                int ratio;
                // Percentage out of 200. For example, a stored 150 gives 150*100/200 = 75%.
                ratio=(int)(blackFilterRatio*100/200.f);
                msg = getString(R.string.black_filter_name);
                msg += " [ON]"+" : "+String.valueOf(ratio)+"%";
            }
            Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT).show();

            // The panel is hidden while the activity stays up, invisible, for three seconds. If it
            // leaves the foreground sooner, onPause finishes it first.
            layout.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);//3秒後に終了
            return;
        }



        // Direct mode writes the brightness mode and value to system settings, then shows the
        // result in a toast.
        if(!isDlg){
            String msg=null;
            if(autoBrightnessMode){
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                msg = getString(R.string.screen_brightness_setting_name)+" : "+getString(R.string.settingsAutoBrightness);
            }else{
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                int brightness;
                // For example, 128 gives 128*100/255 = 50.2, which truncates to 50%.
                brightness=(int)(brightnessValue*100/255.f);
                msg = getString(R.string.screen_brightness_setting_name)+" : "+String.valueOf(brightness)+'%';
            }
            // The value is written in automatic mode too, so it becomes the level used if the mode
            // is switched back to manual.
            Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
            Window window = getWindow();

            //最小5%
            WindowManager.LayoutParams lp = window.getAttributes();
            // Window brightness ranges from 0 to 1. A value of 10 gives 0.039, which is raised to
            // 0.05, and 255 gives 1.0.
            lp.screenBrightness =  Math.max(0.05f,brightnessValue/255.f);
            window.setAttributes(lp);

            //ブラックフィルタ設定
            if(blackFilterEnabled){
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("black_filter_enabled",true);
                editor.putInt("black_filter_ratio",blackFilterRatio);
                editor.putInt("black_filter_color",blackFilterColor);
                editor.commit();
                Intent blackFilterIntent = new Intent(getApplicationContext(), MainService.class);
                blackFilterIntent.setAction("com.lansator.sublauncher.controller.MainService.start_black_filter");
                startService(blackFilterIntent);
                int ratio;
                ratio=(int)(blackFilterRatio*100/200.f);
                msg+="\n";
                msg += getString(R.string.black_filter_name)+" : "+String.valueOf(ratio)+"%";
            }else{
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("black_filter_enabled",false);
                editor.commit();
                Intent blackFilterIntent = new Intent(getApplicationContext(), MainService.class);
                blackFilterIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                startService(blackFilterIntent);
            }


            Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_SHORT).show();
            layout.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);//3秒後に終了

            return;
        }


        /*
        * BrightnessChangeViewLayout の設定および表示
        * */

        portraitWidthRatio = getIntent().getExtras().getInt("portrait_width_ratio", 50);
        portraitHeightRatio = getIntent().getExtras().getInt("portrait_height_ratio", 0);
        portraitLeftRatio = getIntent().getExtras().getInt("portrait_left_ratio", 30);
        portraitTopRatio = getIntent().getExtras().getInt("portrait_top_ratio", 50);

        landscapeWidthRatio = getIntent().getExtras().getInt("landscape_width_ratio", 40);
        landscapeHeightRatio = getIntent().getExtras().getInt("landscape_height_ratio", 0);
        landscapeLeftRatio = getIntent().getExtras().getInt("landscape_left_ratio", 30);
        landscapeTopRatio = getIntent().getExtras().getInt("landscape_top_ratio", 50);

        // BrightnessChangeViewLayout
        if (layout != null) {
            Configuration conf = getResources().getConfiguration();
            // When the orientation is neither portrait nor landscape, neither branch runs and the
            // layout keeps its inflated geometry.
            if(conf.orientation==Configuration.ORIENTATION_PORTRAIT){
                layout.setupLayout(activity, getWindow(),
                        portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio,
                        autoSensor);
            }else if(conf.orientation==Configuration.ORIENTATION_LANDSCAPE){
                layout.setupLayout(activity, getWindow(),
                        landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio,
                        autoSensor);
            }

            // The listeners are attached only in panel mode. The other modes return before this
            // point, so they never trigger position saves.
            layout.setOnCloseButtonPressedListener(this);
            layout.setOnPositionChangedListener(this);
        }


    }

}
