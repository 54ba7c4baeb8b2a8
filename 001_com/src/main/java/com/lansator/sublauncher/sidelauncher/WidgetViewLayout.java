/*
 * Hosts one app widget inside a frame with a title bar and lets the user move it, resize it and
 * recolour its parts. setup() must run first: it binds the widget id through an AppWidgetHost,
 * sizes and places the widget from percentages of the display, and wires the close, resize and
 * settings buttons. A single onTouch method moves the frame, by rewriting outerLayout's padding,
 * and resizes it while size-change mode is on. That mode is entered by a one-second press on the
 * title bar or by the resize button. The get…Ratio methods report size and position back as
 * display percentages, and hasChanges() reports any user edit.
 */
package com.lansator.sublauncher.sidelauncher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.settings.ColorPickerDialog;
import com.lansator.sublauncher.settings.ColorPickerDialog.ColorPickerCallback;

import java.util.ArrayList;
import java.util.List;

public class WidgetViewLayout extends LinearLayout implements View.OnTouchListener {
	// ウィジェットのサイズをタッチで拡大縮小する場合の
	// 実行時必要値
	private int minWidth = 0;
	private int minHeight = 0;
	// ウィジェットの外の余白のサイズ
	// 移動時の余白のサイズを算出する
	private int marginTopPx = 0;
	/**
	 * The frame's position is stored as outerLayout's left/top padding in pixels. The touch
	 * handlers re-read it from that padding at each ACTION_DOWN.
	 */
	private int marginLeftPx = 0;
		
	// サイズ変更モード中かどうか
	private boolean sizeChangeMode = false;
	
	// 今回のタッチでサイズ変更モードに入った、またはリサイズしたかどうか
	private boolean sizeChangeArmed = false;
	
	// サイズを大きくする方向
	private int dragSignX = 1;
	/**
	 * Each sign is +1 or -1 and multiplies the drag distance, so that the frame grows when the
	 * finger moves away from the side that was touched.
	 */
	private int dragSignY = 1;
	
	// ユーザによる設定変更があったどうか
	private boolean changed = false;
	
	// ウィジェットのタイトルに表示する文字
	private TextView titleText;
	
	// AppWidgetHost レイパウトに追加
	AppWidgetHostView widgetView = null;
	
	/**
	 * Kept so that stopHostListening can stop the host. It is set to null once stopped.
	 */
	private AppWidgetHost widgetHost = null;
	
	// 色関係
	private int bgColor;
	private int titleColor; 
	private int titleBgColor;
	private int sheetBgColor;
	
	// 表示領域
	private int displayWidth = 0;
	/**
	 * Pixel size of the display, captured in setup. A zero value makes the ratio getters return 0
	 * instead of dividing by zero.
	 */
	private int displayHeight = 0;
	
	private DisplayMetrics displayMetrics = null;
	
	private Context context;
	
	// ウィジェットのID
	private int widgetId;
	
	private CloseButtonListener closeListener = null;
	
	private SizePositionListener sizeListener = null;
	
	private Handler handler = new Handler();
	
	/**
	 * Inflates the frame into this view and registers this object as touch listener on the title
	 * bar, drag handle, sheet and outer layout. The widget view is registered later, in setup.
	 */
	public WidgetViewLayout(Context context, AttributeSet attr) {
		super(context, attr);
		
	    LayoutInflater.from(context).inflate(R.layout.widgetviewlayout, this, true);
		
		contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		outerLayout = (LinearLayout)findViewById(R.id.outerLayout);
		dragHandleLayout = (LinearLayout)findViewById(R.id.dragHandleLayout);
		sheetLayout =	(LinearLayout)findViewById(R.id.sheetLayout);
		titleLayout = (LinearLayout)findViewById(R.id.titleLayout);
		titleText = (TextView)findViewById(R.id.titleText);

		titleLayout.setOnTouchListener(this);
		dragHandleLayout.setOnTouchListener(this);
		sheetLayout.setOnTouchListener(this);
		outerLayout.setOnTouchListener(this);
	}
	
	/**
	 * Posted 1000 ms after ACTION_DOWN on the title bar and removed on MOVE, UP or CANCEL. When it
	 * fires, it also sets sizeChangeArmed so that the ACTION_UP ending the same touch does not
	 * switch the mode straight back off.
	 */
	public final Runnable longPressRunnable = new Runnable(){
		@Override
		public void run() {
			setSizeChangeMode(true);
			sizeChangeArmed = true;
		}
	};
	
