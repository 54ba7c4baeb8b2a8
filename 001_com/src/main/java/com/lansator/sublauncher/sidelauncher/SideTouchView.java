/*
 * Turns one finger's touches on a translucent edge strip into menu commands, each sent to an
 * OnStartListener as onMenuDrag(downY, kind) with a numeric kind. onTouchEvent passes the first
 * pointer to a GestureDetector, which handles double taps, and otherwise to beginTouch, handleMove
 * and handleRelease. Those three start and cancel two delayed Handler tasks: one for a long hold
 * and one for a single tap. The flags pressPending, dragStarted and actionSent carry state between
 * these steps, and once a command fires, actionSent blocks further moves until the next
 * ACTION_DOWN. onDraw paints the background and, optionally, a steady or blinking red frame.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.lansator.sublauncher.controller.MainService;

public class SideTouchView
		extends View
		implements OnGestureListener, OnDoubleTapListener, Runnable {

	private OnStartListener mListenter = null;

	private boolean mHapticsEnabled = true;
	private int mVibrationTime = 50;
	private float downX, downY ;
	private boolean dragStarted = false ;
	private boolean actionSent = false ;

	int backgroundColor = ( 0x3FFFFF00 );
	GestureDetector gestureDetector;
	/**
	 * Lets a downward drag fire only on its second qualifying move event.
	 */
	int movecnt = 0 ;
	Handler handler = new Handler() ;

	/**
	 * Stored 50 below the constructor arguments; the sign of each value picks the formula used in
	 * handleMove.
	 */
	private int thresholdX = 0 ;
	private int thresholdY = 0 ;
	private int holdTimeMs = 2000;

	/**
	 * Set by a first tap's down and cleared by a second down, a hold, a move past the dead zone or
	 * position mode; a single tap is reported only while it is true.
	 */
	private boolean pressPending = false ;
	private boolean tempPositionMode = false ;

	private boolean tempMark = false ;
	private Paint paint = null ;
	private boolean markBlink = false ;
	private int blinkCounter = 0 ;

	// 長押し判定用
	private Runnable holdRunnable = new Runnable() {
		@Override
		public void run() {
			if( mHapticsEnabled ){
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) ;
				vibrator.vibrate( mVibrationTime ) ;
			}
			handler.removeCallbacks(holdRunnable);
			pressPending = false ;
			// The posted onMenuDrag(downY, 6) runs later, so the listener always gets onMenuStart
			// first.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if( mListenter != null ){
						mListenter.onMenuDrag( downY, 6 );
						MainService.menuActionStarted = true;
						actionSent = true ;
					}
				}
			} );
			if( mListenter != null ){
				mListenter.onMenuStart();
			}
		}
	} ;

	// 指を離した後、次のタッチが来なかった場合の処理
	private Runnable pressRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag is false here if a second tap, hold or move came during the 200 ms wait
			// after release.
			if( pressPending ){
				if( mHapticsEnabled ){
					Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) ;
					vibrator.vibrate( mVibrationTime ) ;
				}
				pressPending = false ;
				handler.removeCallbacks(pressRunnable);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if( mListenter != null ){
							mListenter.onMenuDrag( downY, 4 );
							MainService.menuActionStarted = true;
							actionSent = true ;
						}
					}
				} );
			}
		}
	} ;

	DisplayMetrics displayMetrics ;

	// コンストラクタ
	public SideTouchView(Context context, DisplayMetrics displayMetrics,
			int backgroundColor, boolean hapticsEnabled, int vibrationTime,
			int thresholdX, int thresholdY, int holdLevel
    ) {
		super(context);
		this.context = context ;
		// タッチイベントを受け付ける
		setFocusableInTouchMode(true) ;

		gestureDetector = new GestureDetector( this.context, this );

		Rect pShakeEvent=new Rect();
		Paint pShakePaint=new Paint();
		this.displayMetrics = displayMetrics;
		this.backgroundColor = backgroundColor ;
		this.mHapticsEnabled = hapticsEnabled ;
		this.mVibrationTime = vibrationTime ;
		// A setting of 50 stores 0, the boundary between the two formulas in handleMove. Hold time
		// grows linearly, so level 4 gives 100 + 400 = 500 ms.
		this.thresholdX = thresholdX - 50 ;
		this.thresholdY = thresholdY - 50 ;
		this.holdTimeMs = 100 + holdLevel * 100 ;
		this.tempPositionMode = false ;
		this.tempMark = false ;
		this.markBlink = false ;
		this.blinkCounter = 0 ;
	}

	private Context context;

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Every event reaches MainService before normal dispatch, even in position mode, where
		// onTouchEvent ignores it.
		MainService.forwardTouchEvent(e);
		return(super.dispatchTouchEvent(e));
	}

	@Override
	protected void finalize() {
		this.mListenter = null;
	}

	public boolean getTempMark(){
		return this.tempMark ;
	}

	public boolean getTempPositionMode(){
		return tempPositionMode ;
	}

	// 背景色の変更
	public void setColor( int color ) {
		this.backgroundColor = color ;
	}

	public void setTempMark( boolean sw, boolean useBlink ){
		this.tempMark = sw ;
		this.markBlink = useBlink ;
	}

	
	// 実行スレッド
	@Override
	public void run() {
		if( mHapticsEnabled ){
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) ;
			vibrator.vibrate( mVibrationTime ) ;
		}
	}

	public void setOnStartListenter ( OnStartListener psl ){
		mListenter = psl ;
	}

	public interface OnStartListener {
		public void onMenuStart();
		public void onMenuDrag( float y, int kind );
	}

	public void setTempPositionMode( boolean sw ){
		tempPositionMode = sw ;
		// In position mode onTouchEvent will never deliver the release that would cancel these
		// timers, so they are dropped here.
		if( sw ){
			pressPending = false ;
			handler.removeCallbacks(pressRunnable);
			handler.removeCallbacks(holdRunnable) ;
		}
	}
	public void setYCenter(int y) {
	}


	private void beginTouch( MotionEvent e ){
		Intent intent = new Intent( context.getApplicationContext(), MainService.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setAction("hide_notification_bar") ;
		getContext().startService(intent) ;

		downX = e.getX(0);
		downY = e.getY(0);

		// Toggles instead of setting. A first down makes it true and a second down before the
		// timer fires makes it false, so two quick taps never count as a single tap.
		pressPending = pressPending ^ true ;

		//とりあえずクイックがあった場合のキャンセルから
		handler.removeCallbacks( pressRunnable );
		handler.removeCallbacks( holdRunnable );
		//長押し判定を開始
		handler.postDelayed( holdRunnable, holdTimeMs );
	}

	private void handleMove( MotionEvent event ){
		if( actionSent )return;    //ここでreturnして残りを処理しない。

		float lastX = event.getX();
		float lastY = event.getY();
		float distX = ( downX - lastX );
		float distY = ( downY - lastY );
		float distSQ = distX * distX ;
		float distSQ2 = distY * distY ;
		// 移動量が小さい間は何もしない
		if( distSQ + distSQ2 < 30 * 30 ){
			return ;
		}
		// Past the 30 px dead zone the touch is a drag, so neither a tap nor a hold may fire.
		pressPending = false;
		handler.removeCallbacks(pressRunnable);
		handler.removeCallbacks(holdRunnable);
		float threshSQX = 0;
		float dX=thresholdX;
		// Example: a setting of 100 stores 50, so threshSQX = 0.9*50*50 = 2250 and sideways travel
		// needs distX squared above 250, about 16 px. A setting of 30 stores -20, giving -2000, so
		// about 67 px is needed.
		if( thresholdX > 0 ){
			threshSQX = dX * 0.9F * dX;
		}else{
			threshSQX = dX * -5 * dX;
		}
		float threshSQY = 0;
		if( thresholdY > 0 ){
			// Integer arithmetic. A setting of 120 stores 70, and 4900/7 = 700 makes 416 - 700
			// negative, so any vertical move passes. A setting of 20 stores -30, giving -300, so
			// distY squared must exceed 716, about 27 px.
			threshSQY = thresholdY * thresholdY / 7;
		}else{
			threshSQY = -thresholdY * thresholdY / 3 ;
		}
		float threshSQW = threshSQY;
		// For a vertical drag, distX squared must stay below half the screen width in pixels plus
		// this value.
		if( thresholdY <= 0 ){
			threshSQW = -thresholdY ;
		}
		// Horizontal drag (kind 1) needs enough sideways travel with no menu action running, plus
		// either a stored Y value under 25 or sideways travel at least as large as vertical.
		if( ( ( distSQ > ( 50 * 50 - threshSQX ) ) && ( MainService.menuActionStarted == false ) ) &&
				( ( this.thresholdY < 25 ) || !( distSQ < distSQ2 ) ) ) {
			dragStarted = true;
			if( mHapticsEnabled ){
				Thread kernel = new Thread(this);
				kernel.start();
			}
			if( mListenter == null ){
				return;
			}
			mListenter.onMenuDrag( downY, 1 );
		}else
		if( dragStarted == false ){
			if( distSQ2 > ( 416 - threshSQY ) ){
				if( distSQ < ( displayMetrics.widthPixels * 0.5 + threshSQW ) ){
					// distY is negative when the finger moved down the screen.
					if( distY < 0 ){
						if( movecnt == 0 ){
							movecnt++ ;
							return ;
						}else{
							movecnt = 0 ;
						}
						dragStarted = true;
						if( mHapticsEnabled ){
							Thread kernel = new Thread(this);
							kernel.start();
						}
						if( mListenter == null ){
							return;
						}
						mListenter.onMenuDrag( downY, 2 );
					}else {
						dragStarted = true;
						if( mHapticsEnabled ){
							Thread kernel = new Thread(this);
							kernel.start();
						}
						if( mListenter == null ){
							return;
						}
						mListenter.onMenuDrag( downY, 3 );
					}
				}else{
					return;
				}
			}else{
				return;
			}
		}else{
			return;
		}
		//ここに来ることはダグされてメニューが移動するときしかない。
		MainService.menuActionStarted = true;
		actionSent = true ;
	}

	private void handleRelease( MotionEvent e ){
		if (pressPending) {
			// The 200 ms delay leaves room for a second tap to flip pressPending back.
			handler.postDelayed(pressRunnable, 200);
		}
		// Lifting the finger before holdTimeMs cancels the long-hold command.
		handler.removeCallbacks(holdRunnable);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		pressPending = false;
		if( mHapticsEnabled ){
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE) ;
			vibrator.vibrate( mVibrationTime ) ;
		}
		handler.removeCallbacks(pressRunnable);
		handler.removeCallbacks(holdRunnable);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mListenter != null) {
					mListenter
							.onMenuDrag(downY, 5);
					MainService.menuActionStarted = true;
					actionSent = true;
				}
			}
		});
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(backgroundColor);
		if( tempMark ){
			if( paint == null ){
				paint = new Paint() ;
				paint.setStyle(Paint.Style.STROKE) ;
				paint.setStrokeWidth( 7 ) ;
				paint.setColor( Color.RED ) ;
			}
			if( ! markBlink ){
				canvas.drawRect(
					1, 1,
					canvas.getWidth()-1, canvas.getHeight()-1,
					paint
				);
			}else{
				// The counter advances once per frame, so the frame shows for 10 draws and hides
				// for 10. invalidate keeps redraws coming while blinking is on.
				if( ( ++blinkCounter % 20 ) < 10 ){
					canvas.drawRect(
						1, 1,
						canvas.getWidth()-1, canvas.getHeight()-1,
						paint
					);
				}
				this.invalidate();
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	// 移動時動作
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	// 押したまま動作
	@Override
	public void onShowPress(MotionEvent e) {


	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (tempPositionMode) {
			return false;
		}

		// Gets the pointer index from the action; events whose pointer id is not 0 are consumed
		// without further handling.
		int pointerId = ( ( e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK ) >>
			MotionEvent.ACTION_POINTER_ID_SHIFT
			);

		if ( e.getPointerId(pointerId) != 0 ) {
			//２本目以降のタッチは検出しない
			return true;
		}

		if (gestureDetector.onTouchEvent(e)) {
			return true;
		}

		switch ( e.getAction() ){
			case MotionEvent.ACTION_DOWN :
				// actionSent is reset only here, so a command that has fired blocks handleMove for
				// the rest of the gesture.
				actionSent = false ;
				beginTouch(e);
				break;

			case MotionEvent.ACTION_MOVE :
				handleMove(e);
				break;

			case MotionEvent.ACTION_UP :
				dragStarted = false;
				handleRelease( e );
				break;

			case MotionEvent.ACTION_CANCEL :
				cancelTouch(e);
				break;

		}
    
		return true;
	}

	private void cancelTouch(MotionEvent e) {}
}
