/*
 * Shows a dialog with a grid of launchable apps and saves the tapped one into the "registered_app"
 * table at the slot index passed in the start intent. Each onResume builds a new grid and reads
 * the preference "sidelauncher_applist_db_update_flag": when it is 0, LoadAppsTask rescans the
 * package manager into the cached app-list database and sets the flag to 1; otherwise the cached
 * rows are loaded directly. The appItems list is shared by the adapter, the click handler and
 * recycleItems, which frees its bitmaps. Tapping an item stores its label, PNG icon and intent URI
 * and then finishes. The refresh button in the title resets the flag and reruns onResume.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.IconUtil;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

//アプリ一覧を表示するダイアログ
public class ApplicationDialogActivity extends Activity 
	 implements AdapterView.OnItemClickListener {

	/**
	 * Static cache handle shared by all instances; doInBackground or loadItems creates it lazily,
	 * and each of them opens and closes it around its own use.
	 */
	static AppListDatabase appListDatabase;
	
	/**
	 * Set to this in onCreate; used for the progress dialog, the adapter and the registered-app
	 * database helper.
	 */
	private Context context;
	/**
	 * Filled from the default display in onResume; getView reads scaledDensity from it.
	 */
	DisplayMetrics displayMetrics;
	private GridView gridView;
	/**
	 * cellWidth and cellHeight are computed in onResume; scaleIcon renders icons at twice these
	 * sizes.
	 */
	private int cellWidth;
	private int cellHeight;

	/**
	 * Rows read from the cache by loadItems; null before the first load and after recycleItems.
	 */
	private ArrayList<AppItem> appItems;

	/**
	 * Slot read from the "index" extra; when an app is picked it is written as local_index and as
	 * the "db_register_index" extra of the stored intent.
	 */
	private int registerIndex = -1;
	public class AppItem {
		public CharSequence  label;
		public Drawable icon;
		public Intent intent;
	}

	ProgressDialog progressDialog = null;
	/**
	 * True between onResume and onPause; onPostExecute checks it because the activity finishes
	 * when paused.
	 */
	private boolean resumed = false;
	/**
	 * Read from the "isFromTile" extra; when true, onDestroy restarts the tile service.
	 */
	private boolean fromTile = false;
	/**
	 * Set by the refresh button so the next onResume rescans even when automatic updates are
	 * stopped; onResume clears it after one use.
	 */
	private boolean forceUpdate = false;
	private LoadAppsTask loadTask = null;
	/**
	 * Rebuilds the cached app list off the UI thread and reports one progress step per launcher
	 * activity.
	 */
	public class LoadAppsTask extends AsyncTask<String, Integer, Long>{
		public LoadAppsTask(Context c){
			super();
		}
		
	    @Override
	    protected void onPreExecute() {
	        // Kept in the activity field so onPause and onPostExecute can dismiss it.
	        progressDialog = new ProgressDialog(context);
	        progressDialog.setTitle("Please wait");
	        progressDialog.setMessage("Updating info...");
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setCancelable(false);
	        progressDialog.setMax(100);
	        progressDialog.setProgress(0);
	        progressDialog.show();
	    }
	
	    @Override
		protected Long doInBackground(String... params) {
			long result = 123L;
			
			// Matches every activity that appears in a launcher; sorting by display label makes
			// rows go into the cache in alphabetical order.
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER); 

			PackageManager pm = getPackageManager();
			List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0); 
			Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
			
			PackageManager pm2 = context.getPackageManager();
			if(null == launchables){
				return result;
			}

			if(null == appListDatabase) {
				appListDatabase = new AppListDatabase(getApplicationContext());
			}
			if(null == appListDatabase){
				return result;
			}
			// Old rows are deleted first, then all inserts run in one transaction that is
			// committed only after the loop.
			appListDatabase.open();
			appListDatabase.deleteAll();
			appListDatabase.beginTransaction();

			int length = launchables.size();
			
			for (int i=0; i<length; i++) { 
				ResolveInfo ri = launchables.get(i); 

				if(null != ri){
					ActivityInfo ai = ri.activityInfo;

					String nameTitle = null;
					String strPackage = null;
					String strClass = null;
					Drawable drawableIcon = null;
					if(null != ai){
						nameTitle = ai.loadLabel(pm2).toString();
						strPackage = ai.packageName;
						strClass = ai.name;
						try {
							// Below API 26, or with no package name, the activity's own icon is
							// used; from API 26 on, the application icon is fetched, and an
							// adaptive icon is flattened to a bitmap.
							if (Build.VERSION.SDK_INT < 26 || strPackage == null) {
								drawableIcon = ai.loadIcon(pm2);
							} else {
								try {
									drawableIcon = pm2.getApplicationIcon(strPackage);
								} catch (PackageManager.NameNotFoundException e) {
									//アイコンが取得できない場合はデフォルトアイコンを使う
								} catch (NullPointerException e) {
									//アイコンが取得できない場合はデフォルトアイコンを使う
								}
								try {
									//Adaptive Iconを通常アイコンに復元する
									if(drawableIcon instanceof AdaptiveIconDrawable) {
										// The background and foreground layers are drawn into an
										// ARGB_8888 bitmap at the layer's intrinsic size and
										// passed to IconUtil.convertIcon; the intermediate bitmap
										// is recycled after conversion.
										AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawableIcon;
										Drawable[] iconDrawables = new Drawable[2];
										iconDrawables[0] = adaptiveIcon.getBackground();
										iconDrawables[1] = adaptiveIcon.getForeground();
										LayerDrawable drawLayerDrawable = new LayerDrawable(iconDrawables);
										Bitmap bitmap = Bitmap.createBitmap(
												drawLayerDrawable.getIntrinsicWidth(), //アイコンの幅
												drawLayerDrawable.getIntrinsicHeight(), //アイコンの高さ
												Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(bitmap);
										int width = canvas.getWidth(), height = canvas.getHeight();
										drawLayerDrawable.setBounds(0, 0, width, height);
										drawLayerDrawable.draw(canvas);

										Bitmap newB = IconUtil.convertIcon(bitmap);
										//必須：最目的のbitmapはrecycleする。メモリがあふれる
										bitmap.recycle();
										BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), newB);
										drawableIcon = bitmapDrawable;
									}
								} catch (NullPointerException e) {
									//変換できない場合は元のアイコンのまま
								} catch (OutOfMemoryError e2) {
									//メモリ不足の時
								}
							}
						} catch (OutOfMemoryError e2) {
							//メモリ不足の時
						}
					}
					// Only BitmapDrawable icons are kept; any other drawable type, a failed lookup
					// or missing activity info falls back to the icon_unknown resource below.
					BitmapDrawable bitmapDrawable = null;
					if(drawableIcon instanceof BitmapDrawable){
						bitmapDrawable = (BitmapDrawable)drawableIcon;
					}
					if(null == ai){
						bitmapDrawable = null;
					}
					// The intent is stored in the cache, not started here; it names the exact
					// component, and its flags make a later launch start the app in a new task or
					// reset an existing one.
					Intent activity = new Intent(Intent.ACTION_MAIN);
					activity.addCategory(Intent.CATEGORY_LAUNCHER);
					activity.setClassName(strPackage, strClass);
					activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					Bitmap iconBitmap = null;
					if(null == bitmapDrawable){
						iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_unknown);
					} else {
						iconBitmap = bitmapDrawable.getBitmap();
					}
					if(null != iconBitmap){
						int currentWidth = iconBitmap.getWidth();
						int currentHeight = iconBitmap.getHeight();
						// Icons over 200*200 = 40000 pixels are scaled to exactly 200 x 200
						// without keeping the aspect ratio; for example 192x192 (36864 pixels)
						// stays as it is, while 256x256 is scaled down.
						if(currentWidth * currentHeight > 200 * 200){
							iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 200, 200, true);
						}
					}
					appListDatabase.insertApp(nameTitle, iconBitmap, activity);
				}

				// Reports the count done and the total, e.g. (3, 40) after the third of 40 apps;
				// this runs even when the ResolveInfo entry is null.
				publishProgress(i + 1, length);
			}
			// A flag of 1 marks the cache as current, so the next onResume loads from the database
			// instead of rescanning.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("sidelauncher_applist_db_update_flag", 1); 
			editor.commit();
			appListDatabase.setTransactionSuccessful();
			appListDatabase.endTransaction();
			appListDatabase.close();
			return result;
	     }
	
	     @Override
	    protected void onProgressUpdate(Integer... values) {
	         if(null != progressDialog){
	        	 // Replaces the max of 100 set in onPreExecute with the real app count on every
	        	 // update.
	        	 progressDialog.setMax(values[1]);
	        	 progressDialog.setProgress(values[0]);
	         }
	     }
	
	     @Override
	    protected void onPostExecute(Long result) {
    		// If the activity was paused meanwhile it is already finishing, so the dialog and grid
    		// are left alone.
    		if(resumed == false){
				return;
			}
			if(null != progressDialog){
				progressDialog.dismiss();
				progressDialog = null;
			}
			// loadItems reopens the database that doInBackground closed and reads the rows that
			// were just written.
			loadItems();
			gridView.setAdapter(new AppListAdapter(getApplicationContext()));
			gridView.invalidateViews();
			// The first showDialog call creates the dialog through onCreateDialog; later calls
			// reuse the managed dialog.
			showDialog(DIALOG_APPLIST);
	     }
	
	     @Override
	    protected void onCancelled(){
	     }
	 }

	/**
	 * Sends the "start_tile" action to MainService with fixed mode, launcher_page and touch_index
	 * extras.
	 */
	private void startTileService(){
		//Serviceを起動する
        Intent serviceIntent = new Intent(getApplicationContext(),MainService.class);
        serviceIntent.setAction("start_tile");
		serviceIntent.putExtra("mode", 0);
		serviceIntent.putExtra("launcher_page", -2);
		serviceIntent.putExtra("touch_index", -2);
		startService(serviceIntent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The starting intent must carry extras; index defaults to -1 and isFromTile to false when
		// they are missing from the extras.
		registerIndex = getIntent().getExtras().getInt("index", -1);
		fromTile = getIntent().getExtras().getBoolean("isFromTile", false);

		displayMetrics = new DisplayMetrics();
		forceUpdate = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
		// Frees the bitmaps of the loaded rows before the activity goes away.
		recycleItems();
		System.gc();
		if(fromTile){
			startTileService();
		}
	}

	static final int DIALOG_APPLIST = 1;
	
	/**
	 * dismissDialog throws if the dialog was never shown, so the exception is ignored and callers
	 * can call this at any time.
	 */
	private void dismissAppDialog(){
		try {
			dismissDialog(DIALOG_APPLIST);
		} catch(Exception ex){
			//失敗してもなにもしない
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only DIALOG_APPLIST is built here; other ids go to the superclass.
    	Dialog dialog = null;
    	switch(id) {
    	case DIALOG_APPLIST:
    		dialog = createDialog(); 
    		return dialog;
		default:
			return super.onCreateDialog(id);
    	}
    }
    
	/**
	 * Back or an outside tap cancels the dialog, which also ends the activity.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface d) {
			dismissAppDialog();
	    	finish();
		} 
	};

	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface d) {
		}
	};

	/**
	 * Uses LinearLayout parameters whatever the parent's type; here both sizes are MATCH_PARENT.
	 */
	private static void setFixedSize(View view, int width, int height) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		view.setLayoutParams(lp);
	}

	/**
	 * Wraps the gridView that onResume built in an AlertDialog with a custom title that holds a
	 * refresh button.
	 */
	Dialog createDialog(){
		AppListAdapter adapter = new AppListAdapter(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.set_dialog_message_launch_application));
		builder.setView(gridView);
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();

		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		
		//custom title
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.applist_title, null);
		dialog.setCustomTitle(titleView);
		TextView textView = (TextView)titleView.findViewById(R.id.medium_text);
		textView.setText(R.string.application_list_title);
		ImageView refreshButton= (ImageView)titleView.findViewById(R.id.icon_button);
		refreshButton.setImageResource(R.drawable.icon_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Resetting the flag to 0 and setting forceUpdate makes the direct onResume call
				// rescan, even when the auto-stop preference is on.
				dismissDialog(DIALOG_APPLIST);
				// 更新ボタンでアプリ一覧を再取得するようにフラグを更新する
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("sidelauncher_applist_db_update_flag", 0); 
				editor.commit();
				forceUpdate = true; 
				onResume();				
			}
		
		});
		return dialog;
	}

    /**
     * Replaces appItems with the cached rows, recycling the bitmaps of the previous list first.
     */
    private void loadItems(){
    	
		if(null == appListDatabase) {
			appListDatabase = new AppListDatabase(getApplicationContext());
		}
		if(null == appListDatabase){
			return;
		}
		appListDatabase.open();
		
		recycleItems();
	    appItems = null;
	    appItems = new ArrayList<AppItem>();
	    AppItem atmpItem;
	    BitmapDrawable bmdicon = null;

		Cursor cursor = appListDatabase.queryAll();
		// With no cursor or no rows, appItems stays an empty list and the grid shows nothing.
		if(cursor != null && cursor.moveToFirst()){
			int count = cursor.getCount();
			try{
				for(int index = 0;index < count;index ++){
					byte[] byteimage;
					String intentString;
					String appname; 
					appname = cursor.getString(cursor.getColumnIndex("app_name"));
					intentString = cursor.getString(cursor.getColumnIndex("intent"));
					byteimage = cursor.getBlob(cursor.getColumnIndex("icon"));
					
					bmdicon = null;
					// A failed decode or an OutOfMemoryError leaves the icon null; getView then
					// shows no image, and onItemClick substitutes icon_unknown.
					if (byteimage != null){
						Bitmap bmimage = null;
						BitmapFactory.Options options = new BitmapFactory.Options();
						try{
							bmimage = BitmapFactory.decodeByteArray(byteimage ,0 ,byteimage.length, options);
						}catch (OutOfMemoryError eo) {
						}
						if(bmimage != null){
							bmdicon = new BitmapDrawable(bmimage);
							bmdicon.setBounds(0, 0, 
									(int)(bmdicon.getBitmap().getWidth()), (int)(bmdicon.getBitmap().getHeight()));
						}
					}
					Intent intent = null;
					// The launch intent is restored from its stored URI string; a parse error
					// leaves it null.
					if(null != intentString){
						try {
							intent = Intent.parseUri(intentString, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
							intent = null;
						}
					}

					atmpItem = new AppItem();
					atmpItem.label = appname;
					atmpItem.intent = intent;
					atmpItem.icon = bmdicon;
					atmpItem.icon = bmdicon;
					appItems.add(atmpItem);
					// Rows are read in cursor order, so grid positions match the order returned by
					// queryAll.
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		appListDatabase.close();
    }

    /**
     * Recycles the bitmap of every BitmapDrawable icon, then empties and drops the list; called
     * before each reload and on destroy.
     */
    private void recycleItems(){
        		
    	if(null == appItems){
    		return;
    	}
    	int length = appItems.size();
		for(int i = 0; i < length; i ++){
			AppItem tmp = appItems.get(i);
			if(null != tmp){
				Drawable dicon = tmp.icon;
				if(null != dicon){
					if(dicon instanceof BitmapDrawable){
						Bitmap bbm = ((BitmapDrawable)dicon).getBitmap();
						if(null != bbm){
							bbm.recycle();
						}
					}
				}
			}
		}
    	appItems.clear();
    	appItems = null;
    }
    
    /**
     * Returns a copy drawn so its longer side is twice the cell size, keeping the aspect ratio;
     * e.g. cell 100 and a 96x48 icon give ratio 2.0, so the result is 200x100. If the cell sizes
     * are not positive or both allocations fail, the input is returned unchanged.
     */
    private Drawable scaleIcon(Drawable in){

    	int optimizedWidth = 2 * cellWidth;
    	int optimizedHeight = 2 * cellHeight;

    	if(null == in){
    		return null;
    	}
    	Bitmap rt = null;
    	int tempW = in.getIntrinsicWidth();
    	int tempH = in.getIntrinsicHeight();
    	if( optimizedWidth > 0 && optimizedHeight > 0){

        	float rateAxis =  (float)tempW / (float)tempH;
        	if(tempW > tempH){
        		tempH = (int) (optimizedWidth / rateAxis);
        		tempW = optimizedWidth;
        	} else if(tempH > tempW){
        		tempW = (int)(optimizedHeight * rateAxis);
        		tempH = optimizedHeight;
        	} else {
        		tempW = optimizedWidth;
        		tempH = optimizedHeight;
        	}

        	// Non-opaque icons need an alpha channel (ARGB_8888); opaque ones use the smaller
        	// RGB_565.
        	Bitmap.Config config =
        			    in.getOpacity() != PixelFormat.OPAQUE ?
        			    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
      		try {
      			rt = Bitmap.createBitmap(tempW, tempH, config);
			} catch (OutOfMemoryError e) {
				// Retries the allocation once after a garbage collection; a second failure returns
				// the unscaled drawable.
				System.gc();
				try {
					rt = Bitmap.createBitmap(tempW, tempH, config);	
				} catch (OutOfMemoryError e2) {
					rt = null;
				}
			}
			if(null != rt){
				Canvas canvas = new Canvas(rt);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,0));
				
				// The drawable's bounds are saved and restored so that drawing at the new size
				// does not change the item's own icon.
				Rect bounds = new Rect();
				bounds.set(in.getBounds());
				in.setBounds(0, 0, tempW, tempH);
				in.draw(canvas);
				in.setBounds(bounds);
				in = new BitmapDrawable(rt);
			}
    	}
    	return in;
    }

	/**
	 * Reads the activity's appItems at call time, so after a reload it shows the new rows once
	 * views are rebuilt.
	 */
	public class AppListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private Context context;
		
		public AppListAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			if (appItems != null) {
				return appItems.size();
			}
			else {
				return 0;
			}
		}

		@Override
		public Object getItem(int index) {

			if (appItems != null) {
				return appItems.get(index);
			}
			else {
				return null;
			}
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			ViewHolder holder;

			if (null == convertView) {
				convertView = inflater.inflate(R.layout.grid_item, parent, false);

				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.item_title);
				holder.image = (ImageView)convertView.findViewById(R.id.item_image);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Caps the image at 50 scaled pixels, e.g. 100 px at scaledDensity 2.0; the larger
			// bitmap from scaleIcon is shrunk to fit through adjustViewBounds.
			final int iconSize = (int) (50 * displayMetrics.scaledDensity);
			holder.image.setAdjustViewBounds(true);
			holder.image.setMaxWidth(iconSize);
			holder.image.setMaxHeight(iconSize);
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

			// For an index past the list, a recycled view keeps its previous text and image.
			if ((null != appItems) && (index < appItems.size())) {

				holder.title.setText(appItems.get(index).label);
				holder.title.setTextColor(Color.BLACK);
				holder.image.setImageDrawable(scaleIcon(appItems.get(index).icon));
			}		

			return convertView;
		}
	}

	/**
	 * Caches the two child views of a grid cell so getView does not search the layout each time.
	 */
	static class ViewHolder {
		ImageView image;
		TextView title;
	}

	/**
	 * The activity finishes whenever it leaves the foreground; the progress dialog is dismissed
	 * and the running scan is cancelled first.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false; 
		if(null != progressDialog){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(null != loadTask){
			loadTask.cancel(true);
		}
    	finish();
	}

    @Override
    protected void onResume() {
    	super.onResume();
		resumed = true; 

		// 英語設定
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean changeLang = prefs.getBoolean("change_to_english", false);
        // With "change_to_english" set, the default locale and the resource configuration are
        // switched to English before any strings load.
        if(changeLang){
    		Locale locale = Locale.ENGLISH;
    		Locale.setDefault(locale);
    		Configuration config = new Configuration();
    		config.locale = locale;
    		getBaseContext().getResources().updateConfiguration(config,
    		   getBaseContext().getResources().getDisplayMetrics());
        }
    	
		// 最大のサイズを取得
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int displayWidth = displayMetrics.widthPixels;

        int numColumns = 0;
        Resources res = this.getResources();
        // Cells are 1.85 times the system app icon size; e.g. a 144 px icon gives 266 px cells,
        // and a 1080 px wide display fits 1080/266 = 4 columns.
        cellWidth = (int) (res.getDimension(android.R.dimen.app_icon_size) * 1.85);
        cellHeight = (int) (res.getDimension(android.R.dimen.app_icon_size) * 1.85);
        int horizontalSpacing = 10;
        int verticalSpacing = 30;

        numColumns = displayWidth / Math.min(cellWidth, cellHeight);
        // When fewer than four cells fit, cells shrink to a quarter of the width; e.g. 720 px with
        // 266 px cells gives 2 columns, so cells become 180 px and the grid uses 4 columns.
        if(numColumns < 4){
        	cellHeight = displayWidth / 4;
        	cellWidth = displayWidth / 4;
        	numColumns = 4;
        }
        // A new grid is built on every resume, including the one the refresh button triggers.
        gridView = new GridView(context);
        gridView.setNumColumns(numColumns);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10,10);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setOnItemClickListener(this);
        setFixedSize(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //リストアイテム追加
		long refreshAppList = prefs.getLong("sidelauncher_applist_db_update_flag", 0); 
        // 自動更新停止中で、更新ボタンによる強制更新でない場合は再取得しない
        if(prefs.getBoolean("sidelauncher_applist_db_update_auto_stop", false) && (forceUpdate != true)){
        	// Marking the cache as current here skips the rescan.
        	refreshAppList = 1;
        }
        // Cleared so that the next resume follows the auto-stop preference again.
        forceUpdate = false;
		// A flag of 0, which is also the default when it was never set, starts a rescan; any other
		// value loads the cache directly.
		if(0 == refreshAppList){
			loadTask = new LoadAppsTask(this);
			if(null != loadTask){
				String str = new String("Param1");
				loadTask.execute(str);
			}
		} else {
			loadItems();
			gridView.setAdapter(new AppListAdapter(this));
			showDialog(DIALOG_APPLIST);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {

		Resources res = getResources();
		//ダイアログを非表示
		dismissAppDialog();
		
		// Clicks past the end of the list register nothing and only finish.
		if(index < appItems.size()){
			AppItem item = appItems.get(index);
		
			if(null != item){
				String strTitle = null;
				Bitmap bitmap = null;

				PackageManager pm = getPackageManager();
				strTitle = (String) item.label;
				Drawable dIcon = item.icon;
				BitmapDrawable bitmapDrawable = null;
				if(dIcon instanceof BitmapDrawable){
					bitmapDrawable = (BitmapDrawable)dIcon;
				}
				// The slot index is added before the intent is turned into a URI, so the stored
				// intent carries it.
				item.intent.putExtra("db_register_index", registerIndex);
				String str = item.intent.toUri(0);
				if(null == bitmapDrawable){
					bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_unknown);
				} else {
					bitmap = bitmapDrawable.getBitmap();
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] bytes=null;
				if(bitmap != null){
					// The icon is saved as PNG bytes; with no bitmap, the icon column gets null.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					bytes = stream.toByteArray();
				}

		        ContentValues values = new ContentValues();  
		        values.put("app_name", strTitle);
		        values.put("intent", str);
		        values.put("icon", bytes);
		        values.put("visible_type", 0);
		        values.put("item_type", 0);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
		        values.put("local_index", registerIndex);

		        // If the database can't be opened for writing, the helper is closed and the method
		        // returns without registering the app.
		        SQLiteOpenHelper helper = new RegisteredAppDbHelper(context);
				SQLiteDatabase db;
				Cursor cursor = null;
				try {
			        db = helper.getWritableDatabase();
				} catch(SQLiteException ex){
					helper.close();
					return;
				}
				try {
					String strIndex = String.valueOf(registerIndex);
					cursor = db.query("registered_app", null, 
							"local_index = ?", new String[]{strIndex}, null, null, null);
					
					// Keeps one row per slot: an existing row with this local_index is updated,
					// otherwise a new row is inserted.
					if((null != cursor) && (true == cursor.moveToFirst())){
						db.update("registered_app", values, 
								"local_index = ?", new String[]{strIndex});
					} else {
						db.insert("registered_app", null, values);
					}
					Toast.makeText(context, context.getString(R.string.application_list_register_message, strTitle), Toast.LENGTH_SHORT).show();
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					// Set to true after the row is written, together with the confirmation toast.
					editor.putBoolean("sidelauncher_db_updated_flag", true); 
					editor.commit();
					
				} finally {
					if(cursor != null){
						cursor.close();
					}
				}
				helper.close();
			}
		}
    	// The activity ends after any click, whether or not an app was registered.
    	finish();
	}
}