	/**
	 * Needs context and widgetView, which only setup assigns. Turning the mode on vibrates for 50
	 * ms, shows the drag-handle background and disables the widget view. Turning it off clears the
	 * background and re-enables the widget view.
	 */
	private void setSizeChangeMode(boolean mode){
		if(mode){
			Vibrator vibe = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(50);
			dragHandleLayout.setBackgroundResource(R.drawable.drag_handle_background);
			widgetView.setEnabled(false);
		}
		else{
			// bg -> null
			dragHandleLayout.setBackgroundDrawable(null);
			widgetView.setEnabled(true);
		}
		this.sizeChangeMode = mode;
	}
	
	//　設定ボタンを押した時のダイアログ
	private AlertDialog optionsDialog = null;
	/**
	 * The clicked list position picks which colour is edited: 0 title text, 1 title background, 2
	 * sheet background, 3 widget background. Each picker is given the current colour and a fixed
	 * colour. Choosing a colour updates the field and its view and sets changed; cancelling leaves
	 * everything as it was.
	 */
	private void showOptionsDialog(){
		List<String> options = new ArrayList<String>();
		options.add(this.getResources().getString(R.string.menu_title));
		options.add(this.getResources().getString(R.string.menu_title_bgcolor));
		options.add(this.getResources().getString(R.string.menu_sheet_bgcolor));
		options.add(this.getResources().getString(R.string.menu_widget_bgcolor));
		
		ListView listView = new ListView(this.getContext());
		ArrayAdapter<String> optionsArrayAdapter = new ArrayAdapter<String>(
				this.getContext(),R.layout.slp_list_dialog_item, options);
		listView.setAdapter(optionsArrayAdapter);
		// スクロールの時のキャッシュをOff
		listView.setScrollingCacheEnabled(false);
		// 背景色 白
		listView.setBackgroundColor(Color.WHITE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parent,
					View clickedView, final int position, long id) {
		    	// optionsDialog is assigned before show() at the end of this method, so it is
		    	// non-null by the time a list item can be clicked.
		    	optionsDialog.dismiss();
		    	ColorPickerDialog colorPicker=null;
				switch(position){
				case 0:
					colorPicker = new ColorPickerDialog(
							WidgetViewLayout.this.getContext(),
							titleColor,
							Color.WHITE,
							WidgetViewLayout.this.getResources().getString(R.string.menu_title),
							true,
							new ColorPickerDialog.ColorPickerCallback(){
						@Override
						public void onColorSelected(ColorPickerDialog dialog,
								int color) {
							titleColor = color;
							titleText.setTextColor(titleColor);
							// 変更フラグ
							changed = true;
							WidgetViewLayout.this.invalidate();
						}

						@Override
						public void onCancelled(ColorPickerDialog dialog) {
							// 配色なし
						}
						
					});
					break;
				case 1:
					colorPicker = new ColorPickerDialog(
							WidgetViewLayout.this.getContext(),
							titleBgColor,
							Color.argb(255,19,169,184),
							WidgetViewLayout.this.getResources().getString(R.string.menu_title_bgcolor),
							true,
							new ColorPickerCallback(){
						@Override
						public void onColorSelected(ColorPickerDialog dialog,
								int color) {
							titleBgColor = color;
							titleLayout.setBackgroundColor(titleBgColor);
							// 変更フラグ
							changed = true;
							WidgetViewLayout.this.invalidate();
						}

						@Override
						public void onCancelled(ColorPickerDialog dialog) {
							// 配色なし
						}
						
					});
					break;
				case 2:
					colorPicker = new ColorPickerDialog(
							WidgetViewLayout.this.getContext(),
							sheetBgColor,
							Color.argb(255,170, 170, 170),
							WidgetViewLayout.this.getResources().getString(R.string.menu_sheet_bgcolor),
							true,
							new ColorPickerCallback(){
						@Override
						public void onColorSelected(ColorPickerDialog dialog,
								int color) {
							sheetBgColor = color;
							sheetLayout.setBackgroundColor(sheetBgColor);
							// 変更フラグ
							changed = true;
							WidgetViewLayout.this.invalidate();
						}

						@Override
						public void onCancelled(ColorPickerDialog dialog) {
							// 配色なし
						}
						
					});
					break;
				case 3:
					colorPicker = new ColorPickerDialog(
							WidgetViewLayout.this.getContext(),
							bgColor,
							Color.argb(190,31,31,31),
							WidgetViewLayout.this.getResources().getString(R.string.menu_widget_bgcolor),
							true,
							new ColorPickerCallback(){
						@Override
						public void onColorSelected(ColorPickerDialog dialog,
								int color) {
							bgColor = color;
							contentLayout.setBackgroundColor(color);
							// ここに変更フラグ
							changed = true;
							WidgetViewLayout.this.invalidate();
						}

						@Override
						public void onCancelled(ColorPickerDialog dialog) {
							// 配色なし
						}
						
					});
					break;
				}
				
				// colorPicker stays null for any position outside 0–3, and then nothing is shown.
				if(colorPicker != null){
					colorPicker.show();
				}
		    }
		});
		
		optionsDialog = new AlertDialog.Builder(this.getContext()).
				setIcon(R.drawable.ic_menu_configuration).
				setTitle(R.string.dialog_box_app_option_menu_title).
				setMessage(R.string.select_option_menu_item).
				setPositiveButton(R.string.close,null).
				setView(listView).
				create();
		optionsDialog.show();
	}
	
	public int getBgColor() {
		return bgColor;
	}

	public int getSheetBgColor() {
		return sheetBgColor;
	}

	public int getTitleBgColor() {
		return titleBgColor;
	}

	public int getTitleColor() {
		return titleColor;
	}
	
	/**
	 * Integer percent of the display height, clamped to 0–100. For example, 540 px on a 1920 px
	 * display gives 28. The result is 0 with no widget view or an unknown display height.
	 */
	public int getWidgetHeightRatio() {
		int height = 0;
		if(this.widgetView != null){
			height = this.widgetView.getHeight();
			if (displayHeight > 0) {
				height = height * 100 / displayHeight;
			} else {
				height = 0;
			}
		}
		return Math.min(Math.max(height,0),100);
	}

	public int getWidgetId() {
		return widgetId;
	}

	/**
	 * For example, a left padding of 270 px on a 1080 px display gives 25.
	 */
	public int getWidgetMerginLeftRatio() {
		int left = 0;
		if (displayWidth > 0) {
			left = marginLeftPx * 100 / displayWidth;
		}
		
		return Math.min(Math.max(left, 0), 100);
	}

	public int getWidgetMerginTopRatio() {
		int top = 0;
		if (displayHeight > 0) {
			top = marginTopPx * 100 / displayHeight;
		}
		return Math.min(Math.max(top, 0), 100);
	}

	public int getWidgetWidthRatio() {
		int width = 0;
		if(this.widgetView != null){
			width = this.widgetView.getWidth();
			if (displayWidth > 0) {
				width = width * 100 / displayWidth;
			} else {
				width = 0;
			}
		}
		return Math.min(Math.max(width, 0), 100);
	}
    
	private float touchRawX;
	private float touchRawY;

	private LinearLayout outerLayout; 
	LinearLayout dragHandleLayout;
	LinearLayout sheetLayout;
	private LinearLayout titleLayout;
	LinearLayout contentLayout;
	private ImageView settingsButton;
	private ImageView closeButton;
	private ImageView resizeButton;
	
	/**
	 * Serves the title bar, drag handle, sheet, outer layout and widget view, told apart by view
	 * id. The three blocks are independent, so a title-bar touch passes through both the move
	 * block and the resize block. It returns true only for a handled ACTION_DOWN in those two
	 * blocks, which keeps the rest of that gesture coming; outer-layout touches return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		
		if(v.getId() == titleLayout.getId()){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!sizeChangeMode){
					touchRawX = event.getRawX();
					touchRawY = event.getRawY();
						
					// The drag starts from the current padding, which is the stored position of
					// the frame.
					marginTopPx = outerLayout.getPaddingTop();
					marginLeftPx = outerLayout.getPaddingLeft();
					
					handler.postDelayed(longPressRunnable,1000);
				}
				
				// For a resize started from the title bar, the left half grows the frame to the
				// left and the right half grows it to the right. Height always grows when the
				// finger moves up.
				dragSignX = event.getX() < titleLayout.getWidth() / 2 ? 1 : -1;
				dragSignY = 1;
				retVal =  true;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!sizeChangeMode){
					// Any movement cancels the pending long press, so a drag never switches to
					// resize mode.
					handler.removeCallbacks(longPressRunnable);
					float newX = event.getRawX();
					float newY = event.getRawY();
						
					// The difference is previous minus current. A finger moving from raw x 300 to
					// 320 gives diffX -20, which adds 20 to the left padding, so the frame follows
					// the finger.
					float diffX = touchRawX - newX;
					float diffY = touchRawY - newY;
						
					marginLeftPx -= (int)diffX;
					marginTopPx -= (int)diffY;
						
					int width = dragHandleLayout.getWidth();
					int height = dragHandleLayout.getHeight();
						
					// Keeps the whole drag handle inside the outer layout. For example, an outer
					// width of 1080 and a handle width of 400 limit the left padding to 0–680.
					marginLeftPx =
						Math.min(
							Math.max(marginLeftPx, 0),
							outerLayout.getWidth() - width);
					marginTopPx =
						Math.min(
							Math.max(marginTopPx, 0),
							outerLayout.getHeight() - height);
					outerLayout.setPadding(marginLeftPx, marginTopPx, 0, 0);
					touchRawX = newX;
					touchRawY = newY;
					changed = true;
				}
				
				break;
			case MotionEvent.ACTION_UP:
				// Leaves size-change mode only when this touch neither entered it nor resized. The
				// armed flag is then reset for the next touch. The size listener is told on every
				// title-bar ACTION_UP, even without a move.
				handler.removeCallbacks(longPressRunnable);
				if( sizeChangeMode ){
					if(!sizeChangeArmed){
						setSizeChangeMode(false);
					}
				}
				if(sizeChangeArmed){
				    sizeChangeArmed = false;
				}
				
				if(this.sizeListener != null){
					this.sizeListener.onSizePositionChanged();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(longPressRunnable);
				break;
			}
		}
		
		if( v.getId() == dragHandleLayout.getId() ||
				v.getId() == titleLayout.getId() ||
				v.getId() == sheetLayout.getId() ||
				v.getId() == widgetView.getId()	){
			if(sizeChangeMode){
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchRawX = event.getRawX();
					touchRawY = event.getRawY();

					
					marginTopPx = outerLayout.getPaddingTop();
					marginLeftPx = outerLayout.getPaddingLeft();

					// For touches off the title bar, the quadrant touched sets both signs. A touch
					// in the top-left quadrant grows the frame when dragged up or left.
					if( v.getId() == dragHandleLayout.getId() ||
							v.getId() == sheetLayout.getId() ||
							v.getId() == widgetView.getId()	){
						float x = event.getX();
						float y = event.getY();
	
						dragSignX = x < dragHandleLayout.getWidth() / 2 ? 1 : -1;
						dragSignY = y < dragHandleLayout.getHeight() / 2 ? 1 : -1;
					}
					
					retVal =  true;
					break;
				case MotionEvent.ACTION_MOVE:
					float newX = event.getRawX();
					float newY = event.getRawY();
					
					float diffX = touchRawX - newX;
					float diffY = touchRawY - newY;
					
					// For example, a width of 400 with dragSignX -1 and the finger moving 30 px
					// right gives diffX -30 and a new width of 400 + (-1)(-30) = 430.
					int wildth = widgetView.getWidth() + dragSignX * (int)(diffX);
					int height = widgetView.getHeight() + dragSignY * (int)(diffY);

					// The size is clamped to the outer layout first and then raised to the
					// provider minimum. The minimum is applied last, so it wins even when it
					// exceeds the outer layout.
					wildth =
						Math.min(
							Math.max(wildth, 0),
							outerLayout.getWidth());
					height =
						Math.min(
							Math.max(height, 0),
							outerLayout.getHeight());

					wildth = Math.max(wildth,minWidth);
					height = Math.max(height,minHeight);
					
					// Replaces the widget's layout params inside sheetLayout with the same
					// centred, weight-1 form that setup uses.
					LayoutParams widgetLp = new LayoutParams(wildth,height,(float)1.0);
					widgetLp.gravity = Gravity.CENTER;
					sheetLayout.
						updateViewLayout(
							widgetView, 
							widgetLp);
					
					// The frame shifts by half the size change so that the centred widget grows
					// about its middle. When a size is pinned at its minimum, the position is not
					// shifted, so the frame does not drift.
					if(wildth > minWidth){
						marginLeftPx -= dragSignX * (int)(diffX / 2);
					}
					if(height > minHeight){
						marginTopPx -= dragSignY * (int)(diffY / 2);
					}
					
					// Unlike a move, this clamps only to the outer layout's size, not to the space
					// left beside the handle.
					marginLeftPx =
						Math.min(
							Math.max(marginLeftPx, 0),
							outerLayout.getWidth());
					marginTopPx =
						Math.min(
							Math.max(marginTopPx, 0),
							outerLayout.getHeight());
					outerLayout.setPadding(marginLeftPx, marginTopPx, 0, 0);
					touchRawX = newX;
					touchRawY = newY;
					
					// Marks this touch as a resize, so its ACTION_UP keeps size-change mode on.
					sizeChangeArmed = true;
					changed = true;

					break;
				}
			}
		}	
		
		if(v.getId() == outerLayout.getId()){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				float x = event.getX();
				float y = event.getY();
				
				int width = dragHandleLayout.getWidth();
				int height = dragHandleLayout.getHeight();
				
				boolean insideWidget = false;
				// Hit test against the drag handle's rectangle, widened by 7 px before it and 14
				// px past its far edge. With a left padding of 100 and a width of 400, x counts as
				// inside between 93 and 514. A tap outside ends size-change mode if it is on;
				// otherwise it acts like the close button.
				if( x > marginLeftPx - 7 && x < marginLeftPx + width + 14 ){
					if( y > marginTopPx - 7 && y < marginTopPx + height + 14 ){
						insideWidget = true;
					}
				}

				if(!insideWidget){
					if(sizeChangeMode){
						setSizeChangeMode(	false);
					}
					else{
						if(closeListener != null){
							closeListener.onCloseButtonPressed();
						}
					}
				}

			}
		}
		return retVal;
	}

	// クローズボタンがクリックされたときのリスナー
    public interface CloseButtonListener {
        /**
         * Called by the close button, and by a tap outside the frame while size-change mode is
         * off.
         */
        public void onCloseButtonPressed();
    }
	
	// ウィジェットの 位置やサイズの変化があった場合に得られるリスナー
    public interface SizePositionListener {
        /**
         * Called on every ACTION_UP on the title bar.
         */
        public void onSizePositionChanged();
    }	
    
    // setup ができたかどうか
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public boolean setup(
			Context context,
			int widgetId,
			String widgetTitle,
			int widthRatio,
			int heightRatio,
			int marginLeftRatio,
			int marginTopRatio,
			int bgColor,
			int titleColor,
			int titleBgColor,
			int sheetBgColor
			){
		
		boolean	resolvedWidget = false;
		// Each call resets the changed flag, so hasChanges() reports only edits made after the
		// most recent setup.
		this.changed = false;
		this.context = context;
		this.widgetId = widgetId;
		
		AppWidgetHost appWidgetHost = null;
		appWidgetHost = new AppWidgetHost(this.context, 100816);
		this.widgetHost = appWidgetHost;
		try{
			// A failure to start listening is swallowed, and setup carries on.
			appWidgetHost.startListening();
		}catch(Exception e){
			// 失敗しても続行する
		}
		
		AppWidgetManager appWidget = AppWidgetManager.getInstance(this.context);
        AppWidgetProviderInfo info = appWidget.getAppWidgetInfo(this.widgetId);
        // Without provider info the host is stopped and false is returned before any view is
        // changed.
        if(info == null){
        	// ウィジェットの情報が取得できなかった
        	stopHostListening();
        	return false;
        }
        
        // タッチリサイズ用に必要な情報を取得しておく
		this.minWidth = info.minWidth;
		this.minHeight = info.minHeight;
        
		// On API 16 and above, the provider's minimum size is written into the widget's options
		// bundle and pushed back to the manager.
		if (Build.VERSION.SDK_INT >= 16) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.context);
			Bundle widgetOpts = widgetManager.getAppWidgetOptions(widgetId);
			if(widgetOpts != null){
				// 最小サイズを設定
				widgetOpts.putInt(
					AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
					minWidth);
				widgetOpts.putInt(
					AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
					minHeight);
			
				widgetManager.updateAppWidgetOptions(
					this.widgetId,
					widgetOpts);
			} 
		}
		
		// 端末の状態を適当に保存、あとで使う
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		this.displayMetrics = dm;
		this.displayWidth = (displayMetrics == null) ? 0: displayMetrics.widthPixels;
		this.displayHeight = (displayMetrics == null) ? 0: displayMetrics.heightPixels;
		
		// デフォルトのウィジェットの初期サイズ
		int wildth = displayWidth * widthRatio / 100;
		// The size is a percentage of the display, raised to the provider minimum. For example, 50
		// on a 1080 px display gives 540; with a minWidth of 600 the width becomes 600.
		int height = displayHeight * heightRatio / 100; 
		
		if(wildth < this.minWidth){
			wildth = this.minWidth;
		}
		if(height < this.minHeight){
			height = this.minHeight;
		}
		
		// タイトルの設定
		this.titleText.setText(widgetTitle);
		
		// このホストに対して、追加されたウィジェットを識別するID
		int appWidgetId = this.widgetId;
		
		this.widgetView = appWidgetHost.createView(
				this.context, appWidgetId,
				info);
		
		if(this.widgetView != null){
			LayoutParams widgetViewParam =
					new LinearLayout.LayoutParams(
								wildth,
								height,
								(float)1);
			widgetViewParam.gravity = Gravity.CENTER;
			this.widgetView.setLayoutParams(widgetViewParam);
			this.widgetView.setAppWidget(appWidgetId, info);
			
			// Index 1 places the widget after the sheet's first child from the inflated layout.
			this.sheetLayout.addView(this.widgetView,1);
			this.widgetView.setOnTouchListener(this);
			// info was already checked for null, so this is true whenever a view was created.
			resolvedWidget = info != null;
			
			this.closeButton = (ImageView)findViewById(R.id.closeButton);
			this.closeButton.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(WidgetViewLayout.this.closeListener != null){
						WidgetViewLayout.this.closeListener.onCloseButtonPressed();
					}
				}
			});
			
			this.resizeButton = (ImageView)findViewById(R.id.actionResize);
			this.resizeButton.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick(View v) {
					if( sizeChangeMode ){
						setSizeChangeMode(false);
					}
					else{
						setSizeChangeMode(true);
						sizeChangeArmed = true;
					}
				}
			});
			
			// 色の保存設定
			this.bgColor = bgColor;
			this.titleColor = titleColor;
			this.titleBgColor = titleBgColor;
			this.sheetBgColor = sheetBgColor;
			this.contentLayout.setBackgroundColor(bgColor);
			this.titleText.setTextColor(this.titleColor);
			this.titleLayout.setBackgroundColor(this.titleBgColor);
			this.sheetLayout.setBackgroundColor(this.sheetBgColor);
			
			this.settingsButton = (ImageView)findViewById(R.id.actionSettings);
			this.settingsButton.setOnClickListener(
					new OnClickListener(){
				@Override
				public void onClick(View v) {
					showOptionsDialog();
				}
			});
			
			// ウィジットの左上を移動
			this.marginLeftPx = displayWidth * marginLeftRatio / 100;
			this.marginTopPx = displayHeight * marginTopRatio / 100;
			// Keeps the whole widget on the display. For example, a ratio of 80 on 1080 px gives
			// 864, which a width of 540 clamps to 540.
			this.marginLeftPx =
					Math.min(
							Math.max(this.marginLeftPx, 0),
							this.displayWidth - wildth );
			this.marginTopPx =
					Math.min(
							Math.max(this.marginTopPx,0),
							this.displayHeight - height);
			// The negative right and bottom padding mirror the left and top values. Later drags
			// set them to 0.
			this.outerLayout.setPadding(this.marginLeftPx, this.marginTopPx, -this.marginLeftPx, -this.marginTopPx);
			
			// Starts with size-change mode off, which also enables the widget view and clears the
			// handle background.
			setSizeChangeMode(false);
		}else{
			resolvedWidget = false;
		}
		return resolvedWidget;
	}
	
	// 変更があったかどうか
	public boolean hasChanges() {
		// Set by moves, resizes and colour picks; only setup resets it.
		return this.changed;
	}

	// クローズボタンが押された場合のリスナを設定
	public void setOnWidgetCloseButtonPressedListener(CloseButtonListener listener) {
		this.closeListener = listener;
	}

	// ウィジェットのサイズや位置が変わった場合の
	// リスナを設定
	public void setOnWidgetSizePositionChangedListener(SizePositionListener listener) {
		this.sizeListener = listener;

	}
	
	// ウィジェットを削除する場合
	// 表示するためのViewを破棄する
	public void removeWidget() {
		// Once widgetView is null, hasWidget() returns false. The host is stopped even when
		// sheetLayout is null.
		if(this.sheetLayout != null){
			this.sheetLayout.removeView(this.widgetView);
			this.widgetView = null;
		}
		stopHostListening();
	}
	
	/**
	 * Clears widgetHost after stopping it, so a repeated call does nothing. Errors from
	 * stopListening are ignored.
	 */
	private void stopHostListening() {
		if(this.widgetHost != null){
			try{
				this.widgetHost.stopListening();
			}catch(Exception e){
				// 失敗しても続行する
			}
			this.widgetHost = null;
		}
	}
	
	public boolean hasWidget(){
		return this.widgetView != null;
	}
}
