/*
 * Shows a draggable floating panel that changes screen brightness and controls a tinted
 * full-screen filter overlay held in MainService.blackFilterView. The constructor inflates the
 * layout, loads the current system brightness and the stored filter preferences, and wires every
 * listener. setupLayout has to run after it: it supplies the host context and window that several
 * listeners use, and it places the panel from screen percentages. onTouch drags the panel by
 * changing dragParent's padding and treats a tap outside the panel as a close. The ratio getters
 * turn the current size and position back into percentages, and three preference keys carry the
 * filter state between this view and the overlay.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.settings.ColorPickerDialog;

/**
 * The same touch listener is attached to the handle, dragChild, contentPanel, dragParent and the
 * view itself, but only events on the handle and dragParent ids do anything.
 */
public class BrightnessChangeViewLayout extends LinearLayout implements View.OnTouchListener {

    /**
     * Becomes true after any ACTION_MOVE on the handle and is reset only by setupLayout, so it
     * reports whether the panel moved since it was last placed.
     */
    public boolean isDragged(){
        return dragged;
    }

    /**
     * Fired by the close image and also by an ACTION_DOWN on dragParent that lands outside the
     * panel rectangle.
     */
    public interface OnCloseButtonPressedListener {
        void onCloseClicked();
    }

    /**
     * Fired on every ACTION_UP of the handle, whether or not the finger moved.
     */
    public interface OnPositionChangedListener {
        void onPositionChanged();
    }

