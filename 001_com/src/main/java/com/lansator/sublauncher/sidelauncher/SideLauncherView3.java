/*
 * Hosts a single SideTouchView at child index 0 as the edge touch bar, sized and placed vertically
 * from thickness, length, position and offset settings. It forwards the bar's start and drag
 * events to MainService to close or open the launcher. It also reads and writes the launcher's x
 * and y ratios in the default SharedPreferences, choosing keys by orientation and by the "position
 * fix" flag. While temp position mode is on, vertical drags move the service's ignition bar
 * windows through WindowManager. Handler timers turn the temporary mark and position mode off
 * again.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;

public class SideLauncherView3 
	extends LinearLayout 
	implements SideTouchView.OnStartListener {
	
	/**
	 * Vertical launcher position as a fraction of display height.
	 */
	float yRatio = 0.5f;
	/**
	 * Horizontal margin as a fraction of display width; see getXMargin.
	 */
	float xRatio = 0.1f;
	/**
	 * Raw screen Y of the last menu drag; -1 means no drag has been recorded.
	 */
	float dragY = -1.0f; 
	boolean leftSide = true;
	boolean isPortrait = true;		//true なら縦画面
	/**
	 * yCenter is the pixel centre of the bar and yOffset the pixel top of its span, both set by
	 * initLayout or relayout.
	 */
	int yCenter = 0;
	int yOffset = 0;
	
	public boolean dragged = false;
	public int serviceId = -1;
	
	int normalColor = Color.WHITE;
	
	/**
	 * Bound to the looper of the thread that builds the view; it runs the reset timers.
	 */
	Handler handler = new Handler();
	
	boolean tempPositionMode = false;
	boolean tempMark = false;
	
	/**
	 * Tracks pointer 0 during temp position mode; touchStartY holds the last raw Y that was
	 * processed, so each move applies only the change since the previous event.
	 */
	boolean touchActive = false;
	float touchStartY = 0.0f;
	
	public Display display;
	Context context;
	
	/**
	 * Rotation 0 or 180 counts as portrait and any other rotation as landscape; this decides which
	 * preference keys are used.
	 */
	public SideLauncherView3(Context context, int dummy, WindowManager wm, boolean drawIgnitionBar, boolean leftSide, int thickness, int lengthPercent, int position, float offsetPercent, int color, 
			boolean vibration, int vibrationMilli, int swipeSensi, int scrollSensi, int longPressSensi, int serviceId) {
		super(context);
		
		this.context = context;
		
		display  = wm.getDefaultDisplay();
		this.serviceId = serviceId;
		this.leftSide = leftSide;
		this.normalColor = color;
		
		//      端末の向きをint型で取得します。
        int rotation = display.getRotation();
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
        	isPortrait = true;
        }
        else{
        	isPortrait = false;
        }
        
		initLayout(context, drawIgnitionBar, leftSide, thickness, lengthPercent, position,  offsetPercent, color, 
				vibration, vibrationMilli, swipeSensi, scrollSensi, longPressSensi);
		
		tempPositionMode = false;
		tempMark = false;
	}

	private void initLayout(Context context, boolean drawIgnitionBar, boolean leftSide, int thickness, int lengthPercent, int position, float offsetPercent, int color, 
			boolean vibration, int vibrationMilli, int swipeSensi, int scrollSensi, int longPressSensi){

		// When drawIgnitionBar is false, no child is added and the ratios keep their field
		// defaults.
		if(drawIgnitionBar){
	        display.getWidth();
	        int screenHeight = display.getHeight();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
	        
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	        
			// Integer percent maths runs before scaling. Thickness 50 gives 50*36/100+2 = 20,
			// times scaledDensity 2.0 = 40 px.
			int height_px = (int) ((thickness * 36 / 100 + 2) * metrics.scaledDensity);
			// Length maps 0..100 onto 5..100% of screen height. Percent 100 on a 1920 px screen
			// gives 1920, and percent 0 gives 96.
			int length_px = (lengthPercent * 95 / 100 + 5 )* screenHeight / 100;  //まず全体の長さ（上下のスペース含む）を算出
			// offsetPercent is multiplied by screen height directly; 0.1 on 1920 px gives 192 px.
			int xOffset_px = (int) (screenHeight * offsetPercent);
			
			SideTouchView launcherView = new SideTouchView(context, metrics, color, vibration, vibrationMilli, swipeSensi, scrollSensi, longPressSensi);
			launcherView.setId(R.id.sidelauncherview);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height_px, length_px);
			
			//上下中央の位置と、中央点の上部のピクセル位置を決定します。
			switch (position) {
				// Centred bar: offset 192 on 1920 px gives yCenter 768, and yOffset is that minus
				// half the length.
				case 1:  //中央
					yCenter = screenHeight / 2 - xOffset_px;
					yOffset = yCenter - length_px / 2;
					break;

				case 2: //下
					// A bottom-anchored bar only uses a positive offset, which lifts it; a
					// negative offset counts as 0.
					yCenter = screenHeight - length_px / 2 - (xOffset_px <= 0 ? 0 : xOffset_px);
					yOffset = screenHeight - length_px - (xOffset_px <= 0 ? 0 : xOffset_px);
					break;

				case 0:   //上
				default:
					//それ以外は上詰めになります。
					yCenter = length_px / 2 - (xOffset_px >= 0 ? 0 : xOffset_px);
					yOffset = 0 - (xOffset_px >= 0 ? 0 : xOffset_px);
					break;
			}
			
			launcherView.setYCenter(yCenter);
			addView(launcherView, 0, params);
			
			//イベントの通知先を指定します。
			launcherView.setOnStartListenter(this);
			
			
			//プリファレンスからランチャーを開く位置を読み出します。
			boolean bool = preferences.getBoolean("sidelauncher_menu_position_fix", true);
			// In unfixed mode, x comes from the "adjust_landscape" key in both orientations.
			// setYRatio normalises y through whole pixels.
			if(isPortrait){
				yRatio = preferences.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
				setYRatio(yRatio);
				if(bool == false){
					xRatio = preferences.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
				}
				else{
					xRatio = preferences.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);					
				}
			}
			else{
				yRatio = preferences.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
				setYRatio(yRatio);
				if(bool == false){
					xRatio = preferences.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
				}
				else{
					xRatio = preferences.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);					
				}
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onMenuStart(){
		// Asks MainService to close; the flags passed are fixed.
		MainService.sendCloseIntent(getContext(), true, false, false, null);
	}
	
	@Override
	public void onMenuDrag(float rawY, int standby) {
		// The drag position is stored for getYPosition's unfixed mode before the launcher is
		// opened.
		Logger.logWithCaller(Log.ERROR, "SideLauncherServiceView! y =" + rawY);
		dragged = true;
		dragY = rawY;
		MainService.openLauncher(getContext(), leftSide, 0, serviceId, standby);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //ポインタIDを取得します。
        
        if(tempPositionMode){
            // Takes the pointer index from the action bits, and only pointer id 0 drives
            // repositioning.
            int idx = ((ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) 
                         >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            int id = ev.getPointerId(idx);
    
            if ( id == 0 ) {
            	// Compares the full action value, so pointer-specific actions fall to the default
            	// case.
            	switch(ev.getAction()){
            		case MotionEvent.ACTION_DOWN:
            			touchActive = true;
                        touchStartY = ev.getRawY();
            			break;
            		case MotionEvent.ACTION_UP:
            			touchActive = false;
                        touchStartY = 0.0f;
            			break;
            		case MotionEvent.ACTION_MOVE:
            			// A MOVE with no DOWN before it sets the start point first, so the first
            			// delta is zero and the bar does not jump.
            			if(touchActive == false){
            		        touchStartY = ev.getRawY();
            			}
	        			touchActive = true;
            			break;
            		case MotionEvent.ACTION_CANCEL:
            			touchActive = false;
                        touchStartY = 0.0f;
            			break;
        			default:
        				break;
            	}
            }
            
            if ( id == 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            	MainService.IgnitionBarSlot igb = MainService.getIgnitionBar(serviceId);

            	if(igb != null){
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                        
                    //画面の高さを取得します。
                    int screenHeight = display.getHeight();
                    
                    WindowManager.LayoutParams layoutParams = igb.layoutParams;
                    
                    
                    if(screenHeight != 0){
                        // The change is taken as a fraction of height and is positive when the
                        // finger moves up; 96 px up on 1920 gives 0.05. Bottom-anchored bars flip
                        // the sign so the bar follows the finger.
                        float deltaY = (float)((float)(touchStartY - ev.getRawY()) / (float)screenHeight);
	                    
                        //ポジションが下基準のときは符号を反転させます。
                        if(igb.position == 2)
                        	deltaY = -deltaY;
                        
                        // Resetting the start after each move makes later deltas incremental
                        // rather than cumulative.
                        touchStartY = ev.getRawY();
	                    
		                if(deltaY != 0.0f){
		                	// Every real movement re-arms the timer, so the mode ends 2.5 s after
		                	// the last move.
		                	handler.removeCallbacks(resetPositionTask);
		                	handler.postDelayed(resetPositionTask, 2500);
		                	
		                	igb.positionOffset -= deltaY;
		                	layoutParams.verticalMargin = igb.positionOffset;
		                    
		                    int gravity;
		                    // Unknown positions fall back to vertical centring.
		                    switch(igb.position){
		                    case 2:
		                    	gravity = Gravity.BOTTOM;
		                    	break;
		                    default:
		                    case 1:
		                    	gravity = Gravity.CENTER_VERTICAL;
		                    	break;
		                    case 0:
		                    	gravity = Gravity.TOP;
		                    	break;
		                    }
		                    
		                    //マージンを修正します。
		                    if(igb.secondaryBar != null){
		                       // One layoutParams object serves both bars; its horizontal gravity
		                       // is switched to LEFT before updating the secondary bar and to
		                       // RIGHT before the primary.
		                       layoutParams.gravity = gravity | (Gravity.LEFT);
		                       windowManager.updateViewLayout(igb.secondaryBar, layoutParams);
		                       // Bottom bars get positionOffset as is, and others get it negated,
		                       // matching the sign that relayout's switch expects.
		                       igb.secondaryBar.relayout(
		                    		   igb.thickness, 
		                    		   igb.length, 
		                    		   igb.position, 
		                    		   igb.position == 2 ? igb.positionOffset : -igb.positionOffset);
		                    }

		                    //マージンを修正します。
		                    if(igb.primaryBar != null){
			                    layoutParams.gravity = gravity | (Gravity.RIGHT);
			                    windowManager.updateViewLayout(igb.primaryBar, layoutParams);
		                    	igb.primaryBar.relayout(
			                		   igb.thickness, 
			                		   igb.length, 
			                		   igb.position, 
			                		   igb.position == 2 ? igb.positionOffset : -igb.positionOffset);
		                    }
		                }
                    }
            	}
            }
        }
        
        // Events always continue to the children, so the touch bar also sees drags made in
        // position mode.
        return super.dispatchTouchEvent(ev); 
    }
	
	/**
	 * Stores a pixel Y as a fraction of the current display height.
	 */
	public void setYPixel(int position){
		yRatio = (float)position / (float)(display.getHeight());
	}
	
	/**
	 * Goes through whole pixels, so 0.5 on 1921 px becomes 960/1921 ≈ 0.49974.
	 */
	public void setYRatio(float position){
		int height = display.getHeight();
		setYPixel((int) (height * position));
	}
	
	public boolean getTempMark(){
		return tempMark;
	}
	
	public boolean getTempPositionMode(){
		return tempPositionMode;
	}

	/**
	 * Converts the stored fraction to pixels, e.g. 0.1 × 1080 = 108.
	 */
	public int getXMargin(){
		int width = display.getWidth();
		return (int) (width * xRatio);
	}
	
	/**
	 * In fixed mode this is yRatio of the height. Otherwise it is the drag point plus yOffset.
	 * With no drag recorded it is mid-screen.
	 */
	public int getYPosition(){
        int screenHeight = display.getHeight();
		getChildAt(0).getHeight();
		int y = (int) (screenHeight * yRatio);
		
		// The flag is read again on every call, so toggling it takes effect without a relayout.
		boolean bool = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sidelauncher_menu_position_fix", true);
		
		//位置を固定しないときは、ドラッグ位置から決めます。
		if(bool == false){
			if(dragY < 0.0f)
				y = screenHeight / 2;
			else
				y = ((int) dragY) + yOffset;
		}
		
		return y;
	}
	
	/**
	 * Rereads the display, which may have rotated, then recomputes orientation, ratios and bar
	 * geometry with the same formulas as initLayout. The child's size and centre are only updated
	 * when the child exists.
	 */
	public void relayout(int thickness, int lengthPercent, int position, float offsetPercent){

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		//      端末の向きをint型で取得します。
        int rotation = display.getRotation();
		
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean bool = preference.getBoolean("sidelauncher_menu_position_fix", true);
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
        	//縦画面時
        	isPortrait = true;
			yRatio = preference.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
			if(bool == false){
				xRatio = preference.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);					
			}
			else{
				xRatio = preference.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);					
			}
		}
        else{
        	isPortrait = false;
			yRatio = preference.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
			if(bool == false){
				xRatio = preference.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);					
			}
			else{
				xRatio = preference.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);					
			}
        }
		
		int length_px = (lengthPercent * 95 / 100 + 5) * display.getHeight() / 100;  //まず全体の長さ（上下のスペース含む）を算出
		int xOffset_px = (int) (display.getHeight() * offsetPercent);
		
		//上下中央の位置を決定します。
		switch (position) {
			case 1:  //中央
				yCenter = display.getHeight() / 2 - xOffset_px;
				yOffset = yCenter - length_px / 2;
				break;

			case 2: //下
				yCenter = display.getHeight() - length_px / 2 - (xOffset_px > 0 ? xOffset_px : 0);
				yOffset = display.getHeight() - length_px - (xOffset_px > 0 ? xOffset_px : 0);
				break;

			case 0:   //上
			default:
				//それ以外は上詰めになります。
				yCenter = length_px / 2 - (xOffset_px < 0 ? xOffset_px : 0);
				yOffset = 0 - (xOffset_px < 0 ? xOffset_px : 0);
				break;
		}
		
		SideTouchView launcherView = (SideTouchView) getChildAt(0);
		if(launcherView != null){
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			int height_px = (int) ((thickness * 36 / 100 + 2) * metrics.scaledDensity);
			launcherView.setLayoutParams(new LinearLayout.LayoutParams(height_px, length_px));
			launcherView.setYCenter(yCenter);
		}
		
		setYRatio(yRatio);
	}
	
	/**
	 * Ends temp position mode when it fires; armed by setTempPositionMode and by each drag.
	 */
	private Runnable resetPositionTask = new Runnable() {
		public void run() {
			if(tempPositionMode){
				handler.removeCallbacks(resetPositionTask);
				setTempPositionMode(false);
			}
		}
	};

	/**
	 * Brings back the no-drag sentinel, so getYPosition in unfixed mode falls back to mid-screen.
	 */
	public void resetDragY(){
		dragY = -1.0f;
	}
	
	/**
	 * y is saved only in fixed mode, while x is always saved, under the "adjust_landscape" key
	 * whenever unfixed. commit writes synchronously.
	 */
	public void saveSettings(){
		  SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		  
		  boolean bool = preference.getBoolean("sidelauncher_menu_position_fix", true);

		  SharedPreferences.Editor editor = preference.edit();
		  
		  if(bool == true){
			  if(isPortrait){
				  editor.putFloat("sidelauncher_view_y_position_ratio_portrait", yRatio);
			  }
			  else{
				  editor.putFloat("sidelauncher_view_y_position_ratio_landscape", yRatio);
			  }
		  }
		  
		  if(isPortrait){
			  if(bool == false){
				  editor.putFloat("sidelauncher_view_x_position_adjust_landscape", xRatio);
			  }
			  else{
				  editor.putFloat("sidelauncher_view_x_position_ratio_portrait", xRatio);
			  }
		  }
		  else{
			  if(bool == false){
				  editor.putFloat("sidelauncher_view_x_position_adjust_landscape", xRatio);
			  }
			  else{
				  editor.putFloat("sidelauncher_view_x_position_ratio_landscape", xRatio);
			  }
		  }
		  
		  //最後に確定します。
		  editor.commit();
	}
	
	/**
	 * Clears the mark when its 1.5 s or 3.5 s delay from setTempMark runs out.
	 */
	private Runnable resetMarkTask = new Runnable() {
		public void run() {
			if(tempMark){
				handler.removeCallbacks(resetMarkTask);
				setTempMark(false, false);
			}
		}
	};
	
	/**
	 * An alert mark lasts 3.5 s and a plain one 1.5 s. If there is no child, the flag is set but
	 * no timer is posted.
	 */
	public void setTempMark(boolean mode, boolean alert){
		tempMark = mode;
		
		if(mode == true){
			SideTouchView launcherView = (SideTouchView) getChildAt(0);
			if(launcherView != null){
				launcherView.setTempMark(true, alert);
				launcherView.invalidate();
				handler.removeCallbacks(resetMarkTask);
				handler.postDelayed(resetMarkTask, alert ? 3500 : 1500);
			}
		}
		else{
			SideTouchView launcherView = (SideTouchView) getChildAt(0);
			if(launcherView != null){
				launcherView.setTempMark(false, false);
				launcherView.invalidate();
			}
		}
	}
	
	/**
	 * The bar turns red while the mode is on; turning it off restores the constructor's colour.
	 * The 2.5 s timer is only posted when a child exists.
	 */
	public void setTempPositionMode(boolean mode){
		tempPositionMode = mode;
		
		if(mode == true){
			SideTouchView launcherView = (SideTouchView) getChildAt(0);
			if(launcherView != null){
				launcherView.setTempPositionMode(true);
				launcherView.setColor(Color.RED);
				launcherView.invalidate();
				handler.removeCallbacks(resetPositionTask);
				handler.postDelayed(resetPositionTask, 2500);
			}
		}
		else{
			SideTouchView launcherView = (SideTouchView) getChildAt(0);
			if(launcherView != null){
				launcherView.setTempPositionMode(false);
				launcherView.setColor(normalColor);
				launcherView.invalidate();
			}
		}
	}

	/**
	 * Inverse of getXMargin: stores pixels as a fraction of the current display width.
	 */
	public void setXMargin(int xPosition){
		float x = (float)xPosition / (float)display.getWidth();
		xRatio = x;
	}
	
}
