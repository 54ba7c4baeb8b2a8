/*
 * Draws a paged grid of shortcut tiles onto a Canvas and keeps the paging, focus, drag and edit
 * state behind it. The constructor reads colors, sizes, animation options and page names from the
 * default SharedPreferences. layoutTiles must then run with a Display before draw, hitTest,
 * setMenuWidth or any method that reads tiles, because it sets display, the tile sizes and the
 * per-page tile rectangles. All pages share one items list, where a tile's absolute index is
 * currentPage times the tiles per page plus its slot. Each draw call translates the canvas to the
 * menu origin, advances the slide animation one frame, and paints the grid, page name, tiles and
 * background icons, while advanceAnimation tells the caller whether another frame is wanted. In
 * edit mode moveItem and swapItems reorder the list, and saveItemIndexes writes the new order to
 * the registered_app table.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainReceiver;
import com.lansator.sublauncher.controller.MainService;

import java.util.ArrayList;

public class SideLauncherView2 {
	
	private int currentPage = 0;                    // Index of the page currently viewing
	/**
	 * Last page index, so there are maxPage + 1 pages; getPageCount returns this index, not the
	 * count.
	 */
	private int maxPage = 2;                        // Index of the last page
	private boolean showIcons = true;               // Show icon in the background ? 
	private int iconSize = 100;                     // Icon size
	private int columns = 6;                        // Number of columns of the grid
	private int rows = 3;                           // Number of rows of the grid 
	private Display display;                        // Display object
	/**
	 * Columns times rows, set by layoutTiles; it is also the length of tiles and the stride
	 * between pages in items.
	 */
	private int tilesPerPage = 12;                  // Number of tiles per page
	/**
	 * Per-page slot rectangles in menu-local coordinates, stored row by row from top to bottom and
	 * left to right; the centre row sits at y 0 and the other rows lie above and below it.
	 */
	private RectF[] tiles;                          // Array that holds each position of the cell
	/**
	 * focusedItemIndex and focusedPage keep the last non-negative focus, even after
	 * setFocusedTile(-1) clears focusedTile.
	 */
	private int focusedItemIndex = -1;              // Absolute index of the focused item
	private int focusedTile = -1;                   // Focused cell No. in the grid  
	private int focusedPage = 0;                    // The page with focused 
	/**
	 * Takes the first y passed to updateMenuPosition after construction, and is drawn as a guide
	 * line while dragging.
	 */
	private int dragStartY = -1;                    // First requested vertical position of the menu
	/**
	 * Set to twice the padding by layoutTiles, and clamped by setMenuWidth.
	 */
	private int menuWidth = 80;                     // Margin between the menu and the screen edge
	private int scrollOffsetX = 0;                  // Point to move the groove (X direction) 
	private int scrollOffsetY = 0;                  // Point to move the groove (Y-direction)
	private int pageCenterX = 0;                    // Horizontal center of the menu
	private int menuCenterY = 0;                    // Vertical center of the menu
	private int menuTop = 0;                        // Top end of the menu
	private int menuBottom = 0;                     // Bottom end of the menu
	private int tileWidth = 70;                     // Cell width
	private int tileHeight = 70;                    // Cell height
	/**
	 * Set by setScale and capped at 1 when layoutTiles sizes the tiles.
	 */
	private float scaleFactor = 1.0f;               // Scale rate
	/**
	 * Private and never reassigned here, so draw always takes the right-aligned origin.
	 */
	private boolean rightAligned = true;            // Right justified flag
	private boolean hasTileEdge = false;              // The edge present flag of the cell
	private float edgeThickness = 1.0f;             // Border width of the cell
	private Context context;                        // Context
	private int padding = 5;                        // Padding
	/**
	 * Holds every page's slots back to back; setItems and publishItems share this list by
	 * reference.
	 */
	private ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();    // List of shortcuts
	private boolean dragging = false;
	private boolean editMode = false;
	private boolean pressed = false;
	private boolean persistingOrder = false;
	private float gridTop = 0.0f;
	private float gridBottom = 0.0f;
	private float gridLeft = 0.0f;
	private float gridRight = 0.0f;
	private int dragOffset = 0;
	private float touchX = 0.0f;
	private float touchY = 0.0f;
	/**
	 * Frames left in which draw overlays the background icons at half alpha; set by setDragging,
	 * setEditMode and setSaveEnabled.
	 */
	private int flashFrames = 0;
	private boolean pageChanging = false;
	private boolean pageSwitching = false;
	private int backgroundColor;
	private int tileColor;
	private int tileEdgeColor;
	private float titleSize = 10.0f;
	private float pageTextSize = 10.0f;
	private int titleColor;
	private int pageColor;
	private int itemBackgroundColor;
	private boolean hasItemBackground = false;
	private int itemSelectColor;
	private boolean hasItemEdge = false;
	private int itemEdgeColor;
	private int itemEdgeWidth = 2;
	private boolean enlargeSelected = false;
	private float titleAdjust = 0;
	private int selectedMaskColor = 0;
	private boolean noTitle = false;
	private boolean lowerTitle = false;
	/**
	 * animationFrames counts down once per draw while an opening or page slide is shown;
	 * animationDivisor and the speed values scale the offset of each frame.
	 */
	private int animationFrames = 0;
	private int animationDivisor = 0;
	private boolean menuAnimation = false;
	private boolean lightIgnition = false;
	private boolean pageAnimation = false;
	private boolean pageForward = true;
	private int animationSpeed = 0;
	private int pageAnimationSpeed = 0;
	private int viewIconSizeFactor = 80;
	private int pageSwitchColor = 0xFF00FF00;
	private boolean showPageSwitch = true;
	private int pageJumpColor = 0xFF00FFFF;
	private boolean showPageJump = true;
	/**
	 * Extra frames that advanceAnimation reports after all slide and flash frames run out; reset
	 * to 2 whenever a slide starts.
	 */
	private int bounceCount = 0;
	private boolean ecoMode = false;
	private boolean menuPositionFix = false;
	private boolean autoSizeDisabled = false;
	/**
	 * tileRect, scratchRect and the two Paints are reused across draw calls, and their state
	 * carries over from one drawing step to the next, so each step sets the style, color and
	 * stroke it needs.
	 */
	private RectF tileRect = null;
	private RectF scratchRect = null;
	private Paint fillPaint = null;
	private Paint textPaint = null;
	private float cornerRadius = 10.0f;
	private boolean noFocus = false;
	private boolean noPage = false;
	private boolean backgroundImageEnabled = false;
	/**
	 * One name per page, or null when page names are turned off.
	 */
	private String[] pageNames = null;
	/**
	 * Screen position of the menu origin from the last draw, including scroll and animation
	 * offsets; hitTest subtracts it to get menu-local coordinates.
	 */
	private int originX;                            // Drawing origin of the menu (X direction)
	private int originY;                            // Drawing origin of the menu (Y direction)
	private float density;

	/**
	 * Opened and closed within saveItemIndexes.
	 */
	RegisteredAppDbHelper dbHelper = null;
	SQLiteDatabase database = null;
	
	/**
	 * Decoded the first time an empty tile is drawn, then reused.
	 */
	private BitmapDrawable placeholderIcon;
	
	/**
	 * Reads every display option once, so later preference changes take effect only in a new
	 * instance.
	 */
	public SideLauncherView2(Context context) {
		this.context = context;
		dragging = false;
		editMode = false;
		persistingOrder = false;
		pageChanging = false;
		pageSwitching = false;
		// Maximum page display number
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-numeric value makes Integer.parseInt throw, so construction fails; a value of 0 or
		// less leaves a single page after the clamp below.
		String max_page_count = prefs.getString("sidelauncher_max_page_count", "2");
		maxPage = Integer.parseInt(max_page_count) - 1;      // (last page index)
		maxPage = maxPage < 0 ? 0 : maxPage;
		tileRect = new RectF();                              // Do not allocate every onDraw
		scratchRect = new RectF();                           // do not allocate every onDraw
		fillPaint = new Paint();                             // Allocation of drawing tools
		textPaint = new Paint();                             // Allocation of drawing tools
		// ----- Read preference settings value
		menuPositionFix = prefs.getBoolean("sidelauncher_menu_position_fix", true);
		backgroundColor = prefs.getInt("sidelauncher_background_color", 0xDF000000);
		noTitle = prefs.getBoolean("sidelauncher_no_title", false);
		lowerTitle = prefs.getBoolean("sidelauncher_lower_title", false);
		titleColor = prefs.getInt("sidelauncher_title_color", 0xFFFFFFFF);
		int _ts = prefs.getInt("sidelauncher_title_size", 25);
		// A stored size of 25 gives 10, which layoutTiles then multiplies by the scaled density.
		// With titles off it is 0, so tiles get no title band.
		titleSize = !noTitle ?((float)_ts * 4.0f / 10.0f) : 0.0f;
		titleAdjust = prefs.getInt("sidelauncher_title_selected_adjust", 0);
		selectedMaskColor = prefs.getInt("sidelauncher_item_selected_mask_color", 0x0);
		
		enlargeSelected = prefs.getBoolean("sidelauncher_enlarge_selected_item", false);
		pageSwitchColor = prefs.getInt("sidelauncher_page_switch_color", 0x0000FF00);
		// The alpha byte of a stored color doubles as its on/off switch, so a fully transparent
		// color disables the effect. The same rule is used for the page jump glow, tile edge, item
		// background and item edge below.
		showPageSwitch = Color.alpha(pageSwitchColor) == 0 ? false : true;
		pageJumpColor = prefs.getInt("sidelauncher_page_jump_color", 0x0000FFFF);
		showPageJump = Color.alpha(pageJumpColor) == 0 ? false : true;
		noPage = prefs.getBoolean("sidelauncher_no_page", false);
		pageColor = prefs.getInt("sidelauncher_page_color", 0x33FFFFFF);
		int _ps = prefs.getInt("sidelauncher_page_size", 25);
		pageTextSize = !noPage ? ((float)_ps * 4.0f / 10.0f) : 0.0f;
		tileColor = prefs.getInt("sidelauncher_tile_color", 0x586666AE);
		tileEdgeColor = prefs.getInt("sidelauncher_tileedge_color", 0x000033FF);
		hasTileEdge = Color.alpha(tileEdgeColor) == 0 ? false : true;
		// Cell edge width
		int _t = prefs.getInt("sidelauncher_tileedge_thickness", 12);
		// Stored in quarter steps: the default 12 gives a 3 px edge.
		edgeThickness = (float)_t * 0.25f;
		itemBackgroundColor = prefs.getInt("sidelauncher_item_background_color", 0x0);
		hasItemBackground = Color.alpha(itemBackgroundColor) == 0 ? false : true;
		itemSelectColor = prefs.getInt("sidelauncher_item_select_color", 0x99FFFF00);
		itemEdgeColor = prefs.getInt("sidelauncher_item_edge_color", 0x0);
		hasItemEdge = Color.alpha(itemEdgeColor) == 0 ? false : true;
		dragStartY = -1;
		showIcons = prefs.getBoolean("sidelauncher_background_icon", false);
		// Icon scale
		iconSize = prefs.getInt("sidelauncher_background_icon_size", 60) + 10;
		// Animation
		menuAnimation = prefs.getBoolean("sidelauncher_menu_animation", false);
		// Keeps the tiles hidden while the opening slide runs, so only the grid and page name move
		// in.
		lightIgnition = prefs.getBoolean("sidelauncher_menu_animation_light_ignition", false);
		// Inverted so that a higher preference means fewer frames: the default 9 gives speed 1, so
		// the opening slide lasts 2 frames. pageAnimationSpeed below is derived the same way.
		animationSpeed = 10 - prefs.getInt("sidelauncher_animation_speed", 9);
		// Animation when switching between pages
		pageAnimation = prefs.getBoolean("sidelauncher_menu_animation_page", true);
		pageAnimationSpeed = 10 - prefs.getInt("sidelauncher_animation_page_speed", 9);
		
		// Starts the opening slide on the first draw calls.
		animationFrames = animationSpeed + 1;
		bounceCount = 2;
		animationDivisor = 5;
		// Reduction rate of the icon size displayed on a cell
		viewIconSizeFactor = prefs.getInt("sidelauncher_view_icon_size_factor", 75) + 20;
		// Wallpaper
		backgroundImageEnabled = prefs.getBoolean("sidelauncher_background_image_enable", false);
		// Menu scroll position
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		// Cell automatic size adjustment
		autoSizeDisabled = prefs.getBoolean("sidelauncher_launcher_tile_disable_auto_size", false);
		// Eco Mode
		int thresh = prefs.getInt("sidelauncher_ecomode_battery_threshold", 30);
		// The battery level is read only here. When it is at or below the threshold, eco mode
		// turns off the edges, item backgrounds, background icons, animations and glows for the
		// life of this instance.
		int battery_level = MainReceiver.batteryLevel;
		if (battery_level <= thresh) {
			ecoMode = true;
			hasItemEdge = false;
			hasItemBackground = false;
			hasTileEdge = false;
			showIcons = false;
			menuAnimation = false;
			pageAnimation = false;
			showPageJump = false;
			showPageSwitch = false;
		}
		// Page names
		if (!noPage) {
			// Keys and default names exist for the first 20 pages; any later page keeps the empty
			// key and gets an empty name.
			pageNames = new String[maxPage + 1];
			if (pageNames != null) {
				for (int i=0; i<pageNames.length; i++) {
					int no = i + 1;
					String key = "";
					String df = "";
					switch (no) {
					case 1: key = "sidelauncher_page_name_1";  df = "Page 1"; break;
					case 2: key = "sidelauncher_page_name_0";  df = "Page 2"; break;
					case 3: key = "sidelauncher_page_name_3";  df = "Page 3"; break;
					case 4: key = "sidelauncher_page_name_4";  df = "Page 4"; break;
					case 5: key = "sidelauncher_page_name_5";  df = "Page 5"; break;
					case 6: key = "sidelauncher_page_name_6";  df = "Page 6"; break;
					case 7: key = "sidelauncher_page_name_7";  df = "Page 7"; break;
					case 8: key = "sidelauncher_page_name_8";  df = "Page 8"; break;
					case 9: key = "sidelauncher_page_name_9";  df = "Page 9"; break;
					case 10: key = "sidelauncher_page_name_10";  df = "Page 10"; break;
					case 11: key = "sidelauncher_page_name_11";  df = "Page 11"; break;
					case 12: key = "sidelauncher_page_name_12";  df = "Page 12"; break;
					case 13: key = "sidelauncher_page_name_13";  df = "Page 13"; break;
					case 14: key = "sidelauncher_page_name_14";  df = "Page 14"; break;
					case 15: key = "sidelauncher_page_name_15";  df = "Page 15"; break;
					case 16: key = "sidelauncher_page_name_16";  df = "Page 16"; break;
					case 17: key = "sidelauncher_page_name_17";  df = "Page 17"; break;
					case 18: key = "sidelauncher_page_name_18";  df = "Page 18"; break;
					case 19: key = "sidelauncher_page_name_19";  df = "Page 19"; break;
					case 20: key = "sidelauncher_page_name_20";  df = "Page 20"; break;
					}
					// Pages without a preference key get an empty name
					String name = key.length() > 0 ? prefs.getString(key, df) : "";
					pageNames[i] = name;
				}
			}
		}
	}

	/**
	 * Compares the last touch from hitTest with the horizontal middle of the grid box and is true
	 * when the touch lies to the right of it. Example: a grid from 10 to 1080 with padding 5 gives
	 * a middle of (10 + 1080 + 10) / 2 = 550.
	 */
	public boolean isTouchBeyondMenu(){
		int menu_width = (int)((gridLeft + gridRight + padding * 2) / 2.0f);
        return touchX > menu_width ? true : false;
	}
	
	public int getMenuWidth(){
		return menuWidth;
	}
	
	/**
	 * Advances one page with wraparound to page 0, saves it and resets scrolling. pageForward
	 * false makes draw start the slide offset to the right of the resting position. pageChanging
	 * is not set here, so which slide draw shows depends on setPageAnimating. In edit mode the
	 * slide lasts 2 frames.
	 */
	public void goToNextPage(){
		animationFrames = (editMode ? 1 : pageAnimationSpeed) + 1;
		bounceCount = 2;
		animationDivisor = 5;
		pageForward = false;                           // Advance the page
		currentPage++;
		currentPage = currentPage > maxPage ? 0 : currentPage;
		// Save the number of the current page
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sidelauncher_current_page", currentPage);
		// commit writes synchronously, so the saved page is in place before layoutTiles can read
		// it back.
		editor.commit();
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		pageSwitching = false;
	}
	
	/**
	 * Returns whether the caller should draw another frame: true while slide or flash frames
	 * remain, then true twice more while bounceCount runs out, and always true in edit mode so the
	 * pulsing icons keep moving.
	 */
	public boolean advanceAnimation() {
		boolean available = (animationFrames > 0 || flashFrames > 0) ? true : false;
		if (!available && bounceCount > 0) {
			bounceCount--;
			available = true;
		}
		return !editMode ? available : true;
	}
	
	/**
	 * Tests the last hitTest point against the box drawGrid paints: the grid bounds widened by
	 * twice the padding at the top, bottom and right.
	 */
	public boolean isTouchInGrid(){
		RectF rect = new RectF();
		rect.top = gridTop - padding * 2;
		rect.bottom = gridBottom + padding * 2;
		rect.left = gridLeft;
		rect.right = gridRight + padding * 2;
        return rect.contains(touchX, touchY);
	}
	
	/**
	 * Jumps straight to a page, clamped to 0..maxPage. pageSwitching true makes draw slide the
	 * menu vertically, and with pageForward true the menu starts above its rest position and drops
	 * into place. In edit mode the slide lasts 2 frames forward and 1 backward. Focus is cleared,
	 * which needs tiles from layoutTiles.
	 */
	public void setCurrentPage(int page){
		if (page < 0) page = 0;
		if (page > maxPage) page = maxPage;
		pageChanging = true;
		pageSwitching = true;
		pageForward = true;
		int speed = pageAnimationSpeed;
		if (page >= currentPage) {
			currentPage = page;
			currentPage = currentPage > maxPage ? 0 : currentPage;              // Transfer without animation in the case of editing mode
			speed = editMode ? 1 : pageAnimationSpeed;
		} else if (page < currentPage) {
			currentPage = page;
			currentPage = currentPage < 0 ? maxPage : currentPage;
			speed = editMode ? 0 : pageAnimationSpeed;
		}
		animationFrames = speed + 1;
		bounceCount = 2;
		animationDivisor = 5;
		// Preservation of the current page
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sidelauncher_current_page", currentPage);
		editor.commit();
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		setFocusedTile(-1);
	}
	
	/**
	 * Moves the item at absolute index from to slot to of the current page. If the target slot is
	 * not loaded, or the source is on the current page, the two are swapped. Otherwise the source
	 * slot is left holding an empty ShortcutItem, the empty slot nearest the target is removed,
	 * and the item is inserted at the target. Only the entries between that gap and the target
	 * shift by one, and the list keeps its length.
	 */
	public void moveItem(int from, int to) {
		int page_end = (currentPage + 1) * tiles.length - 1;
		int page_start = (currentPage * tiles.length);
		int to_index_org = (tiles.length * currentPage + to);
		int to_index = to_index_org;
		if (from < 0 || to < 0 || from < 0 || to_index < 0) return;
		if(from == to_index) return;
		if(from >= items.size() || to_index >= items.size() || from == to_index) return;
		if (!items.get(to_index).isLoaded()){
			// If the destination is not registered, swap to
			swapItems(from,to);
			return;
		} 
		
		if (from >= page_start && from <= page_end) {
			// If the source drag drop in the same page, I swap over
			swapItems(from,to);
			return;
		}
		ShortcutItem shortcutItem = items.get(from);
		if (shortcutItem.isLoaded()) {
			// Shortcut to temp
			items.set(from, new ShortcutItem());
			// Farthest distance from the target to either page edge, so the loop below reaches
			// every slot of the page. Example: 18 slots, page 1 spanning 18..35 and target 20 give
			// max(2, 15) = 15.
			int end = Math.max((to_index - page_start), (page_end - to_index));
			boolean removed = false;

			// Look for an empty slot on the current page, nearest first
			for (int i=1 ; i <= end; i++){
				// At each distance the slot below the target is checked before the one above, so a
				// tie goes to the lower index.
				int test = to_index - i;
				if ((test >= page_start) && !items.get(test).isLoaded()) {
					items.remove(test);
					removed = true;
					break;
				}
				test = to_index + i;
				if ((test <= page_end) && !items.get(test).isLoaded()) {
					items.remove(test);
					removed = true;
					break;
				}
			}
			if (!removed) {
				// Look for an empty slot outside the current page
				int outer_end = Math.max(page_start, items.size() - 1 - page_end);
				for (int i=1 ; i <= outer_end; i++){
					int test = page_start - i;
					if ((test >= 0) && !items.get(test).isLoaded()) {
						items.remove(test);
						removed = true;
						break;
					}
					test = page_end + i;
					if ((test <= items.size() - 1) && !items.get(test).isLoaded()) {
						items.remove(test);
						removed = true;
						break;
					}
				}
			}
			if (!removed) {
				// No empty slot: put the item back
				items.set(from, shortcutItem);
				return;
			}
		} else {
			// An unloaded source is dropped from its position instead of leaving a placeholder
			// behind.
			items.remove(from);
		}

		// Uses the target index computed before any removal. Example: target 20 with an empty slot
		// at 22: removing 22 and inserting at 20 moves the items at 20 and 21 to 21 and 22, and
		// later items keep their places.
		items.add(to_index_org, shortcutItem);
	}
	
	/**
	 * Persists the current order when persistingOrder is set. Each item's getIndex still holds the
	 * position it had at the last renumbering, so each row's stored local_index is matched to the
	 * item carrying that index and rewritten with the item's current list position.
	 * updateItemIndexes must run after the update, because it overwrites the old positions the
	 * matching relies on.
	 */
	public void saveItemIndexes() {
		if (persistingOrder) {
			dbHelper = new RegisteredAppDbHelper(context);
			if (database == null || (database != null && !database.isOpen())) {
				// If the database can't be opened, the method returns without renumbering, so the
				// old positions stay in place for the next attempt.
				try {
					database = dbHelper.getWritableDatabase();
				} catch (SQLiteException e) {
					dbHelper.close();
					return;
				}
			}
			// All updates run in one transaction; if anything throws, setTransactionSuccessful is
			// not reached and endTransaction rolls the changes back.
			database.beginTransaction();
			try {
				Cursor c = null;
				try {
					c = database.query("registered_app", new String[] { "_id", "local_index" },
							null, null, null, null, "local_index asc");
					if (c != null) {
						if (c.moveToFirst()) {
							int nrow = c.getCount();
							for (int i=0; i<nrow; i++) {
								String _id = c.getString(c.getColumnIndex("_id"));
								int column = c.getInt(c.getColumnIndex("local_index"));
								// Rows whose stored index is past the end of the list keep their
								// value.
								if (column < items.size()) {
									int to = 0;
									for (to=0; to<items.size(); to++) {
										if (column == items.get(to).getIndex()) {
											ContentValues cv = new ContentValues();
											cv.put("local_index", to);
											database.update("registered_app", cv, "_id=?", new String[] { _id });
										}
									}
								}
								c.moveToNext();
							}
						}
					}
				} finally {
					if (c != null) c.close();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			if (dbHelper != null) {
				// Close the database
				dbHelper.close();
				dbHelper = null;
			}
			
			// The variable that is set when index database has been updated
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("sidelauncher_db_updated_flag", true);
			editor.commit();
			// Reflected on the index
			updateItemIndexes();
		} else {
			// The array has been reconstructed : Also reflected to the index
			updateItemIndexes();
		}
	}
	
	/**
	 * Hands the live list to MainService.itemCache, so later edits to it are visible there; a
	 * later setItems replaces only this class's reference.
	 */
	public void publishItems() {
		MainService.itemCache = items;
	}
	
	public void setPageForward(boolean _forward){
		pageForward = _forward;
	}
	
	/**
	 * Sets the vertical centre of the menu from y, clamped so the whole grid stays on the display,
	 * and keeps the first y seen as dragStartY. Unless dragging or menuPositionFix is set, a
	 * stored fraction of the display height for the current orientation is added first.
	 */
	public void updateMenuPosition(int y) {
		int display_h = display.getHeight();
		if (dragStartY < 0) dragStartY = y;
		// Apply the user adjustment of the vertical position unless dragging
		if (!dragging) {
			int adjust = 0;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (!menuPositionFix) {
				int rotation = display.getRotation();
				adjust = (int)(prefs.getFloat(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180
						? "sidelauncher_view_y_position_adjust_landscape"
						: "sidelauncher_view_y_position_adjust_portrait", 0.0f) * display.getHeight());
			}
			y += adjust;
		}
		// Limit the screen range.
		final int cell_height = (int)Math.abs(gridBottom - gridTop) / 2 + padding * 2;  // Rod half the height
		int upper = cell_height;
		int lower = cell_height;
		if ((rows % 2 == 0)) {
			upper = cell_height + (tileHeight / 2);
			lower = cell_height - (tileHeight / 2);
		}
		if (y - upper < 0) y = upper;
		else
		if (y + lower > display_h) y = display_h - lower;
		menuCenterY = y;
		menuTop = y - upper;
		menuBottom = y + lower;
	}
	
	public void setRows(int _num){
		rows = _num;                   // Number of lines
	}
	
	public void setColumns(int _num){
		columns = _num;     //  Columns
	}
	
	/**
	 * Sets display, sizes the tiles, builds tiles and picks the starting page. A _page of -1 or -2
	 * restores the saved page, and only -2 overrides the start-on-first-page preference; any other
	 * value is capped at maxPage.
	 */
	public void layoutTiles(Display _display, int _page) {
		display = _display;
		context.getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		density = metrics.scaledDensity;
		// Turns the preference-based title size into pixels using the scaled density.
		titleSize = titleSize*density;
		// Automatic adjustment of the cell size
		if(!autoSizeDisabled){
			// Shorter size
			int ss = Math.min(metrics.widthPixels, metrics.heightPixels);
			// Scale scale (not more than 100%)
			float scale_factor = Math.min(scaleFactor,1.0f);
			// cell size
			tileWidth = (int)(((float)ss * scale_factor) / (float)Math.max(columns,rows));
			// Second scale pass, with a floor of 6% of the shorter side. Example: 1080 px shorter
			// side, scale 1, 6 columns and 3 rows: 1080 / 6 = 180, above the 64 px floor, so
			// tileWidth is 180 and tileHeight is 180 plus the title size.
			tileWidth = Math.max((int)(((float)tileWidth * scale_factor)), (int)((float)ss * 0.06f));
			tileHeight = tileWidth + (int)titleSize;
		} else {                   // Automatic adjusting ratio : Fixed
			// Fixed ratio: portrait divides the width by the columns and landscape divides the
			// height by the rows, each with a floor of 10% of that side, and the title band is
			// added to or taken from the other dimension.
			int ss = Math.min(metrics.widthPixels, metrics.heightPixels);
			// Scale 
			float scale_factor = Math.min(scaleFactor,1.0f);
			// Vertical screen
			if(metrics.widthPixels < metrics.heightPixels){
				// Cell size
				tileWidth = (int)(((float)metrics.widthPixels * scale_factor) / (float)columns);
				tileWidth = Math.max(tileWidth, (int)((float)metrics.widthPixels * 0.1f));
				tileHeight = tileWidth + (int)titleSize;
			} else {
				// Horizontal screen
				tileHeight = (int)(((float)metrics.heightPixels * scale_factor) / (float)rows);
				tileHeight = Math.max(tileHeight, (int)((float)metrics.heightPixels * 0.1f));
				tileWidth = tileHeight - (int)titleSize;
			}
		}
		// Menu width
		menuWidth = (int) ((padding) * 2);
		// Screen (vertical) center
		menuCenterY = display.getHeight() / 2;
		// Create a cell array
		tilesPerPage = columns * rows;
		// Slot rectangles are rebuilt here, so new row and column counts take effect only after
		// this call.
		tiles = new RectF[tilesPerPage];
		// Automatic sizing adjusts : 
		if (!autoSizeDisabled) {
			// Determination of the screen width if not fit on the screen, adjust the cell size again
			int dw = display.getWidth();
			int dh = display.getHeight();
			int ds = Math.min(dw,dh);
			// If does not fit in the horizontal direction
			if (((tileWidth * columns) + menuWidth) > dw) {
				tileWidth = (ds - menuWidth) / columns;
				tileHeight = tileWidth + (int)titleSize;
			}
			// If does not fit in the vertical direction
			if ((tileHeight * rows) > dh) {
				tileHeight = (ds - (padding * 2)) / rows;
				tileWidth = tileHeight - (int)titleSize;
			}
		}
		// Calculate the position of each cell
		RectF[] tiles_temp = new RectF[tilesPerPage];
		// The first pass places rows outward from the centre row at y 0, in the order centre,
		// above, below, two above, two below, because d flips sign and the step grows by one tile
		// each time. Example with tile height 210: tops 0, -210, 210, -420, 420.
		int r = 0;
		int left = 0;
		int top = 0;
		int d = 1;
		for(int i=0; i<tilesPerPage; i++){
			// Line break: rows alternate above and below the first row
			if (i != 0 && (i % columns) == 0) {
				r++;
				d = top >= 0 ? -1 : 1; 
				top += (d * (tileHeight * r));      // Y axis
				left = 0;                           // X axis
			}
			// Coordinates of each grid
			int center = left*tileWidth+(tileWidth/2)+padding;
			// A column starts at left × tileWidth; the cell is inset by twice the padding on the
			// left and not at all on the right, which leaves a 2 × padding gap between neighbours.
			// Example: width 100 and padding 5 put column 0 at 10..100 and column 1 at 110..200.
			RectF area = new RectF();
			area.top = top + padding;
			area.bottom = top + tileHeight - padding;           //  -padding : Spacing
			area.left = center - (tileWidth / 2) + padding;
			area.right = center + (tileWidth / 2) - padding;
			tiles_temp[i] = area;
			left++;
			// Evaluation of the rectangle area
			gridTop = Math.min(gridTop, area.top);                 // Upper edge of the cell array
			gridBottom = Math.max(gridBottom, area.bottom);        // Bottom edge of the cell array
			gridLeft = Math.min(gridLeft, area.left);              // Left edge of the cell array
			gridRight = Math.max(gridRight, area.right);            // Right edge of the cell array
		}

		// Recalculation of the array position : 中 centre, 左 left, 右 right
		int ci = tilesPerPage - ((rows % 2 == 0) ? columns : (columns * 2));
		int cx = (int)(rows / 2);
		int index = 0;
		for (int y=0; y<rows; y++) {
			for (int x=0; x<columns; x++) {
				int di;
				if (y < cx)      di = Math.abs(ci - ((y * 2) * columns) + x);        // 上　Up
				else if (y == cx) di = x;                                           // 中央　Center
				else if (y > cx)  di = ((y - cx) * 2) * columns + x;                // 下　Down
				else              di = 0;
				// Copies the rectangle so tiles shares no objects with the temporary array.
				RectF cell = new RectF(tiles_temp[di]);
				tiles[index] = cell; 
				index++;
			}
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("sidelauncher_start_page_first", false) && _page != -2) {
			currentPage = 0;
		} else {
			currentPage = (_page == -1 || _page == -2) ? prefs.getInt("sidelauncher_current_page", 0) : (_page < maxPage ? _page : maxPage);      // Last specified value
		}
	}
	
	public void setPageAnimating(boolean flag) {
		pageChanging = flag;
	}
	
	/**
	 * Renumbers every item with its list position; saveItemIndexes uses these numbers as the old
	 * positions.
	 */
	public void updateItemIndexes(){
		final int N = items.size();
		for(int i=0; i< N; i++){
			ShortcutItem item = items.get(i);
			item.setIndex(i);
		}
	}
	
	/**
	 * Also queues one flash frame.
	 */
	public void setDragging(boolean dragging){
		this.dragging = dragging;
		flashFrames = 1;
	}
	
	/**
	 * When focus moves to a different tile the lift offset restarts, at the tile height in edit
	 * mode and at 0 otherwise. A negative index marks no focus without touching focusedItemIndex
	 * or focusedPage.
	 */
	public void setFocusedTile(int index){
		if (focusedTile != index) {
			if (editMode) dragOffset = tileHeight;
			else dragOffset = 0;
		}
		noFocus = index == -1 ? true : false;
		focusedTile  = index;
		int count = tiles.length;
		if (focusedTile > -1) {
			focusedItemIndex = focusedTile + (count * currentPage);
			focusedPage = currentPage;
		}
	}
	
	/**
	 * Entering edit mode sets pressed, which draws the lifted tile in the lighter orange until
	 * setSaveEnabled clears it.
	 */
	public void setEditMode(boolean flag) {
		if (editMode == false && flag == true) pressed = true;
		editMode = flag;
		flashFrames = 1;
		// Keep editing mode off the scroll offset
		if (editMode) {
			scrollOffsetX = 0;
			scrollOffsetY = 0;
		}
	}
	
	/**
	 * Turning saving on queues three flash frames; any call clears pressed.
	 */
	public void setSaveEnabled(boolean flag) {
		if (!persistingOrder && flag) {
			flashFrames = 3;
		}
		persistingOrder = flag;
		pressed = false;
	}
	
	/**
	 * A null item is ignored, and an index outside the list appends the item at the end rather
	 * than at that position.
	 */
	public void setItem(int index, ShortcutItem item) {
		if (item == null) return;
		if (index >= 0 && index < items.size()) {
			items.set(index, item);
		} else {
			addItem(item);
		}
		if (index >= 0) items.size();
	}
	
	public void setItems(ArrayList<ShortcutItem> items) {
		this.items = items;
	}
	
	public void setScale(float scale_factor){
		
		scaleFactor = scale_factor;
	}
	
	/**
	 * Clamps the margin between twice the padding and the room left beside the grid; needs display
	 * from layoutTiles.
	 */
	public void setMenuWidth(int width){
		int disp_width = display.getWidth();
		if (width > disp_width - (columns * tileWidth)){
			width = disp_width - (columns * tileWidth);
		} else 
		if (width < (padding * 2)){
			width = (padding * 2);
		}
		
		menuWidth = width;
	}
	
	/**
	 * from is an absolute index and to is a slot on the current page. Both items pass through
	 * ShortcutItem.copy before setItem writes them back crosswise; an out-of-range pair, or one
	 * where both indexes are equal, does nothing.
	 */
	public void swapItems(int from, int to){
		to = (currentPage * tiles.length) + to;
		if (from < 0 || to < 0 || from < 0 || to < 0) return;
		if(from >= items.size() || to >= items.size() || from == to) return;
		
		ShortcutItem item_from = items.get(from);
		ShortcutItem item_to = items.get(to);
		item_to = ShortcutItem.copy(item_to);
		item_from = ShortcutItem.copy(item_from);
		setItem(from, item_to);
		setItem(to, item_from);
	}
	
	/**
	 * Drops one character at a time and appends three dots until the measured width fits, so text
	 * that never fits ends as the dots alone. Null or empty text, or a null paint, is returned
	 * unchanged, and text that already fits gets no dots.
	 */
	public String ellipsize(Paint paint, String text, double width) {
		if (paint != null && text != null && text.length() > 0) {
			float text_width = paint.measureText(text);
			String temp = text;
			while (text_width > width && temp.length() > 0) {
				try {
					temp = temp.substring(0, temp.length() - 1);
				} catch (StringIndexOutOfBoundsException e) {
					temp = "";
				}
				text = temp + "...";
				text_width = paint.measureText(text);
			}
		}
		return text;
	}
	
	/**
	 * Scroll offsets are added to the origin in each draw, and are reset by page changes and by
	 * entering edit mode.
	 */
	public void addScrollX(int scroll_to_x){
		scrollOffsetX += scroll_to_x;
	}
	
	public void addScrollY(int scroll_to_y){
		scrollOffsetY += scroll_to_y;
	}
	
	public void addItem(ShortcutItem item){
		items.add(item);
	}
	
	/**
	 * Grows the margin through setMenuWidth, so the same clamp applies.
	 */
	public void growMenuWidth(int grow_width){
		setMenuWidth(menuWidth + grow_width);
	}

	/**
	 * Mirror of goToNextPage: moves back one page with wraparound to maxPage, and pageForward true
	 * starts the slide offset to the left. In edit mode the slide lasts a single frame.
	 */
	public void previousPage(){
		animationFrames = (editMode ? 0 : pageAnimationSpeed) + 1;
		bounceCount = 2;
		animationDivisor = 5;
		pageForward = true;
		currentPage--;
		currentPage = currentPage < 0 ? maxPage : currentPage;
		// Save the number of the current page
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sidelauncher_current_page", currentPage);
		editor.commit();
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		pageSwitching = false;
	}
	
	/**
	 * Frame order matters: the canvas is cleared, the origin is set and animated, and everything
	 * after translate is drawn in menu-local coordinates, so the tiles and hitTest share one
	 * coordinate system. save and restore keep the translation from reaching the caller's canvas.
	 */
	public void draw(Canvas canvas, boolean update) {
		canvas.save();
		if (!backgroundImageEnabled) {
			// Line tone when dragging
			int bgColor = backgroundColor;
			// Keeps the configured alpha but replaces the color: blue while dragging, and a fixed
			// dark color in edit mode.
			if (dragging) {
				bgColor = Color.argb(Color.alpha(bgColor), 0x0, 0x0, 0xFF);
			} else 
			if (editMode) bgColor = Color.argb(Color.alpha(bgColor), 0x0F, 0x07, 0x1B);
			// CLEAR resets every pixel first, so a translucent background does not build up over
			// frames.
			canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);          // Clear to 0
			canvas.drawColor(bgColor);
		} else {
			canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);           // Clear to 0
		}
		// Reference position reflecting the menu width
		originX = menuWidth;
		// Drawing position
		if (rightAligned) {                 // Drawing position reflecting the justification
			// Right alignment leaves menuWidth between the grid and the right edge. Example: 1080
			// wide, 6 tiles of 178 and a margin of 10 give originX 1080 - 1068 - 10 = 2.
			originX = display.getWidth() - (columns * tileWidth) - menuWidth;
		}
		originX += scrollOffsetX;              // Point to move the groove
		pageCenterX = originX + ((columns*tileWidth) / 2);
		// Once the frames run out the page change flags drop, which ends the page glows and lets
		// the background icons draw again.
		if (animationFrames == 0) {
			pageChanging = false;
			pageSwitching = false;
		}
		originY = menuCenterY - (tileHeight / 2); // Reference position
		originY += scrollOffsetY;              // Point to move the groove
		if (pageChanging) {
			if (!pageSwitching) {
				if (!dragging && pageAnimation && animationFrames != 0) {
					int end = (pageForward ? -1 : 1);
					// The offset shrinks linearly to 0 as animationFrames counts down. Example:
					// width 1080, divisor 5, speed 1 (1 / 2 + 1 = 1) and 2 frames give 432 px,
					// then 216 px, then rest.
					int _x = end * (animationFrames * canvas.getWidth() / animationDivisor) / (pageAnimationSpeed / 2 + 1);
					originX += _x;
					animationFrames--;
				} else {
					animationFrames = 0;
				}
			} else {
				// Jumping to a page slides the menu vertically
				if (!dragging && pageAnimation && animationFrames != 0) {
					// Page jumps use the same formula but move originY, still scaled by the canvas
					// width.
					int end = (pageForward ? -1 : 1);
					int _x = end * (animationFrames * canvas.getWidth() / animationDivisor) / (pageAnimationSpeed / 2 + 1);
					originY += _x;
					animationFrames--;
				} else {
					animationFrames = 0;
				}
			}
		} else {
			// Opening slide, used when no page change is active; its length comes from
			// animationSpeed.
			if(!dragging && menuAnimation && animationFrames != 0) {
				int end = (pageForward ? -1 : 1);
				int _x = end * (animationFrames * canvas.getWidth() / animationDivisor) / (animationSpeed / 2 + 1);
				originX += _x;
				animationFrames--;
			} else {
				animationFrames = 0;
			}
		}
		canvas.translate(originX, originY);
		// drawing the menu
		drawGrid(canvas);
		// With light ignition the tiles stay hidden until the opening slide ends.
		boolean hide_for_lightIgnition = animationFrames > 0 && !pageChanging && lightIgnition ? true : false;
		// Background icons are drawn at alpha 100 under the tiles, but only once all motion has
		// stopped.
		if (animationFrames == 0 && !pageChanging) {
			drawPageIcons(canvas, 100);
		}
		drawPageName(canvas);
		if (!hide_for_lightIgnition) {
			drawTiles(canvas);
		}
		// Each flash frame redraws the background icons at alpha 50 over the tiles, and
		// flashFrames counts these frames down.
		if (animationFrames == 0 && flashFrames > 0) {
			if (!pageChanging) {
				drawPageIcons(canvas, 50);
			}
			flashFrames--;
			if (flashFrames < 0) flashFrames = 0;
		}
		//Restore previous state
		canvas.restore();
	}
	
	/**
	 * Paints the grid box. During page changes a glow of eight stacked strokes goes down first,
	 * each thinner and more opaque than the last (width 75 down to 0, alpha 0 up to 20), then the
	 * filled rounded box and the optional edge. While dragging the glows are skipped and, unless
	 * the position is fixed, a red line marks dragStartY.
	 */
	public void drawGrid(Canvas canvas){
		fillPaint.setStyle(Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(tileColor);
		tileRect.top = gridTop - padding * 2;
		tileRect.bottom = gridBottom + padding * 2;
		tileRect.left = gridLeft;
		tileRect.right = gridRight + padding * 2;
		if (!dragging) {
			if (pageSwitching && showPageJump) {
				fillPaint.setColor(pageJumpColor);
				fillPaint.setStyle(Style.STROKE);
				fillPaint.setDither(true);
				fillPaint.setAntiAlias(true);
				fillPaint.setFilterBitmap(true);
				for (float i=0; i<=7.0f; i++) {
					float r = i / 7.0f;
					int alpha = (int)((r * 20.0f));
					float width = 75.0f * (1.0f - r);
					fillPaint.setAlpha(alpha);
					fillPaint.setStrokeWidth(width);
					canvas.drawRect(tileRect, fillPaint);
				}
			}
			if (pageChanging && !pageSwitching && showPageSwitch) {
				fillPaint.setColor(pageSwitchColor);
				fillPaint.setStyle(Style.STROKE);
				fillPaint.setDither(true);
				fillPaint.setAntiAlias(true);
				fillPaint.setFilterBitmap(true);
				for (float i=0; i<=7.0f; i++) {
					float r = i / 7.0f;
					int alpha = (int)((r * 20.0f));
					float width = 75.0f * (1.0f - r);
					fillPaint.setAlpha(alpha);
					fillPaint.setStrokeWidth(width);
					canvas.drawRect(tileRect, fillPaint);
				}
			}
		} else {
			// Guide line at the initial menu position while dragging
			if (!menuPositionFix) {
				textPaint.setStyle(Style.STROKE);
				textPaint.setAntiAlias(true);
				textPaint.setColor(Color.RED);
				textPaint.setStrokeWidth(10.0f);
				textPaint.setAlpha(100);
				// dragStartY is a screen y, so subtracting originY places it in the translated
				// canvas.
				canvas.drawLine(-display.getWidth(), dragStartY - originY, display.getWidth() * 2, dragStartY - originY, textPaint);
			}
		}
		// editing menu
		if (editMode) {
			// Edit mode adds a vertical red line above and below the box, reaching past both
			// display edges.
			textPaint.setStyle(Style.STROKE);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.RED);
			textPaint.setStrokeWidth(10.0f);
			textPaint.setAlpha(100);
			canvas.drawLine(tileRect.centerX(), -display.getHeight(), tileRect.centerX(), tileRect.top, textPaint);
			canvas.drawLine(tileRect.centerX(), tileRect.bottom, tileRect.centerX(), display.getHeight() * 2, textPaint);
		}
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(tileColor);
		canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
		// Write the edge.
		if (hasTileEdge) {
			fillPaint.setDither(true);                    // set the dither to true
			fillPaint.setColor(tileEdgeColor);
			fillPaint.setStyle(Style.STROKE);
			fillPaint.setStrokeWidth(edgeThickness);
			canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
		}
	}
	
	/**
	 * Draws every slot of the current page, then the focused item lifted on top, then a yellow
	 * glow while dragging. Focus is ignored while dragging.
	 */
	public void drawTiles(Canvas canvas){
		final int count = tiles.length;
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setAntiAlias(true);
		fillPaint.setAlpha(255);
		int pageIndex = currentPage;
		int f = dragging ? -1 : focusedTile;
		for (int i=0; i<count; i++) {
			int o = (pageIndex * count + i);
			if (o >= items.size()){
				continue;
			}
			// In edit mode the focused slot is drawn like an empty slot, because the lifted copy
			// drawn afterwards stands in for it.
			boolean resize = editMode && i == f && focusedPage == currentPage ? true : false;
			ShortcutItem item = items.get(o);
			// Pinned items are drawn only in edit mode
			if (!editMode && !item.isPinned() || editMode) {
				// Pinned items appear only in edit mode; otherwise their slot is left blank.
				tileRect.set(tiles[i]);
				// Draw the border of icons
				if (hasItemEdge) {
					fillPaint.setStyle(Style.STROKE);
					fillPaint.setStrokeWidth(itemEdgeWidth);
					fillPaint.setColor(itemEdgeColor); 
					canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
				}
				fillPaint.setStyle(Style.FILL_AND_STROKE); 
				fillPaint.setStrokeWidth(0); 
				// Icon background color
				if (hasItemBackground) {
					fillPaint.setColor(itemBackgroundColor); 
					canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
				}
				// The value from getCount is used as a tint color. It is skipped when transparent,
				// in eco mode and for the focused edit slot.
				int bgColor = item.getCount();
				if (Color.alpha(bgColor) != 0 && !resize && !ecoMode) {
					fillPaint.setColor(bgColor); 
					canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
				}
				// The plain selection fill is used only when the selected item is not drawn
				// enlarged.
				if (!enlargeSelected && i == f && Color.alpha(itemSelectColor) != 0 && !resize && !editMode) {
					fillPaint.setColor(itemSelectColor); 
					canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
				}
				// Icon and Title
				if (item.isLoaded() && !item.isPinned() && !resize) {
					// Drawing icons
					BitmapDrawable icon = item.getIcon();
					if (icon != null) {
						icon.setAlpha(255);
						// The icon area leaves out the title band on whichever edge holds the
						// title.
						float paddingTop = lowerTitle ? 0.0f : titleSize;
						float paddingBottom = lowerTitle ? titleSize : 0.0f;
						scratchRect.set(tileRect.left, tileRect.top + paddingTop, tileRect.right, tileRect.bottom - paddingBottom);
						// The inset per side is (100 - viewIconSizeFactor) / 200 of the area: the
						// default factor 95 gives 2.5%, so a 90 px wide area loses 2.25 px on each
						// side.
						float resolution = (100 - viewIconSizeFactor);
						float iconScaleWidth = (resolution * scratchRect.width()) / 200f; 
						float iconScaleHeight = (resolution * scratchRect.height()) / 200f;
						// Pulsation of the icon for editing mode
						float pulse_width = 0.0f;
						float pulse_height = 0.0f;
						if (editMode) {
							// Integer division makes the phase step every 100 ms; sin + 1 ranges
							// over 0..2, so the icon shrinks by up to one extra inset per side.
							double t = (double)(System.currentTimeMillis() / 100L);
							float s = (float)(Math.sin(t) + 1);
							pulse_width = s * iconScaleWidth / 2.0f;
							pulse_height = s * iconScaleHeight / 2.0f;
						}
						scratchRect.inset(iconScaleWidth + pulse_width, iconScaleHeight + pulse_height);
						// Assignment of the drawing range (bound: Area)
						icon.setBounds((int) scratchRect.left, (int) scratchRect.top,
								(int) scratchRect.right, (int) scratchRect.bottom);
						icon.draw(canvas);
					}
					if (!noTitle) {
						String title = item.getLabel();
						textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
						textPaint.setStrokeWidth(1);
						textPaint.setColor(Color.BLACK);
						textPaint.setStyle(Style.STROKE);
						textPaint.setTextSize(titleSize);
						// Titles are trimmed to the tile width, then drawn twice: a black outline
						// first and a fill in titleColor on top.
						title = ellipsize(textPaint,title, tileRect.width());
						if (title != null) {
							float twidth = textPaint.measureText(title);
							FontMetrics fm = textPaint.getFontMetrics();
							float x = (tileRect.right / 2.0f) + (tileRect.left / 2.0f);
							float y = tileRect.top + (lowerTitle ? tileRect.height() - titleSize - itemEdgeWidth : 0);
							// This baseline centres the text in a band of titleSize height
							// starting at y, using the font's ascent and descent.
							canvas.drawText(title,x - (twidth/2.0f),y + (titleSize/2.0f) - ((fm.ascent+fm.descent) / 2.0f), textPaint);
							textPaint.setStrokeWidth(0);
							textPaint.setColor(titleColor);
							textPaint.setStyle(Style.FILL);
							canvas.drawText(title,x - (twidth/2.0f),y + (titleSize/2.0f) - ((fm.ascent+fm.descent) / 2.0f), textPaint);
						} 
					}
				} else {
					// In edit mode, slots with no shown item get their 1-based absolute number.
					if (!item.isPinned() && !noTitle && editMode) {
						textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
						textPaint.setStrokeWidth(3);
						textPaint.setColor(Color.BLACK);
						textPaint.setStyle(Style.STROKE);
						o++;
						String title = "# " + Integer.toString(o);
						// The font size shrinks with the label length: width 90 and a 4-character
						// label give 90 / 4 × 0.7 = 15.75.
						float size = ((float)tileRect.width() / (float)title.length()) * 0.7f;
						textPaint.setTextSize(size);
						float twidth = textPaint.measureText(title);
						FontMetrics fm = textPaint.getFontMetrics();
						float x = (tileRect.right / 2.0f) + (tileRect.left / 2.0f);
						float y = tileRect.top + (lowerTitle ? tileRect.height() - titleSize - itemEdgeWidth : 0);
						
						canvas.drawText(title,x - (twidth/2.0f),y + titleSize - ((fm.ascent+fm.descent) / 2.0f), textPaint);
						textPaint.setStrokeWidth(0);
						textPaint.setColor(titleColor);
						textPaint.setStyle(Style.FILL);
						canvas.drawText(title,x - (twidth/2.0f),y + titleSize - ((fm.ascent+fm.descent) / 2.0f), textPaint);
					}
					if (editMode || !item.isPinned()) {
						// Placeholder icon for empty tiles
						if (placeholderIcon == null) {
							// Decoded once and cached in placeholderIcon.
							Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_shortcut_badge);
							placeholderIcon = new BitmapDrawable(icon);
						}
						BitmapDrawable drawable = placeholderIcon;
						
						if (drawable != null) {
							drawable.setAlpha(255);
							RectF area = new RectF(tileRect.left, tileRect.top + titleSize, tileRect.right, tileRect.bottom);
							// Insetting a quarter on each side keeps the placeholder in the
							// central half of the area below the title band.
							area.inset(area.width() / 4.0f, area.height() / 4.0f);
							// Assignment of the drawing range (bound: Area)
							placeholderIcon.setBounds((int)area.left, (int)area.top, (int)area.right, (int)area.bottom);
							placeholderIcon.draw(canvas);
						}
					}
				}
			}
		}

		// Lifted copy of the focused item, found by focusedItemIndex, which may belong to
		// focusedPage rather than the page on show.
		if(f >= 0 && focusedItemIndex < items.size()) {
			ShortcutItem item = items.get(focusedItemIndex);
			// Outside edit mode it appears only for unpinned items with enlargeSelected on.
			if ((!editMode && !item.isPinned() && enlargeSelected) || editMode) {
				tileRect.set(tiles[f]);
				textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				if (!editMode && item.isLoaded()) {
					// Dims everything drawn so far with the mask color before the enlarged tile is
					// drawn.
					canvas.drawColor(selectedMaskColor);
					fillPaint.setColor(itemSelectColor);
				} else if (persistingOrder) {
					fillPaint.setColor(Color.rgb(255, 69, 0));
					// While saving is on, the lifted tile is centred on the last touch point, so
					// it follows the touch.
					tileRect.offset(touchX - ((tileRect.right + tileRect.left) / 2.0f), 
							touchY - ((tileRect.top + tileRect.bottom) / 2.0f));
				} else {
					fillPaint.setColor(!pressed ? Color.rgb(255,140,0) : Color.rgb(255,204,153));
				}
				float focus_width = tileRect.height();
				// The lift offset grows by 80 per frame up to drag_offset_max, and noFocus reports
				// whether it has reached that cap.
				dragOffset += 80;
				// Upper limit of the lift offset
				int drag_offset_max;
				if (persistingOrder || pressed) {
					drag_offset_max = (int)(focus_width * 0.0f);
				} else {
					drag_offset_max = (int)(focus_width * 0.0f);
				}
				dragOffset = Math.min(drag_offset_max, dragOffset);
				noFocus = dragOffset >= drag_offset_max ? true : false;
				// Unless pressed, the top is raised by one more title band to make room for the
				// enlarged title.
				float dragInset = pressed ? 0.0f : titleSize;
				tileRect.top -= (dragOffset + dragInset);
				int expand_width = (int)(tileRect.width()/5.0f);
				// Outside edit mode the backing is widened by a fifth of its width on each side
				// for the fill only, then set back so the icon keeps the tile width.
				if (!editMode) tileRect.inset(-expand_width, 0);
				canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, fillPaint);
				if (!editMode) tileRect.inset(expand_width, 0);
				// Raises the bottom by the same amount, so the icon area is the tile shifted up
				// rather than stretched.
				tileRect.bottom -= (dragOffset + (int)dragInset);
				scratchRect.set(tileRect);
				if (editMode) {
					// Edit mode adds a wider, rounder backing behind the icon.
					scratchRect.inset(-scratchRect.width()/5.0f, 0);
					canvas.drawRoundRect(scratchRect, cornerRadius * 3.0f, cornerRadius * 3.0f, fillPaint);
				}
				textPaint.setSubpixelText(true);
				textPaint.setStrokeWidth(4);
				textPaint.setColor(Color.RED);
				textPaint.setStyle(Style.STROKE);
				// The enlarged title uses 1.5 times the title size and sits a quarter of the tile
				// height above the tile's top.
				textPaint.setTextSize(titleSize * 1.5f);
				if (item.isLoaded() && !item.isPinned()) {
					// Drawing icons
					BitmapDrawable icon = item.getIcon();
					if (icon != null) {
						icon.setAlpha(255);					
						// Assignment of the drawing range (bound: Area)
						icon.setBounds((int)tileRect.left, (int)tileRect.top,
								(int)tileRect.right, (int)tileRect.bottom);
						icon.draw(canvas);
					}
					if (!noTitle) {
						String title = item.getLabel();
						if (title != null) {
							float twidth = textPaint.measureText(title);
							FontMetrics fm = textPaint.getFontMetrics();
							float x = (tileRect.right / 2.0f) + (tileRect.left / 2.0f);
							float y = tileRect.top - (tileRect.height()/4.0f);
							canvas.drawText(title,x - (twidth/2.0f),y + (int)titleSize - titleAdjust - ((fm.ascent+fm.descent) / 2.0f), textPaint);
							textPaint.setStrokeWidth(0);
							textPaint.setColor(titleColor);
							textPaint.setStyle(Style.FILL);
							canvas.drawText(title,x - (twidth/2.0f),y + (int)titleSize - titleAdjust - ((fm.ascent+fm.descent) / 2.0f), textPaint);
						}
					}
				} else if (!item.isPinned() && !noTitle){
					String title = "# " + Integer.toString(focusedItemIndex + 1);
					float twidth = textPaint.measureText(title);
					FontMetrics fm = textPaint.getFontMetrics();
					float x = (tileRect.right / 2.0f) + (tileRect.left / 2.0f);
					float y = (tileRect.top / 2.0f) + (tileRect.bottom / 2.0f);
					
					canvas.drawText(title,x - (twidth/2.0f),y - ((fm.ascent + fm.descent) / 2.0f), textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(titleColor);
					textPaint.setStyle(Style.FILL);
					canvas.drawText(title,x - (twidth/2.0f),y - ((fm.ascent + fm.descent) / 2.0f), textPaint);
				}
			}
		}
		
		// While dragging, twenty-one stacked yellow strokes (width 45 down to 0, alpha 0 up to 20)
		// ring the grid box.
		if (dragging) {
			tileRect.top = gridTop - padding * 2;
			tileRect.bottom = gridBottom + padding * 2;
			tileRect.left = gridLeft;
			tileRect.right = gridRight + padding * 2;
			fillPaint.setColor(Color.YELLOW);
			fillPaint.setStyle(Style.STROKE);
			fillPaint.setDither(true);
			fillPaint.setAntiAlias(true);
			fillPaint.setFilterBitmap(true);
			for (float i=0; i<=20.0f; i++) {
				float r = i / 20.0f;
				int alpha = (int)((r * 20.0f));
				float width = 45.0f * (1.0f - r);
				fillPaint.setAlpha(alpha);
				fillPaint.setStrokeWidth(width);
				canvas.drawRect(tileRect, fillPaint);
			}
		}
		
	}
	
	/**
	 * Writes the page name inside a square whose side is the shorter display side, placed in the
	 * screen corner opposite the menu. It is hidden during page changes and when names are off,
	 * except in edit mode.
	 */
	public void drawPageName(Canvas canvas) {
		if (pageChanging && !editMode) return;
		if (noPage && !editMode) return;
		int pnum = currentPage;
		int _x = originX;
		int _y = originY;
		int dim = Math.min(display.getWidth(), display.getHeight());
		// Both checks convert to screen coordinates: the square's left edge lands at ic when the
		// menu is in the right half, or at width - dim + ic when it is in the left half, and the
		// same holds vertically.
		if (pageCenterX < display.getWidth() / 2) _x -= (display.getWidth() - dim);
		if (menuCenterY < display.getHeight() / 2) _y -= (display.getHeight() - dim);
		// ic shrinks the square on every side by (100 - iconSize) / 200 of its side. Example: the
		// default iconSize 70 and a 1080 px side give ic 162 and a 756 px square.
		int ic = (100 - iconSize) * dim / 200; 
		_x -= ic;
		_y -= ic;
		int dimAdj = dim - (ic * 2);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setAlpha(Color.alpha(pageColor));
		// The text size is five times pageTextSize, which layoutTiles does not scale by density,
		// so the default 10 gives 50 px.
		textPaint.setTextSize(pageTextSize * 5);
		textPaint.setStyle(Style.STROKE);
		String text = "";
		// With names off pageNames is null, so the text stays empty.
		if (pageNames != null && pnum < pageNames.length) {
			text = pageNames[pnum];
		}
		float twidth = textPaint.measureText(text);
		FontMetrics fm = textPaint.getFontMetrics();
		tileRect.set(0 - _x, 0 - _y, dimAdj - _x, dimAdj - _y);
		float x = (tileRect.right / 2.0f) + (tileRect.left / 2.0f);
		// The name sits a quarter of the way in from the square's edge that faces away from the
		// menu: three quarters down when the menu is in the upper half, one quarter down
		// otherwise.
		float y = menuCenterY < display.getHeight() / 2 ? (tileRect.top / 4.0f) + (tileRect.bottom * 3.0f / 4.0f) : (tileRect.top * 3.0f / 4.0f) + (tileRect.bottom / 4.0f);
		canvas.drawText(text, x - (twidth / 2.0f), y - ((fm.ascent + fm.descent) / 2.0f), textPaint);
		textPaint.setStrokeWidth(0);
		textPaint.setColor(pageColor);
		textPaint.setStyle(Style.FILL);
		canvas.drawText(text, x - (twidth / 2.0f), y - ((fm.ascent + fm.descent) / 2.0f), textPaint);
	}
	
	/**
	 * Draws large images in the same square as drawPageName. In edit mode it draws one of two
	 * resource images, the second rotated 45 degrees while saving is on. Outside edit mode it
	 * draws the focused item's icon, and while dragging a rotated placeholder; alpha sets their
	 * opacity.
	 */
	public void drawPageIcons(Canvas canvas, int alpha){
		if (!showIcons) return;
		int _x = originX;
		int _y = originY;
		// Create a square
		int dim = Math.min(display.getWidth(), display.getHeight());
		if (pageCenterX < display.getWidth() / 2) _x -= (display.getWidth() - dim);
		if (menuCenterY < display.getHeight() / 2) _y -= (display.getHeight() - dim);
		// Background icon scale
		int ic = (100 - iconSize) * dim / 200; 
		_x -= ic;
		_y -= ic;
		int dimAdj = dim - (ic * 2);
		BitmapDrawable img = null;
		if (editMode) {
			if (!persistingOrder) {
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_page_next);
				img = new BitmapDrawable(icon);
			} else {
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_page_prev);
				Matrix matrix = new Matrix();
				matrix.postRotate(45);
				Bitmap rotated_bmp = Bitmap.createBitmap(icon, 0, 0,icon.getWidth(), icon.getHeight(), matrix, true);
				img = new BitmapDrawable(rotated_bmp);
			}
			img.setAlpha(alpha);
			img.setBounds(0 - _x, 0 - _y, dimAdj - _x, dimAdj - _y);
			img.draw(canvas);
		}
		// Drawing the background icons
		img = null;
		// Focus is ignored while dragging, and the focused icon is also skipped during page
		// changes.
		int f = dragging ? -1 : focusedTile;
		if (f >= 0 && !pageChanging) {
			if (focusedItemIndex < items.size()) {
				ShortcutItem item = items.get(focusedItemIndex);
				if (!item.isPinned()) {
					if (!editMode) {
						img = item.getIcon();
						if (img != null) {
							img.setAlpha(alpha);
						}
					}
					// img stays null in edit mode, so the focused icon is drawn only outside it.
					if (img != null){
						img.setBounds(0 - _x, 0 - _y, dimAdj - _x, dimAdj - _y);
						img.draw(canvas);
					}
				}
			}
		}
		if (dragging) {
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile_widget_placeholder);
			Matrix matrix = new Matrix();
			matrix.postRotate(45);
			Bitmap rotated_bmp = Bitmap.createBitmap(icon, 0, 0,icon.getWidth(), icon.getHeight(), matrix, true);
			img = new BitmapDrawable(rotated_bmp);
			img.setAlpha(alpha);
			img.setBounds(0 - _x, 0 - _y, dimAdj - _x, dimAdj - _y);
			img.draw(canvas);
		}
	}
	
	/**
	 * Changes the page with no animation, no saving and no focus reset; a page past maxPage wraps
	 * to 0.
	 */
	public void setPageIndexSilently(int page){
		currentPage = page > maxPage ? 0 : page;
	}
	
	public int getFocusedItemIndex(){
		return focusedItemIndex;
	}
	
	public int getItemCount(){
		// Total slots across all pages, tilesPerPage × (maxPage + 1). Example: 18 slots and 3
		// pages give 54.
		int count = tilesPerPage + (maxPage * tilesPerPage);
		return count;
	}
	
	public int getPageCenterX(){
		return pageCenterX;
	}
	
	public int getMenuCenterY(){
		return menuCenterY;
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	/**
	 * Uses tilesPerPage, which equals tiles.length once layoutTiles has run.
	 */
	public int toAbsoluteIndex(int index){
		return index + (tilesPerPage * currentPage);
	}
	
	public boolean isPageChanging(){
		return pageChanging;
	}
	
	public boolean isNoFocus(){
		return noFocus;
	}
	
	//drag and dropのとき
	public int hitTest(float x, float y){
		// Coordinates of the target drawing menu
		x = x - originX;
		// Converts screen coordinates to menu-local ones using the origin of the last draw,
		// including any animation or scroll offset.
		y = y - originY;
		// Stores the converted point for isTouchInGrid, isTouchBeyondMenu and the lifted tile in
		// drawTiles.
		touchX = x;
		touchY = y;
		int index = -1;
		// Each slot is grown by the padding, which closes the 2 × padding gap between neighbours.
		// On a shared edge the later slot wins, because the loop keeps the last match; the result
		// is -1 when no slot contains the point.
		for(int i=0; i<tiles.length; i++) {
			RectF rect = new RectF();
			rect.set(tiles[i]);
			// Expand the hit area by the padding
			rect.inset(-padding, -padding);
			if (rect.contains(x,y)) {
				index = i;
			}
		}
		return index;
	}
	
	public int getFocusedTile(){
		return focusedTile;
	}
	
	public int getMenuBottom(){
		return menuBottom;
	}
	
	/**
	 * Returns the last page index, one less than the page count.
	 */
	public int getPageCount(){
		return maxPage;
	}
	
	public int getDragStartY(){
		return dragStartY;
	}
	
	/**
	 * index is a slot on the current page; the result is null when it is negative or when its
	 * absolute position is past the end of items.
	 */
	public ShortcutItem getItemAt(int index) {
		int count = items.size();
		int oIndex = (currentPage * tiles.length) + index;
		if (index < 0 || oIndex < 0 || count <= oIndex) return null;
		ShortcutItem item = items.get(oIndex);
		return item;
	}
	
	public int getMenuTop(){
		return menuTop;
	}

}