    /**
     * Both seekbars get their starting progress before their listeners are attached, so building
     * the view never writes brightness or filter values back.
     */
    public BrightnessChangeViewLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.brightness_view_layout, this, true);

        panelTop = (LinearLayout) this.findViewById(R.id.panelTop);
        dragParent = (LinearLayout) this.findViewById(R.id.dragParent);
        dragChild = (LinearLayout) this.findViewById(R.id.dragChild);
        contentPanel = (LinearLayout) this.findViewById(R.id.contentPanel);
        handle = (LinearLayout) this.findViewById(R.id.handle);
        handle.setOnTouchListener(this);

        dragChild.setOnTouchListener(this);
        contentPanel.setOnTouchListener(this);
        dragParent.setOnTouchListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        /*
         * ブライトネス関連
         */
        int brightness_auto = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        // If the mode setting is missing, the value stays manual and the checkbox starts
        // unchecked.
        try {
            brightness_auto = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e1) {
        }

        // Any failure while reading the brightness leaves it at 0, which shows as 0%.
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }

        // Maps system brightness 0..255 to the 0..100 seekbar; for example, 128 gives 12800/255 =
        // 50.19, which truncates to 50.
        final int brightnessPercentage = (int) (brightness * 100F / 255F);

        autoBrightnessBox = (CheckBox) findViewById(R.id.chk_auto);
        final SeekBar brightness_seekbar = (SeekBar) findViewById(R.id.brightness_seekbar);
        final TextView txt_progress = (TextView) findViewById(R.id.txt_progress);

        autoBrightnessBox.setChecked((brightness_auto == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)?true:false);
        brightness_seekbar.setProgress(brightnessPercentage);
        txt_progress.setText(String.valueOf(brightnessPercentage) + "%");

        autoBrightnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without write permission the checkbox still toggles, but the system brightness
                // mode is left unchanged.
                if (!canWriteSystemSettings(context)) return;
                if (isChecked) {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }
        });

        brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int intBright;
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Inverse mapping back to 0..255 with truncation; progress 50 gives 127, so a 128
                // read at start comes back as 127.
                intBright = (int) (progress * 255F / 100F);

                txt_progress.setText(String.valueOf(progress) + "%");

                // The system value is written only when allowed, while the host window below is
                // adjusted either way.
                if (canWriteSystemSettings(context)) {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, intBright);
                }

                // hostWindow stays null until setupLayout runs, so before that only the system
                // setting changes.
                if (null != hostWindow) {
                    WindowManager.LayoutParams layout = hostWindow.getAttributes();

                    // The window brightness is floored at 0.05 so the host window never goes fully
                    // dark; progress 2 gives intBright 5, which is 0.0196 and is raised to 0.05.
                    float f = intBright / 255F;
                    if (f < 0.05f) f = 0.05f;
                    layout.screenBrightness = f;
                    hostWindow.setAttributes(layout);
                }
            }
        });

        // Opens the system screen for granting write-settings access each time this view is built
        // without that permission, using the view's own context.
        if (!canWriteSystemSettings(this.getContext())) {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(Uri.parse("package:" + this.getContext().getPackageName()));
            this.getContext().startActivity(i);
        }

        /*
         * Black Filter関連
         */
        blackFilterBox = (CheckBox) findViewById(R.id.chk_black_filter);
        final SeekBar black_filter_seekbar = (SeekBar) findViewById(R.id.black_filter_seekbar);
        final Button btn_black_filter = (Button) findViewById(R.id.btn_black_filter);

        // The stored ratio is an alpha value from 0 to 200, not a percentage.
        boolean black_filter_checked = pref.getBoolean("black_filter_enabled", false);
        int filter_transparent = pref.getInt("black_filter_ratio", 0);

        blackFilterBox.setChecked(black_filter_checked);
        black_filter_seekbar.setVisibility((black_filter_checked) ? View.VISIBLE : View.GONE);
        btn_black_filter.setVisibility((black_filter_checked) ? View.VISIBLE : View.GONE);

        // Converts the stored alpha to the 0..100 seekbar range; for example, 150 becomes 75.
        filter_transparent = (int) (filter_transparent*100F/200F);
        black_filter_seekbar.setProgress(filter_transparent);

        // Shows or hides the filter controls, stores the flag and asks MainService to start or
        // stop the overlay through an action string; it sends the intent with hostContext, so
        // setupLayout must already have run.
        blackFilterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent;
                if (isChecked) {
                    black_filter_seekbar.setVisibility(View.VISIBLE);
                    btn_black_filter.setVisibility(View.VISIBLE);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("black_filter_enabled", true);
                    editor.commit();

                    intent = new Intent(hostContext, MainService.class);
                    intent.setAction("com.lansator.sublauncher.controller.MainService.start_black_filter");
                    hostContext.startService(intent);

                } else {
                    black_filter_seekbar.setVisibility(View.GONE);
                    btn_black_filter.setVisibility(View.GONE);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("black_filter_enabled", false);
                    editor.commit();

                    intent = new Intent(hostContext, MainService.class);
                    intent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
                    hostContext.startService(intent);
                }
            }
        });

        black_filter_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int transparent;
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

                // Progress 0..100 becomes alpha 0..200, so the overlay never reaches full opacity;
                // for example, 60 becomes 120.
                transparent = (int) (progress * 200F / 100F);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("black_filter_ratio", transparent);
                editor.commit();

                // The live overlay is recoloured only if the service currently holds one;
                // otherwise only the preference is saved.
                if (null != MainService.blackFilterView) {
                    // The stored colour keeps its RGB, and only the alpha comes from the seekbar.
                    int filter_color = pref.getInt("black_filter_color", Color.BLACK);
                    int r = Color.red(filter_color);
                    int g = Color.green(filter_color);
                    int b = Color.blue(filter_color);
                    MainService.blackFilterView.setBackgroundColor(Color.argb(transparent, r, g, b));

                    // On API 26 and later the overlay is an application overlay that can be
                    // neither touched nor focused. Older versions use a system overlay type.
                    int type = (Build.VERSION.SDK_INT >= 26) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                    int flag = (Build.VERSION.SDK_INT >= 26) ?
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE :
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    // The overlay's layout params are replaced by new full-screen, translucent
                    // ones on each change rather than edited in place.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            type, flag, PixelFormat.TRANSLUCENT);

                    WindowManager wm = (WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(MainService.blackFilterView, params);
                }
            }
        });

        /*
         * 色の選択ボタンがタップされた場合の処理
         */
        btn_black_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrightnessChangeActivity parentActivity = (BrightnessChangeActivity)hostContext;


                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // The stored filter colour, defaulting to black, is passed to the picker as its
                // current selection.
                int filter_color = pref.getInt("black_filter_color", Color.BLACK);

                // カラーピッカーの表示
                (new ColorPickerDialog(
                        hostContext,   // context
                        filter_color,                         // 現在の選択されている色
                        Color.BLACK,
                        getResources().getString(R.string.autoshow_color_title), //ダイアログボックスのタイトル
                        false,
                        new ColorPickerDialog.ColorPickerCallback() {   // ColorPickerCallbackの実装
                            @Override
                            public void onColorSelected(ColorPickerDialog dialog,int color) {
                                // The picked colour is saved first, and the overlay then keeps its
                                // saved ratio as alpha, so changing the colour does not change the
                                // transparency.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("black_filter_color", color);
                                editor.commit();

                                // Only the RGB channels of the picked colour are used; any alpha
                                // it carries is dropped.
                                int r = Color.red(color);
                                int g = Color.green(color);
                                int b = Color.blue(color);

                                if (null != MainService.blackFilterView) {

                                    int transparent = pref.getInt("black_filter_ratio", 0);
                                    MainService.blackFilterView.setBackgroundColor(Color.argb(transparent, r, g, b));

                                    int type = (Build.VERSION.SDK_INT >= 26) ?
                                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                                    int flag = (Build.VERSION.SDK_INT >= 26) ?
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE :
                                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        type, flag, PixelFormat.TRANSLUCENT);

                                    WindowManager wm = (WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE);
                                    wm.updateViewLayout(MainService.blackFilterView, params);
                                }
                            }
                            @Override
                            public void onCancelled(ColorPickerDialog dialog) {
                            }
                        }
                )).show();
            }
        });
    }

    /**
     * Saves the host context and window, turns the percentage arguments into pixels from the
     * display metrics, and positions the panel; it always returns true. Example: a screen 1080
     * wide at 50% gives a handle 540 wide.
     */
    public boolean setupLayout(final Context context,
                               final Window window,
                               final int home_width_percentage,
                               final int home_height_percentage,
                               final int home_margin_left_percentage,
                               final int home_margin_top_percentage,
                               final boolean is_interract
    ){
        this.dragged = false;
        final int width_percentage = home_width_percentage;
        final int height_percentage = home_height_percentage;
        final int margin_left_percentage = home_margin_left_percentage;
        final int margin_top_percentage = home_margin_top_percentage;
        this.hostContext = context;
        this.hostWindow = window;
        displayMetrics = context.getResources().getDisplayMetrics();
        // Missing display metrics leave both screen sizes at 0, which makes every size and margin
        // 0 and the ratio getters return 0.
        screenWidth = (displayMetrics == null)? 0 : displayMetrics.widthPixels;
        screenHeight = (displayMetrics == null)? 0 : displayMetrics.heightPixels;
        int width = screenWidth * width_percentage / 100;
        int height = screenHeight * height_percentage / 100;

        // The auto-brightness checkbox is shown only when is_interract is true.
        this.autoBrightnessBox.setVisibility((is_interract) ? View.VISIBLE : View.GONE);
        this.setOnTouchListener(this);

        // The panel's width comes from the handle's width, while height is computed only to clamp
        // the top margin.
        LinearLayout.LayoutParams w_props = (LinearLayout.LayoutParams) handle.getLayoutParams();
        w_props.width = width;
        handle.setLayoutParams(w_props);

        closeButton = (ImageView) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (closeButtonListener != null) {
                    closeButtonListener.onCloseClicked();
                }

            }
        });

        // Example: on a screen 1080 wide, 80% left and 50% width give 864, which is then clamped
        // to 1080 - 540 = 540 so the panel stays on screen.
        marginLeft = screenWidth * margin_left_percentage / 100;
        marginTop = screenHeight * margin_top_percentage / 100;

        marginLeft = Math.min(Math.max(marginLeft, 0), screenWidth - width);
        marginTop = Math.min(Math.max(marginTop, 0), screenHeight - height);

        // The panel is placed by dragParent's left and top padding. The negative right and bottom
        // padding here is reset to 0 by the first drag move.
        this.dragParent.setPadding(marginLeft, marginTop, -marginLeft, -marginTop);

        return true;
    }

    /**
     * Integer percentage of screen height taken from contentPanel's measured height, clamped to
     * 0..100; for example, 600 of 2400 gives 25. It returns 0 before layout or before setupLayout.
     */
    public int getHeightRatio(){
        int ret = 0;
        if (screenHeight>0) {
            ret = (int) ((int) (100 * contentPanel.getHeight() / screenHeight));
        }
        return Math.min(Math.max(ret, 0), 100);

    }
    /**
     * Truncation can shift a stored position; for example, 33% of 1080 is 356 pixels, which reads
     * back as 35600/1080 = 32.
     */
    public int getMerginLeftRatio(){
        int ret = 0;
        if (screenWidth>0) {
            ret = (int) ((int) (100 * this.marginLeft / screenWidth));
        }
        return Math.min(Math.max(ret, 0), 100);
    }
    public int getMerginTopRatio(){
        int ret = 0;
        if (screenHeight>0) {
            ret = (int) ((int) (100 * this.marginTop / screenHeight));
        }
        return Math.min(Math.max(ret, 0), 100);
    }
    /**
     * Like getHeightRatio, this uses contentPanel's measured width, so it reads 0 until the panel
     * has been laid out.
     */
    public int getWidthRatio(){
        int ret = 0;
        if (screenWidth>0) {
            ret = (int) ((int) (100 * contentPanel.getWidth() / screenWidth));
        }
        return Math.min(Math.max(ret, 0), 100);
    }

    /**
     * Returns true only for ACTION_DOWN on the handle, which keeps the handle's later MOVE and UP
     * events coming to this method; every other event returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;

        if (v.getId() == handle.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // only a press on the handle consumes the event
                    ret = true;

                    //ドラッグされた場所を確保
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    // The margins are reloaded from the padding actually drawn, so a drag starts
                    // from where the panel really is.
                    this.marginTop = dragParent.getPaddingTop();
                    this.marginLeft = dragParent.getPaddingLeft();
                    //ロングクリックタイムを設定
                    this.handler.postDelayed(longPressRunnable,1000);

                    float x = event.getX();
                    int width = handle.getWidth()/2;
                    int tmpFlag = (int) ((x < width)? -1 : ((x>width)? 1:0));
                    break;
                case MotionEvent.ACTION_MOVE:
                    //ロングクリックタイムを解除
                    this.handler.removeCallbacks(longPressRunnable);
                    //移動量の取得
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // The delta is previous minus current, so it is subtracted; a finger moving
                    // from raw x 100 to 130 gives dx -30, and marginLeft grows by 30.
                    float dx = lastRawX - rawX;
                    float dy = lastRawY - rawY;

                    // Each step truncates the fractional delta on its own, so tiny moves below one
                    // pixel are dropped.
                    this.marginLeft -= (int) dx;
                    this.marginTop -= (int) dy;

                    int left = dragChild.getWidth();
                    int top = dragChild.getHeight();

                    //ドラッグ可能位置を親レイアウト内のみに制限
                    this.marginLeft = Math.min(Math.max(this.marginLeft, 0), dragParent.getWidth()-left);
                    this.marginTop = Math.min(Math.max(this.marginTop, 0), dragParent.getHeight()-top);

                    this.dragParent.setPadding(marginLeft, marginTop, 0, 0);
                    // Storing the latest raw point makes each move apply only the change since the
                    // previous event.
                    lastRawX = rawX;
                    lastRawY = rawY;
                    dragged = true;

                    break;
                case MotionEvent.ACTION_UP:
                    //ロングクリックタイムを解除
                    this.handler.removeCallbacks(longPressRunnable);

                    if (longPressed){
                        longPressed = false;
                    }

                    // Listeners are told about the position on release, after the margins have
                    // been updated.
                    if (null != positionListener) positionListener.onPositionChanged();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.handler.removeCallbacks(longPressRunnable);
                    break;
            }
        }

        if (v.getId() == dragParent.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float tx = event.getX();
                float ty = event.getY();
                boolean hit = false;
                int left = dragChild.getWidth();
                int top = dragChild.getHeight();
                // The hit box extends 7 px before the panel's left and top edges and 14 px past
                // its right and bottom sides; with marginLeft 100 and width 400, x must lie
                // strictly between 93 and 514.
                if (tx > (marginLeft-7) && tx < (marginLeft+left + 14) && ty > (marginTop-7) && ty < (marginTop + top + 14)) hit = true;


                if (hit == false) {
                    if (null != closeButtonListener) closeButtonListener.onCloseClicked();

                }
            }
        }
        return ret;
    }

    /**
     * Panel containers found in the constructor; dragParent's padding positions dragChild inside
     * it.
     */
    LinearLayout panelTop;
    LinearLayout dragParent;
    LinearLayout dragChild;
    LinearLayout contentPanel;


    public void setOnCloseButtonPressedListener(OnCloseButtonPressedListener listener) {
        this.closeButtonListener = listener;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.positionListener = listener;
    }

    /**
     * Both stay null until setupLayout; the filter and colour listeners and the window brightness
     * change depend on them.
     */
    private Context hostContext;
    private Window hostWindow;

    /**
     * Current panel offset in pixels inside dragParent; setupLayout and dragging write it, and the
     * hit test and ratio getters read it.
     */
    private int marginTop = 0;
    private int marginLeft = 0;
    /**
     * Screen coordinates of the last handle event, used to compute the per-move delta.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Set by longPressRunnable and cleared on ACTION_UP; nothing else in this class reads it.
     */
    private boolean longPressed = false;

    private boolean dragged = false;

    /**
     * Pixel size of the display from setupLayout; 0 until then, which makes the ratio getters
     * return 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private LinearLayout handle;
    private ImageView closeButton;
    private DisplayMetrics displayMetrics = null;

    private OnCloseButtonPressedListener closeButtonListener = null;
    private OnPositionChangedListener positionListener = null;
    /**
     * Created when the view is built, so the long-press runnable runs on that thread's looper.
     */
    private Handler handler = new Handler();

    public final Runnable longPressRunnable = new Runnable(){
        public void run(){
            longPressed = true;
        }
    };

    private CheckBox autoBrightnessBox;
    private CheckBox blackFilterBox;

    /**
     * Before API 23 write access is granted when the app is installed; the short-circuit keeps
     * Settings.System.canWrite, added in API 23, from being called on older versions.
     */
    private static boolean canWriteSystemSettings(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }
}
