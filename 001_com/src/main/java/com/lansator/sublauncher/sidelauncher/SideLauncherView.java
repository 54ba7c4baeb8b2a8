/*
 * Turns touches on the tile panel into tile focus, a long-press menu or one finish callback. The
 * SideLauncherView2 model hit-tests each touch. A press held 600 ms on one tile opens
 * MenuDialogActivity with that tile's data. Lifting on a tile, or outside all tiles, ends the
 * panel through finishAndLaunch, which calls the listener at most once. Drawing is handed to the
 * model: it does a full redraw only when the redraw flag is set, and frames are requested again
 * while its animation advances.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

/**
 * The tile grid of the launcher panel. SideLauncherView2 lays out and draws the tiles; this view
 * hands it the touches and reports the chosen tile through OnFinishListener.
 */
public class SideLauncherView extends View {

	/**
	 * For a release outside every tile, intent is null, itemIndex is -1 and itemType is 999.
	 */
	public interface OnFinishListener {
		void onFinish(Intent intent, boolean fromTile, int itemIndex, int itemType, int needConfirmation, int needRelaunchTile);
	}

	public interface OnPositionChangeListener {
		void onDragMove(int x, int y);
		void onDragEnd();
	}

	private static final int LONG_PRESS_MS = 600;

	private SideLauncherView2 model;
	private OnFinishListener finishListener;
	private OnPositionChangeListener positionListener;
	/**
	 * When true, the next onDraw asks the model for a full redraw. onDraw clears it after one
	 * draw.
	 */
	private boolean redraw = true;
	/**
	 * Set by the first finishAndLaunch. After that, touches are ignored and later finish calls do
	 * nothing.
	 */
	private boolean finished = false;
	/**
	 * The tile under the finger at ACTION_DOWN. It becomes -1 once the finger leaves that tile or
	 * the menu opens. The long-press runnable reads it.
	 */
	private int pressedTile = -1;
	/**
	 * Set when the long-press menu opens, so the following ACTION_UP does not launch the tile as
	 * well.
	 */
	private boolean menuOpened = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// 長押しでタイルのメニューを開く
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// If the model has been detached or there is no item at the pressed index, the long
			// press does nothing.
			ShortcutItem item = model == null ? null : model.getItemAt(pressedTile);
			if (item == null) {
				return;
			}
			Intent menu = new Intent(getContext(), MenuDialogActivity.class);
			menu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent target = item.getIntent();
			menu.putExtra("index", model.toAbsoluteIndex(pressedTile));
			menu.putExtra("packageName", target != null && target.getComponent() != null ? target.getComponent().getPackageName() : null);
			menu.putExtra("hasIntent", target != null);
			// The extras carry item fields under other names: count goes as bg_color, sort order
			// as needRelaunchTile and priority as needConfirmation. The finish call in
			// onTouchEvent passes them in the same way.
			menu.putExtra("bg_color", item.getCount());
			menu.putExtra("item_type", item.getType());
			menu.putExtra("needRelaunchTile", item.getSortOrder());
			menu.putExtra("needConfirmation", item.getPriority());
			menu.putExtra("cannot_confirm", target == null);
			// Clearing pressedTile and setting menuOpened before the menu starts keeps ACTION_UP
			// from launching the same tile.
			pressedTile = -1;
			menuOpened = true;
			getContext().startActivity(menu);
		}
	};

	public SideLauncherView(Context context, SideLauncherView2 model) {
		super(context);
		this.model = model;
	}

	public void setOnFinishListenter(OnFinishListener listener) {
		finishListener = listener;
	}

	public void setOnPositionChangeListenter(OnPositionChangeListener listener) {
		positionListener = listener;
	}

	public void setDisplayInfo(Display display) {
		redraw = true;
		invalidate();
	}

	public void setRedrawFlag(boolean flag) {
		redraw = flag;
		invalidate();
	}

	public SideLauncherView2 getItemView() {
		return model;
	}

	public void enterMenuMode() {
		if (model != null) {
			model.setEditMode(true);
		}
		setRedrawFlag(true);
	}

	public void detachItemView() {
		// Cancels a pending long press so that no menu opens after the model is dropped.
		handler.removeCallbacks(longPress);
		model = null;
	}

	/**
	 * Ends the panel once and tells the listener which item, if any, was chosen.
	 */
	public void finishAndLaunch(Intent intent, boolean animate, int delay, boolean fromTile, int itemIndex,
			int itemType, int needConfirmation, int needRelaunchTile) {
		// The long press is cancelled even on a repeated call, so no menu can open after the panel
		// has finished.
		handler.removeCallbacks(longPress);
		if (finished) {
			return;
		}
		finished = true;
		if (finishListener != null) {
			finishListener.onFinish(intent, fromTile, itemIndex, itemType, needConfirmation, needRelaunchTile);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (model != null) {
			model.draw(canvas, redraw);
			redraw = false;
			// Keeps asking for frames while the model reports more animation to run.
			if (model.advanceAnimation()) {
				postInvalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once finished or detached, the view stops consuming touches.
		if (model == null || finished) {
			return false;
		}
		int index = model.hitTest(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			menuOpened = false;
			pressedTile = index;
			model.setFocusedTile(index);
			handler.postDelayed(longPress, LONG_PRESS_MS);
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed tile cancels the long press. pressedTile stays -1 until the
			// next down.
			if (index != pressedTile) {
				handler.removeCallbacks(longPress);
				pressedTile = -1;
			}
			model.setFocusedTile(index);
			// Drags beyond the menu area are reported with the view-local x but the screen's raw
			// y.
			if (positionListener != null && model.isTouchBeyondMenu()) {
				positionListener.onDragMove((int) event.getX(), (int) event.getRawY());
			}
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPress);
			if (positionListener != null && model.isTouchBeyondMenu()) {
				positionListener.onDragEnd();
			}
			ShortcutItem item = model.getItemAt(index);
			if (menuOpened) {
				// the tile menu already took this press
			} else if (item != null) {
				finishAndLaunch(item.getIntent(), true, 0, true, model.toAbsoluteIndex(index),
						item.getType(), item.getPriority(), item.getSortOrder());
			} else if (index < 0) {
				finishAndLaunch(null, false, 0, true, -1, 999, 0, 0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			break;
		}
		// Every handled event asks for a full redraw, so focus changes are shown.
		setRedrawFlag(true);
		return true;
	}
}
