/*
 * Builds the floating confirmation panel: it places the panel with positionFrame's left and top
 * padding and sizes it through dragHandle's layout-param width. applyLayout turns screen
 * percentages into those pixels and wires the buttons, so it must run before touches or
 * setAppName; until then the ratio getters return 0. onTouch drags the panel, enters resize mode
 * after a one-second hold or a tap on the resize button, and treats a press on the surrounding
 * frame as a close. The getters turn the pixels back into percentages, and the listener interfaces
 * report start, close and move events to the host.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionStartConfirmationViewLayout extends LinearLayout implements View.OnTouchListener  {

    //フィールド
    private int offsetTop = 0;
    private int offsetLeft = 0;
    /**
     * True while resizing: the left handle is highlighted, contentFrame is disabled, and
     * horizontal drags change the width.
     */
    private boolean sizeChangeMode = false;
    /**
     * Set by a hold, the resize button or a resize drag; the next ACTION_UP on the handle clears
     * it instead of leaving resize mode, so the release that ends a long press does not undo it.
     */
    private boolean dragged = false;
    private float touchRawX;
    private float touchRawY;
    /**
     * Sign multiplied into the horizontal delta: RIGHT (1) or LEFT (-1), chosen by which half of
     * the handle was touched.
     */
    private int dragDirection = 1;//ドラッグしている側（RIGHT）
    /**
     * Cleared by applyLayout and set by any drag or resize; the host saves geometry only while it
     * is true.
     */
    private boolean positionChanged = false;


    /**
     * Assigned in applyLayout; setSizeChangeMode reads it for the vibrator, so resize mode needs
     * applyLayout first.
     */
    private Context context;

    private DisplayMetrics displayMetrics = null;
    /**
     * Pixel size from the display metrics at the last applyLayout; 0 makes the ratio getters
     * return 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    LinearLayout dragHandle;
    private ImageView resizeButton;
    LinearLayout leftHandle;
    private ImageView closeButton;
    LinearLayout contentFrame; //サイズはこちらの幅と高さから取得
    LinearLayout positionFrame;//位置はこちらのpadding値で判定
    private Button startButton = null;
    private OnCloseButtonPressedListener closeListener = null;
    private OnStartButtonPressedListener startListener = null;
    private TextView appNameView = null; //アプリ名表示用

    //イベントリスナー定義
    public interface OnCloseButtonPressedListener {
        /**
         * true for the close button, false for a press outside the panel.
         */
        public void onCloseButtonPressed(boolean requested);
    }
    public interface OnStartButtonPressedListener {
        public void onStartButtonPressed();
    }

    //イベントリスナー定義
    public interface OnSizePositionChangedListener {
        public void onSizePositionChanged();
    }
    private OnSizePositionChangedListener positionListener = null;

    LinearLayout container;

    /**
     * Inflates into this view and wires touch on the four frames; the buttons are only wired
     * later, in applyLayout.
     */
    public ActionStartConfirmationViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.action_start_confirmation_view, this, true);

        container = findViewById(R.id.action_start_confirmation_view_container);
        positionFrame = findViewById(R.id.action_start_confirmation_view_position_frame_layout);
        leftHandle = findViewById(R.id.action_start_confirmation_view_left_handle);
        contentFrame = findViewById(R.id.action_start_confirmation_view_ui_frame_layout);
        dragHandle = findViewById(R.id.action_start_confirmation_view_drag_handle);

        dragHandle.setOnTouchListener(this);
        leftHandle.setOnTouchListener(this);
        contentFrame.setOnTouchListener(this);
        positionFrame.setOnTouchListener(this);

    }

    /**
     * Entering buzzes for 50 ms and disables contentFrame so its controls stop reacting while the
     * drag code takes the touches; leaving restores both.
     */
    private void setSizeChangeMode(boolean changeMode) {
        if(changeMode) {//ドラッグモードフラグ
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);//バイブレーションサービスを取得
            vibrator.vibrate(50L);

            leftHandle.setBackgroundResource(R.drawable.dialog_resize_handle);//リサイズするのでハンドルの色を変える
            contentFrame.setEnabled(false);//タッチイベントは当方で引き取るのでコントロールのイベントを封殺
        } else {
            leftHandle.setBackgroundDrawable(null);
            contentFrame.setEnabled(true);
        }
        sizeChangeMode = changeMode;
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    /**
     * サイズと場所を適用する。
     *
     * @param widthRatio 画面横幅との比率(%)
     * @param heightRatio 画面縦幅との比率(%)
     * @param leftRatio 画面横幅の原点を0とするとその比率(%)
     * @param topRatio 画面縦幅の原点を0とするとその比率(%)
     */
    public boolean applyLayout(Context context, Window window, int widthRatio, int heightRatio, int leftRatio, int topRatio) {

        //変更済みフラグ消去
        positionChanged = false;

        this.context = context;

        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics == null ? 0 : displayMetrics.widthPixels; //デバイスの向きによる実解像度
        screenHeight = displayMetrics == null ? 0 : displayMetrics.heightPixels; //デバイスの向きによる実解像度

        //指定されているサイズと位置
        int targetWidth = screenWidth * widthRatio / 100;
        // The height is applied to no view; it only narrows the range of the top offset below.
        int targetHeight = screenHeight * heightRatio / 100;

        //レイアウトのタッチリスナーを設定
        setOnTouchListener(this);

        // Only the width is set dynamically; a 1080 px screen with widthRatio 50 gives the handle
        // 540 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dragHandle.getLayoutParams();
        //動的変更
        params.width = targetWidth;
        dragHandle.setLayoutParams(params);

        // setOnClickListener replaces any earlier listener, so calling applyLayout again does not
        // stack click handlers.
        closeButton = findViewById(R.id.action_start_confirmaiton_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeListener != null) {
                    closeListener.onCloseButtonPressed(true);
                }
            }
        });

        resizeButton = findViewById(R.id.action_start_confirmation_view_resize_button);
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sizeChangeMode) {
                    setSizeChangeMode(false);
                } else {
                    setSizeChangeMode(true);
                    // Makes the next ACTION_UP on the drag handle keep resize mode instead of
                    // ending it.
                    dragged = true;//ドラッグ済みとしてセット
                }
            }
        });

        startButton = findViewById(R.id.action_start_confirmation_view_start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListener.onStartButtonPressed();
            }
        });

        //アプリ名を表示
        appNameView = findViewById(R.id.action_start_confirmation_view_app_name);

        // Example: leftRatio 30 on a 1080 px screen gives 324, and clamping to 0..540 for a 540 px
        // panel keeps 324; a ratio of 70 (756) would be pulled back to 540 so the panel stays on
        // screen.
        offsetLeft = screenWidth * leftRatio / 100; //左からのオフセット
        offsetTop = screenHeight * topRatio / 100; //上からのオフセット

        //範囲チェック
        offsetLeft = Math.min(Math.max(offsetLeft, 0), screenWidth - targetWidth);
        offsetTop = Math.min(Math.max(offsetTop, 0), screenHeight - targetHeight);

        //左と上に初期位置ぶんのオフセットをつける（ドラッグしていないとき）
        positionFrame.setPadding(offsetLeft, offsetTop, -offsetLeft, -offsetTop);

        return true;
    }

    /**
     * レイアウト要素の縦幅をパーセントで取得する。
     * @return　画面縦幅をパーセントで表した場合の値。画面より大きい場合は100パーセントになる
     */
    public int getHeightRatio() {
        int height = contentFrame.getHeight();
        // Uses contentFrame's laid-out height, which is 0 before layout, and clamps the result to
        // 0..100.
        int ratio = screenHeight > 0 ? height * 100 / screenHeight : 0;
        //範囲チェック
        ratio = Math.min(Math.max(ratio, 0), 100);
        return ratio;
    }

    /**
     * レイアウト要素の左マージンをパーセントで取得する。
     * @return　画面横幅をパーセントで表した場合の値。画面より大きい場合は100パーセントになる
     */
    public int getMerginLeftRatio() {
        int left = offsetLeft;
        // Based on the stored offset rather than the view, so it reflects the last drag even
        // before a relayout.
        int ratio = screenWidth > 0 ? left * 100 / screenWidth : 0;
        //範囲チェック
        ratio = Math.min(Math.max(ratio, 0), 100);
        return ratio;
    }

    /**
     * レイアウト要素の上マージンをパーセントで取得する。
     * @return　画面縦幅をパーセントで表した場合の値。画面より大きい場合は100パーセントになる
     */
    public int getMerginTopRatio() {
        int top = offsetTop;
        int ratio = screenHeight > 0 ? top * 100 / screenHeight : 0;
        //範囲チェック
        ratio = Math.min(Math.max(ratio, 0), 100);
        return ratio;
    }

    /**
     * レイアウト要素の横幅をパーセントで取得する。
     * @return　画面横幅をパーセントで表した場合の値。画面より大きい場合は100パーセントになる
     */
    public int getWidthRatio() {
        // Example: a 541 px contentFrame on a 1080 px screen gives 54100 / 1080 = 50 after integer
        // truncation.
        int width = contentFrame.getWidth();
        int ratio = screenWidth > 0 ? width * 100 / screenWidth : 0;
        //範囲チェック
        ratio = Math.min(Math.max(ratio, 0), 100);
        return ratio;
    }

    /**
     * Created at construction, so longPressRunnable runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * ドラッグハンドルの長押し判定
     */
    public final Runnable longPressRunnable = new Runnable() {
        // Runs 1000 ms after a handle press unless a move, release or cancel removes it first.
        public void run() {
            setSizeChangeMode(true);
            dragged = true;//長押しが成立したらドラッグ済みとする
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean handled = false;

        //ドラッグハンドルのタッチ処理
        if(view.getId() == dragHandle.getId()) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    //設定時点の位置
                    if (!sizeChangeMode) {
                        touchRawX = event.getRawX();
                        touchRawY = event.getRawY();

                        offsetTop = positionFrame.getPaddingTop();
                        offsetLeft = positionFrame.getPaddingLeft();
                        handler.postDelayed(longPressRunnable, 1000);//1秒後に長押しとする
                    }

                    // The left half selects RIGHT and the right half LEFT; the resize branch below
                    // multiplies the horizontal delta by this sign.
                    if (event.getX() < dragHandle.getWidth()/2) {
                        dragDirection = RIGHT;
                    } else {
                        dragDirection = LEFT;
                    }
                    // Returning true on ACTION_DOWN keeps the following move and up events coming
                    // to this listener.
                    handled = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                {
                    if (!sizeChangeMode) {
                        // Any movement cancels the pending long press, so entering resize mode
                        // from the handle needs a full second without moving.
                        handler.removeCallbacks(longPressRunnable);

                        float newRawX = event.getRawX();
                        float newRawY = event.getRawY();
                        // dx and dy are start minus current, so subtracting them moves the panel
                        // with the finger: a 30 px drag to the right gives dx -30 and raises
                        // offsetLeft by 30.
                        float dx = touchRawX - newRawX;
                        float dy = touchRawY - newRawY;

                        offsetLeft = offsetLeft - (int) dx; //タッチ位置の変化量からレイアウトのもととの差分へのオフセットを得る
                        offsetTop = offsetTop - (int) dy;

                        //範囲チェック
                        int handleWidth = leftHandle.getWidth();
                        int handleHeight = leftHandle.getHeight();

                        // Keeps the handle's full width and height inside positionFrame.
                        offsetLeft = Math.min(Math.max(offsetLeft, 0), positionFrame.getWidth() - handleWidth);
                        offsetTop = Math.min(Math.max(offsetTop, 0), positionFrame.getHeight() - handleHeight);

                        positionFrame.setPadding(offsetLeft, offsetTop, 0, 0);
                        // Resetting the reference point makes each move apply only its own delta.
                        touchRawX = newRawX; //移動中のタッチ位置を保持
                        touchRawY = newRawY;

                        positionChanged = true;
                    }

                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    // Cancels the hold timer if the finger lifts before one second.
                    handler.removeCallbacks(longPressRunnable); //ロングクリック完了時はすぐに処理して保留中ポストバックをキャンセルする

                    if (sizeChangeMode) {
                        // A plain tap on the handle ends resize mode; the release after a long
                        // press or a resize drag keeps it because dragged is set.
                        if (!dragged) { //長押しでない場合のみリサイズは終わる
                            setSizeChangeMode(false);
                        }
                    }
                    if (dragged) { //ロングクリック完了後イベント
                        dragged = false;
                    }

                    // Every release is reported; the host then saves only if positionChanged is
                    // set.
                    if(positionListener != null) {
                        positionListener.onSizePositionChanged();
                    }
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                    break;
            }
        }

        //サイズ変更モードのみハンドルのドラッグでリサイズする
        if (view.getId() == leftHandle.getId() || view.getId() == dragHandle.getId() || view.getId() == contentFrame.getId()) {
            // The drag handle is in this set too, so in resize mode one handle event runs both
            // blocks.
            if (sizeChangeMode) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {

                        //設定時点の位置
                        touchRawX = event.getRawX();
                        // Reloads the offsets from the padding so the resize continues from the
                        // panel's current place.
                        offsetTop = positionFrame.getPaddingTop();
                        offsetLeft = positionFrame.getPaddingLeft();

                        if (view.getId() == leftHandle.getId() || view.getId() == contentFrame.getId()) {
                            //方向領域クリック
                            if (event.getX() < leftHandle.getWidth() / 2) {
                                dragDirection = RIGHT;
                            } else {
                                dragDirection = LEFT;
                            }

                            int leftRight = 0;
                            if (event.getY() < leftHandle.getHeight() / 2) {
                                leftRight = LEFT;
                            } else if (event.getY() == leftHandle.getHeight() / 2) {
                                leftRight = 0;
                            } else {
                                leftRight = RIGHT;
                            }
                        }
                        // A resize press returns true at once, skipping the outside-press handling
                        // below.
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE:
                    {
                        float newRawX = event.getRawX();

                        //長押し：ドラッグ実装
                        float dx = touchRawX - newRawX;
                        // Example: direction RIGHT (1) and a finger moved 20 px to the left give
                        // dx 20, so the width grows by 20 and the offset below shifts 10 px left,
                        // keeping the growth roughly centred.
                        int newWidth = contentFrame.getWidth() + dragDirection *(int)dx;
                        int newHeight = contentFrame.getHeight();

                        //範囲チェックと最小サイズ定義
                        newWidth = Math.min(Math.max(newWidth, 0), positionFrame.getWidth());
                        // MIN_SIZE is applied after the frame clamp, so the width never drops
                        // below 200 px even when the frame is narrower.
                        newWidth = Math.max(newWidth, MIN_SIZE);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dragHandle.getLayoutParams();
                        //動的変更
                        params.width = newWidth;
                        dragHandle.setLayoutParams(params);

                        //サイズが変化したので位置を補正する
                        if(newWidth > MIN_SIZE) { //ただし、範囲チェックで最小サイズに固定されている場合は処理不要
                            //ドラッグハンドルの逆方向に移動量の約半分移動する
                            offsetLeft = offsetLeft - dragDirection *((int)(dx/2));
                        }

                        //範囲チェック
                        offsetLeft = Math.min(Math.max(offsetLeft, 0), positionFrame.getWidth());

                        positionFrame.setPadding(offsetLeft, offsetTop, 0, 0);

                        touchRawX = newRawX;

                        // Marks the resize so the following ACTION_UP keeps resize mode.
                        dragged = true; //ドラッグ完了フラグ（サイズ変更が行われたことを示す）
                        positionChanged = true;
                        break;
                    }

                }
            }
        }

        // A press reaching positionFrame itself ends resize mode if it is active; otherwise it
        // asks the host to close without vibration.
        if(view.getId() == positionFrame.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float oldX = event.getX();
                float oldY = event.getY(); //PadingでFrameLayoutの0-0位置から開始されるので、その中でのローカル座標になる
                int handleWidth = leftHandle.getWidth();
                int handleHeight = leftHandle.getHeight();

                //方向領域クリック
                int topBottom = 0;
                if(oldX > offsetLeft - 7.0f &&
                   oldX < offsetLeft + handleWidth + 14.0f) {
                    if (oldY > offsetTop - 7.0f) {
                        float bottom = offsetTop + handleHeight + 14.0f;
                        if (oldY < bottom) {
                            topBottom = LEFT;
                        } else if (oldY == bottom) {
                            topBottom = 0;
                        } else {
                            topBottom = RIGHT;
                        }
                    }
                }

                if (sizeChangeMode) {
                    setSizeChangeMode(false);//レイアウトの外側を押すと閉じる
                } else {
                    if(closeListener != null) {
                        closeListener.onCloseButtonPressed(false);//レイアウトの外側を押すと閉じる
                    }
                }

            }
        }

        // true only for ACTION_DOWN on the drag handle; every other event reaching this point is
        // reported unhandled.
        return handled;
    }

    //定数定義
    final int LEFT = -1; //左または上
    final int RIGHT = 1; //右または下
    final int MIN_SIZE = 200; //最小何ピクセルまでになるか


    /**
     * appNameView is found in applyLayout, so this must be called after it.
     */
    public void setAppName(String name) {
        appNameView.setText(name);
    }

    /**
     * The close and move callbacks are skipped while their listener is null.
     */
    public void setOnCloseButtonPressedListener(OnCloseButtonPressedListener listener) {
        this.closeListener = listener;
    }

    public void setOnSizePositionChangedListener(OnSizePositionChangedListener listener) {
        this.positionListener = listener;
    }

    /**
     * Must be set before the start button is pressed, since its click calls the listener directly.
     */
    public void setOnStartButtonPressedListener(OnStartButtonPressedListener listener) {
        this.startListener = listener;
    }


}
