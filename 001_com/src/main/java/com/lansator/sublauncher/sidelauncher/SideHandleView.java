/*
 * Shows a draggable, resizable image handle as an overlay window and turns taps, double taps,
 * holds and flings on it into launcher requests sent through MainService with a command code.
 * onTouchEvent feeds each event to a GestureDetector first, which calls back for double taps and
 * flings, and routes the rest to beginTouch, handleMove, handleRelease and endTouch. Those methods
 * and two delayed runnables on one Handler share flags (longPressPending, consumed, moving,
 * resizeMode and the edge flags) that decide whether a touch becomes a command, a drag or a
 * resize. The field bounds holds the window rectangle; drags and resizes write it in coordinates
 * whose origin is the display center, copy it into layoutParams, push it to the WindowManager, and
 * savePosition persists it as a percentage position plus pixel size.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SideHandleView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener  {
    /**
     * Preference keys under which savePosition stores the left and top percentages and the pixel
     * width and height.
     */
    String keyX;
    String keyY;
    String keyWidth;
    String keyHeight;

	/**
	 * Position and size are read from preferences under the given keys, clamped to the display,
	 * and saved again if clamping changed them; flags becomes the window type and alpha is the
	 * image opacity in percent. Because later code calls updateViewLayout on this view, it has to
	 * be added to the WindowManager with getWindowLayoutParams before any touch arrives.
	 */
	public SideHandleView(Context context, WindowManager wm, 
			String keyX, String keyY, String prefWidth, String prefHeight, 
			String prefImageFile, boolean resizemode, int flags, int id, 
			int longPressSensitivity, int flingSensitivity, 
        	boolean fixedWidth, boolean fixedHeight, int alpha, int bgColor, boolean showHint) {
		super(context);
		
		touching = false;
		
		this.context = context;
		hostView = this;
		windowManager = wm;
		
		launcherId = id;
		
		this.keyX = keyX;
		this.keyY = keyY;
		keyWidth = prefWidth;
		keyHeight = prefHeight;
        
        display = wm.getDefaultDisplay();
        gestureDetector = new GestureDetector(this.context, this);

        imageFileName = prefImageFile;
        
        // 0xffffff has zero alpha, so the view background is transparent; visible colour comes
        // only from backgroundColor in onDraw.
        setBackgroundColor(0xffffff);
        
        // The hold delay grows 100 ms per sensitivity step: sensitivity 5 gives 600 ms before
        // holdRunnable fires.
        longPressDelay = 100 + longPressSensitivity * 100;
        this.flingSensitivity = flingSensitivity;
        
        imageAlpha = alpha;
        backgroundColor = bgColor;
        
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        
        this.showHint = showHint;

		if (image != null) {
			image.recycle();
			image = null;
		}
        
        // Loads a custom handle image from the app's private files directory; a missing file or an
        // OutOfMemoryError while decoding leaves image null, so the default drawable is used
        // below.
        if (imageFileName != null && (new File(context.getFilesDir() + "/" + imageFileName)).exists()) {
    		try {
    	    	FileInputStream is = null;
    	    	try {
    				is = context.openFileInput(imageFileName);
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			}
    	    	if (is != null) {
    	    		try {
    	    			image = BitmapFactory.decodeStream(is);
    	    		} finally {
    	    			ImageCropper.closeSilently(is);
    	    		}
    	    	}
    		} catch (OutOfMemoryError ex) {}
        }
        
        if (image == null) {
        	// default handle image
        	image = BitmapFactory.decodeResource(getResources(), R.drawable.floating_icon_default);
        }
        
        // Create the LayoutParams instance
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = preferences.getInt(prefWidth, 130);
        layoutParams.height = preferences.getInt(prefHeight, 130);
        
        // NOT_FOCUSABLE keeps key input with the app underneath; NOT_TOUCH_MODAL passes touches
        // outside the handle to windows behind it, and WATCH_OUTSIDE_TOUCH still reports them as
        // ACTION_OUTSIDE, which onTouchEvent routes to endTouch.
        layoutParams.flags =
    	    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = flags;
        layoutParams.windowAnimations = 0;

        // Resize limits: each side stays above one eighth of the shorter display side, and the
        // area stays at most half the display. On 1080x1920 minSize is 135 and maxArea is
        // 1,036,800.
        minSize = Math.min(display.getWidth(), display.getHeight())/8;
        maxArea = display.getWidth() * display.getHeight()/2;
        
        int p_center_x = preferences.getInt(keyX, 50);
        int p_center_y = preferences.getInt(keyY, 50);

        // The stored percentages are turned back into pixels and used as the left and top of
        // bounds; the default 50 on a 1080-wide display gives 540.
        int center_x = display.getWidth() * p_center_x/100;
        int center_y = display.getHeight() * p_center_y/100;
        
        bounds.set(center_x, center_y, center_x + layoutParams.width, center_y + layoutParams.height);
        boolean modified = false;
        if (bounds.width() > display.getWidth()) {
        	bounds.right = bounds.left + display.getWidth();
        	layoutParams.width = display.getWidth();
        	modified = true;
        }
        
        if (bounds.height() > display.getHeight()) {
        	bounds.bottom = bounds.top + display.getHeight();;
        	layoutParams.height = display.getHeight();
        	modified = true;
        }
        // Over the area cap, the shorter dimension is cut: a 1080x1500 handle on 1080x1920 has
        // area 1,620,000, above 1,036,800, so its width becomes 1,036,800/1500 = 691.
        if (bounds.height() * bounds.width() > maxArea) {
        	if (bounds.height() > bounds.width()) {  
        		bounds.right = bounds.left + maxArea/bounds.height();
	        	layoutParams.width = maxArea/bounds.height();
        	} else {	
	        	bounds.bottom = bounds.top + maxArea/bounds.width();
	        	layoutParams.height = maxArea/bounds.width();
        	}
        	modified = true;
        }

        // Stores the clamped size so the next start reads the corrected values.
        if (modified) {
        	savePosition();
        }
        // The window is placed by the rectangle's center, not its corner.
        layoutParams.x = bounds.centerX();
        layoutParams.y = bounds.centerY();
	}

	WindowManager.LayoutParams layoutParams;
    Rect bounds = new Rect();
    
    String imageFileName = null;
	Bitmap image = null;
    int imageAlpha = 100;              // [0, 100]
    int backgroundColor = 0x00000000;
    boolean showHint = false;
    
    boolean fixedWidth = false;
    boolean fixedHeight = false;
    
    boolean moving = false;
    boolean resizeMode = false;
    boolean resizeLeft = false;
    boolean resizeRight = false;
    boolean resizeTop = false;
    boolean resizeBottom = false;
    
    /**
     * Negative so that Rect.inset grows the rectangle: entering resize mode adds 30 px on every
     * side as a grab margin, and leaving shrinks it back by the same amount. The two steps must
     * stay paired or the saved size drifts by 60 px per cycle.
     */
    int resizeInset = -30;
    
    Context context;
    View hostView;
    
    /**
     * Set true by sendCommand; nothing in this class sets it back.
     */
    public boolean actionSent = false;
    public int launcherId = -1;
    
    /**
     * Set when a touch has already produced a result (hold, press, fling, double tap), so
     * handleMove ignores the rest of that touch until the next down clears it.
     */
    private boolean consumed = false;
    private int longPressDelay = 2000;
    private int flingSensitivity = 40;
    private boolean longPressPending = false;
    /**
     * Number of extra frames onDraw shrinks the image after a command, giving a brief pulse.
     */
    private int pulseCount = 0;
    
    Display display;
    GestureDetector gestureDetector;
    
    int minSize = 50;
    int maxArea = 460800;
    
    Handler handler = new Handler();
    /**
     * Fires longPressDelay after a down unless a drag, release or gesture removes it first.
     * Outside resize mode it sends command 26 when not dragging and clears longPressPending, so
     * the following release does not queue the press command.
     */
    private Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(pressRunnable);
            handler.removeCallbacks(holdRunnable);

        	if (resizeMode) {
        		// do nothing
        	} else {
                longPressPending = false;
                consumed = true;

                if (!moving) {
        			sendCommand(26);
        		}
        	}
        }
    };
    /**
     * Queued 200 ms after a release that still has a press pending, giving a second down time to
     * cancel it. Outside resize mode it sends command 24; in resize mode the same tap leaves
     * resize mode, shrinking bounds back by the grab margin and saving the new size.
     */
    private Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
        	if (!longPressPending) {
        		// do nothing
        	} else {
        		longPressPending = false;
        		handler.removeCallbacks(pressRunnable);
                consumed = true;

                if (resizeMode) {
                	resizeMode = false;
                	
                    Vibrator vibrator = (Vibrator)  context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
            		resizeLeft = false;
		        	resizeRight = false;
		        	resizeTop = false;
		        	resizeBottom = false;
                	bounds.inset(-resizeInset, -resizeInset);

                	layoutParams.x = bounds.centerX();
                    layoutParams.y = bounds.centerY();
                    layoutParams.width = bounds.width() ;
                    layoutParams.height = bounds.height();

                    windowManager.updateViewLayout(hostView, layoutParams);
                	invalidate();

                	savePosition();
                } else {
            		if (!moving) {
            			sendCommand(24);
					}
					if (moving) {
	                	moving = false;
	            		touching = false;
	            		savePosition();
	        			invalidate();
					}
        		}
        	}
        }
    };

    /**
     * Handles ACTION_CANCEL and ACTION_OUTSIDE. Only a cancel drops the queued hold and press
     * actions; either one ends a drag and leaves resize mode, restoring the margin that
     * enterResizeMode added and saving, so a touch anywhere else on screen ends resizing.
     */
    private boolean endTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			longPressPending = false;
			handler.removeCallbacks(holdRunnable);
			handler.removeCallbacks(pressRunnable);
		}
		if (moving) {
			moving = false;
			touching = false;

    		savePosition();

			invalidate();
		}
		
		if (resizeMode) {
			resizeMode = false;
            Vibrator vibrator = (Vibrator)  context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        	resizeLeft = false;
        	resizeRight = false;
        	resizeTop = false;
        	resizeBottom = false;
        	bounds.inset(-resizeInset, -resizeInset);

        	layoutParams.x = bounds.centerX();
            layoutParams.y = bounds.centerY();
            layoutParams.width = bounds.width() ;
            layoutParams.height = bounds.height();
            
            windowManager.updateViewLayout(hostView, layoutParams);
        	invalidate();
        	
        	savePosition();
		}
	
		return true;
	}

	/**
	 * Called for each ACTION_DOWN the gesture detector does not claim: resets per-touch state,
	 * asks MainService to hide the notification bar, and queues the hold action.
	 */
	private boolean beginTouch(MotionEvent event) {
		touching = true;
		if (moving) {
			moving = false;
		}
		invalidate();
		
        Intent intent = new Intent(context.getApplicationContext(), MainService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("hide_notification_bar");
        context.startService(intent);
        
		consumed = false;
        // Start of the 200 ms window in which handleMove ignores movement.
        lastTouchTime = System.currentTimeMillis();
        resizeLeft = false;
        resizeRight = false;
        resizeTop = false;
        resizeBottom = false;

        // The flag flips instead of being set: a down while an earlier press is still pending
        // turns it off, so that press never fires, and its runnable is also removed below.
        longPressPending = !longPressPending;
    	handler.removeCallbacks(pressRunnable);
    	handler.removeCallbacks(holdRunnable);

    	handler.postDelayed(holdRunnable, longPressDelay);

    	// x and y are relative to the view, which includes the grab margin; with slop 90 a touch
    	// within 90 px of an edge selects it, so on a 200 px wide window x=40 selects left and
    	// x=170 selects right, and a corner touch selects two edges.
    	if (resizeMode) {
    		// Determine which edges are the touch closest to:
	        int x = (int) event.getX();
	        int y = (int) event.getY();
	        
	        final int width = layoutParams.width;
	        final int height = layoutParams.height;
	        final int slop = Math.abs(resizeInset * 3);
	        if (x < 0) { // beyond inset
	            resizeLeft = true;
	        }
	        if (x > bounds.width()) { // beyond inset
	            resizeRight = true;
	        }
	        if (y < 0) { // beyond inset
	           resizeTop = true;
	        }
	        if (y > bounds.height()) { // beyond inset
	          resizeBottom = true;
	        }
	        
	        // Check for touch slop near resizing edges
	        if (Math.abs(x) < slop) {
	          resizeLeft = true;
	        }
	        if (Math.abs(width - x) < slop) {
	         resizeRight = true;
	        }
	        if (Math.abs(y) < slop) {
	          resizeTop = true;
	        }
	        if (Math.abs(height - y) < slop) {
	          resizeBottom = true;
	        }
    	}

        return false;
	}

	/**
	 * Drags or resizes the window on ACTION_MOVE. Raw positions are shifted so the display center
	 * is zero: on a 1080-wide display rawX 540 gives cx 0.
	 */
	private boolean handleMove(MotionEvent event) {
    	if (consumed) {
    		return true;
    	}

    	int cx = (int) event.getRawX() - display.getWidth()/2;
		int cy = (int) event.getRawY() - display.getHeight()/2;

        float posMoveX = event.getRawX();
        float posMoveY = event.getRawY();
        
        float xDiff = downX - posMoveX;
        float yDiff = downY - posMoveY;

        // Outside resize mode movement only counts after 70 px from the down point (squared
        // distance 4900); resize mode reacts to any movement. In both cases the first 200 ms after
        // the down are ignored.
        if (resizeMode || xDiff*xDiff + yDiff*yDiff >= 7*7*100) {
        	if (System.currentTimeMillis() - lastTouchTime <= 200) { // ignore moves right after the touch down
        		return false;
        	}

	        if (resizeMode) {
	        	longPressPending = false;
	        	
	        	// Left wins over right and top over bottom when both edges of an axis were
	        	// selected, so only one edge per axis moves.
	        	boolean handled = false;
	        	boolean handledVertical = false;
		        if (resizeLeft) {
		          // The edge follows the finger unless the width would become minSize or less;
		          // then it stops minSize from the opposite edge. With minSize 135, right 400 and
		          // cx 300, left becomes 265.
		          bounds.left = bounds.right - cx > minSize ? cx : bounds.right - minSize;
		          
		          // Area cap: the width is cut back to maxArea divided by the height by moving the
		          // dragged edge.
		          if (bounds.height() * bounds.width() > maxArea) {
		        	  bounds.left =  bounds.right - maxArea/bounds.height();
		          }
		          
		          layoutParams.x = bounds.centerX();
		          layoutParams.width = bounds.width();
		          
		          handled = true;
		        }
		        if (!handled && resizeRight) {
		          bounds.right = cx - bounds.left > minSize ? cx : bounds.left + minSize;
		         
		          if (bounds.height() * bounds.width() > maxArea) {
		        	  bounds.right =  bounds.left + maxArea/bounds.height();
		          }

			      layoutParams.x = bounds.centerX();
			      layoutParams.width = bounds.width();
		        }
		        if (resizeTop) {
		          bounds.top = bounds.bottom - cy > minSize ? cy : bounds.bottom - minSize;
		          
		          if (bounds.height() * bounds.width() > maxArea) {
		        	  bounds.top =  bounds.bottom - maxArea/bounds.width();
		          }

		          layoutParams.y = bounds.centerY();
		          layoutParams.height = bounds.height();
		          handledVertical = true;
		        }
		        if (!handledVertical && resizeBottom) {
		          bounds.bottom = cy - bounds.top > minSize ? cy : bounds.top + minSize;
		         
		          if (bounds.height() * bounds.width() > maxArea) {
		        	  bounds.bottom =  bounds.top + maxArea/bounds.width();
		          }

			      layoutParams.y = bounds.centerY();
			      layoutParams.height = bounds.height();
		      }
		        
   		      windowManager.updateViewLayout(hostView, layoutParams);
	        } else {  			        
	            // A drag starts only if at least one axis may move; with both fixed the handle
	            // stays put and the hold can still fire.
	            if (!moving) {
	            	if (! (fixedWidth && fixedHeight)) {
	            		moving = true;
	            		invalidate();
	            	}
	            }
	            
	            // Starting a drag cancels the hold and clears the pending press, so releasing
	            // after a drag sends no command.
	            if (moving) {
	            	longPressPending = false;
	            	handler.removeCallbacks(holdRunnable);

	            	if (!fixedWidth) {
	            		// follow horizontally
			            bounds.left = cx - layoutParams.width/2;
			            bounds.right = cx + layoutParams.width/2;
	            	}

	            	if (!fixedHeight) {
	            		// follow vertically
				        bounds.top = cy - layoutParams.height/2;
				        bounds.bottom = cy + layoutParams.height/2;
					}
	
			        layoutParams.x = bounds.centerX();
			        layoutParams.y = bounds.centerY();
			        windowManager.updateViewLayout(hostView, layoutParams);
	            }
	        }

	        return true;
    	} else {
    		return true;
    	}
	}

    /**
     * Returns the same LayoutParams instance this view keeps mutating and passes to
     * updateViewLayout.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
    	return layoutParams;
    }
    
    WindowManager windowManager;
    long lastTouchTime = 0;
    
    /**
     * Raw screen coordinates of the last ACTION_DOWN, set in onTouchEvent; handleMove measures
     * drag distance from them.
     */
    public float downX = 0;
    public float downY = 0;
    
    
    /**
     * Handles ACTION_UP: ends and saves a drag, then queues the press action 200 ms later if
     * nothing claimed this touch; the hold action is always dropped since the finger is up.
     */
    private boolean handleRelease(MotionEvent event) {
        lastTouchTime = 0;
        
        boolean handled = false;
        if (moving) {
	        moving = false;
	        touching = false;

	        savePosition();
	        handled = true;
			invalidate();
		}

        if (longPressPending) {
        	handler.postDelayed(pressRunnable, 200);
        }
        
        handler.removeCallbacks(holdRunnable);
        
        return handled;
    }

	/**
	 * Writes left and top as whole percentages of the display size and width and height in pixels,
	 * synchronously via commit. Truncation loses detail: left 275 on a 1080-wide display is stored
	 * as 25 and restored as 270.
	 */
	private void savePosition() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

        int x = bounds.left * 100/ display.getWidth();
        int y = bounds.top * 100/ display.getHeight();
        
        int w = layoutParams.width;
        int h = layoutParams.height;
        
        editor.putInt(keyX, x);
		editor.putInt(keyY, y);
        
        editor.putInt(keyWidth, w);
        editor.putInt(keyHeight, h);
        
        editor.commit();
	}
	
	/**
	 * Returns to the default 130x130 size at the 50% position, recomputes the limits from the
	 * current display, then applies and saves.
	 */
	public void resetPosition() {
        Vibrator vibrator = (Vibrator)  context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        layoutParams.width = 130;
        layoutParams.height = 130;
        
        minSize = Math.min(display.getWidth(), display.getHeight())/8;
        maxArea = display.getWidth() * display.getHeight()/2;
        
        int p_center_x = 50;
        int p_center_y = 50;

        int center_x = display.getWidth() * p_center_x/100;
        int center_y = display.getHeight() * p_center_y/100;
        
    	bounds.set(center_x, center_y, center_x + layoutParams.width, center_y + layoutParams.height);

    	layoutParams.x = bounds.centerX();
        layoutParams.y = bounds.centerY();
        
        windowManager.updateViewLayout(hostView, layoutParams);   		
    	savePosition();
    	invalidate();
	}


	/**
	 * Called by the gesture detector on a quick release; ends any drag without sending a command,
	 * and returns false so onTouchEvent still routes ACTION_UP to handleRelease.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (moving) {
			moving = false;
			touching = false;

    		savePosition();

			invalidate();
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

	@Override
	public void onLongPress(MotionEvent e) {}

	/**
	 * Only when not dragging: cancels queued actions and picks a command by the dominant axis. The
	 * threshold is (100 - flingSensitivity) * 10 px/s, so sensitivity 40 gives 600: velocityX 800
	 * with a smaller vertical speed sends 21, -800 sends 20, downward sends 22, upward 23. Slower
	 * flings send nothing but still mark the touch consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!moving) {
	        handler.postDelayed(holdRunnable, longPressDelay);

			longPressPending = false;
			handler.removeCallbacks(pressRunnable);
			handler.removeCallbacks(holdRunnable);
			
	        consumed = true;
	
	        int sensitive = flingSensitivity;
	        int t =  100 - sensitive;
	        if (Math.abs(velocityX) > Math.abs(velocityY)) {
	        	if (velocityX > t*10) {
	        		sendCommand(21);
	        	} else if (velocityX < -t*10) {
	        		sendCommand(20);
	        	}
	        } else {
	        	if (velocityY > t*10) {
	        		sendCommand(22);
	        	} else if (velocityY < -t*10) {
	        		sendCommand(23);
	        	}
	        }
		}
		
		touching = false;
    	invalidate();
		
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) { return false; }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
	
	/**
	 * Draws in the view's own rectangle; this local bounds shadows the field, so the insets here
	 * change only what is drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		RectF bounds = new RectF(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());

		// The resize outline is drawn 30 px inside the window edge, at the handle's size before
		// the grab margin was added.
		if (resizeMode) {
			int inset = resizeInset;
			paint.setStrokeWidth(10);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff00ffff);	// cyan
			bounds.inset(-inset, -inset);
			canvas.drawRect(bounds, paint);
		}
		if (moving) {
			int inset = resizeInset;
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0x23ffff00);	// translucent yellow
			canvas.drawRoundRect(bounds, -inset, -inset, paint);
		}
		
		// While touched or pulsing, the image and background shrink by 6 px per side during a drag
		// and 4 px otherwise (30/5 and 30/7). Each pulse frame decrements pulseCount and requests
		// another draw, so three shrunken frames follow a command.
		if (!resizeMode && showHint) {
			if (touching || pulseCount > 0) {
				int inset = resizeInset;
				inset = moving ? -inset/5 : -inset/7;
				bounds.inset(inset, inset);
				
				if (pulseCount > 0) {
					pulseCount--;
					invalidate();
				}
			}
		}
		
		if (Color.alpha(backgroundColor) != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);
			canvas.drawRect(bounds, paint);
		}

		BitmapDrawable wbd = new BitmapDrawable(image);
		// Maps imageAlpha from percent to 0–255: 100 gives 255, 50 gives 127.
		wbd.setAlpha(imageAlpha * 255 / 100);
		
		wbd.setBounds((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom); 
		wbd.draw(canvas);
	}

	Paint paint = new Paint();
	private boolean touching;
	
	/**
	 * Asks MainService to open the launcher identified by launcherId with the given code, and is
	 * ignored in resize mode. Codes sent here: 20–23 for flings, 24 single press, 25 double tap,
	 * 26 hold.
	 */
	void sendCommand(int keycode) {
		if (!resizeMode) {
			actionSent = true;

			MainService.openLauncher(context, true, 0, launcherId, keycode);
			MainService.launcherOpen = true;
			pulseCount= 3;
			
			touching = false;
			invalidate();
		}
	}

	/**
	 * Grows the window by the grab margin on each side and turns on resize mode; calls while
	 * already resizing do nothing. A later tap (pressRunnable) or endTouch leaves the mode.
	 */
	public void enterResizeMode(){
		if (!resizeMode){
			Vibrator vibrator = (Vibrator)  context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			bounds.inset(resizeInset, resizeInset);
			layoutParams.x = bounds.centerX();
			layoutParams.y = bounds.centerY();
			layoutParams.width = bounds.width() ;
			layoutParams.height = bounds.height();

			windowManager.updateViewLayout(hostView, layoutParams);
			resizeMode = true;
			touching = false;
			invalidate();
		}
	}

	/**
	 * Called on the second down of a double tap; returning true makes onTouchEvent stop there, so
	 * beginTouch does not run for that down. Cancels the pending single press and the hold before
	 * sending 25.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
        handler.removeCallbacks(pressRunnable);
        handler.removeCallbacks(holdRunnable);
        longPressPending = false;
        consumed = true;

        if (!moving) {
			sendCommand(25);
		}
        
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Does nothing without a window manager. Each event goes to the gesture detector first, and
	 * only events it does not claim reach the handlers below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (windowManager != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				downX = event.getRawX();
				downY = event.getRawY();
				return beginTouch(event);
			}
			if (action == MotionEvent.ACTION_UP) {
				return handleRelease(event);
			}
			if (action == MotionEvent.ACTION_MOVE) {
				return handleMove(event);
			}
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
				return endTouch(event);
			}
		}
		return false;
	}

}
