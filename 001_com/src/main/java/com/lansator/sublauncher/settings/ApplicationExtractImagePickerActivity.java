/*
 * Lets the user pick an image bundled with an installed app and returns it as the activity's
 * result. On resume it either rebuilds the app database from launcher activities or reads it
 * directly. loadAppEntries then merges in non-system apps and opens a list dialog of apps.
 * Choosing an app runs IconExtractTask, which probes that package's drawables into iconDrawables
 * for the grid; tapping a grid cell opens a preview whose OK button saves the image through
 * ExtractClickListener and ExtractRunnable. appEntries, iconDrawables, progressDialog and
 * iconsReady are shared between the UI thread and the AsyncTasks.
 */
package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.AppListDatabase;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationExtractImagePickerActivity extends Activity implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private Button pickButton;
	/**
	 * Filled in onCreate from the default display; IconGridAdapter reads its scaledDensity to size
	 * grid cells.
	 */
	DisplayMetrics displayMetrics;
	/**
	 * Target box for fitted icons; onCreate sets width and height to the same value, and
	 * scaleDrawable and loadPackageIcons fit images into it.
	 */
	private int iconWidth;
	private int iconHeight;
	
	/**
	 * Apps shown in the list dialog: database rows first, then non-system apps added by
	 * InstalledAppsTask. LabelAdapter reads icons from it by the same positions as its labels.
	 */
	private ArrayList<AppEntry> appEntries;
	/**
	 * Drawables found for the chosen app and shown in the grid; each loadPackageIcons call
	 * replaces the whole list.
	 */
	private ArrayList<Drawable> iconDrawables;
	
	/**
	 * Only one progress dialog is tracked at a time: each task's onPreExecute replaces it, and
	 * onPostExecute or onPause dismisses it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Gates the pick button and the back key. It is set only after IconExtractTask has filled the
	 * grid, and cleared when the list dialog is first built and after an extraction.
	 */
	boolean iconsReady = false;
	/**
	 * Checked in each task's onPostExecute so that no dialog is shown and the grid is not updated
	 * after onPause.
	 */
	private boolean resumed = false;
	LinearLayout contentLayout;
	
		
	/**
	 * Static, so a single database helper is shared by all instances and created lazily on first
	 * use.
	 */
	static AppListDatabase appDatabase;
	/**
	 * The activity itself, set in onCreate and used as the owner of the progress dialogs.
	 */
	Context context;
	
	/**
	 * Returns the smallest whole factor n with (w/n)*(h/n) at most maxNumOfPixels, computed as
	 * ceil(sqrt(w*h/max)); for example, 600x600 against 62500 gives ceil(2.4) = 3. outWidth and
	 * outHeight must come from a bounds-only decode.
	 */
	private int estimateSampleSize(BitmapFactory.Options options, int maxNumOfPixels)	{
		double w = options.outWidth;
		double h = options.outHeight;
		int n = (int) Math.ceil( Math.sqrt((w * h) / maxNumOfPixels) );
		return 	n;
	}

	/**
	 * Rebuilds appEntries from the database: each row gives a label, an intent parsed back from
	 * its URI string, and an icon decoded from its stored bytes. A row whose icon fails to decode,
	 * even from lack of memory, still becomes an entry with a null icon, and an intent that cannot
	 * be parsed stays null. Once the database is closed, InstalledAppsTask adds the apps the
	 * database lacks and then opens the list dialog.
	 */
	private void loadAppEntries() {
		if(appDatabase == null) {
			appDatabase = new AppListDatabase(this.getApplicationContext());
		}
		appDatabase.open();

		// Recycles the bitmaps of the previous entries before the list is replaced, so their
		// memory is released at once.
		recycleAppEntries();
		appEntries = null;
		appEntries = new ArrayList<AppEntry>();
		
		Cursor c = appDatabase.queryAll();
		if (c != null && c.moveToFirst() == true){
			
			try{
				int size = c.getCount();
				// Steps by count, with moveToNext in the increment, so every row from the first is
				// read exactly once.
				for (int i=0 ; i<size ; i++, c.moveToNext()){
					String label = c.getString(c.getColumnIndex("app_name"));
					String intent_str = c.getString(c.getColumnIndex("intent"));
					byte[] icon = c.getBlob(c.getColumnIndex("icon"));
					
					BitmapDrawable drawable = null;
					if(icon != null){
						Bitmap bmp = null;
						BitmapFactory.Options options = new BitmapFactory.Options();
						
						try {
							bmp = BitmapFactory.decodeByteArray(icon, 0, icon.length, options);
						} catch (OutOfMemoryError e){
							System.gc();
						}
						if(bmp!=null){
							drawable = new BitmapDrawable(bmp);
							// Bounds are set to the bitmap's own pixel size, which scaleDrawable
							// later saves and restores around its drawing.
							drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
						}
						
					}
					Intent intent = null;
					if(intent_str != null){
						try {
							intent = Intent.parseUri(intent_str, 0);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
					AppEntry appEntry = new AppEntry();
					appEntry.label = label;
					appEntry.intent = intent;
					appEntry.icon = drawable;
					if(appEntries != null){
						appEntries.add(appEntry);
					}
				}
			} finally {
				// Always close the cursor
				if (c != null) {
					c.close();
				}
			}		
		}		
		appDatabase.close();
		new InstalledAppsTask(ApplicationExtractImagePickerActivity.this).execute("Param1");		
	}
	
	/**
	 * Collects drawable resources of the given package by probing ids upward from a fixed start
	 * until a run of misses, keeping those that can be fitted into the icon box. For one specific
	 * package it also decodes files without an extension from that package's sticker folder on
	 * external storage and puts them at the front of the list. It is called from IconExtractTask's
	 * doInBackground, and the grid adapter is attached only after it returns.
	 */
	private void loadPackageIcons(String app_packegename) {

		// Drops the previous app's drawables before collecting a new set.
		recycleIcons();
		iconDrawables = null;
		iconDrawables = new ArrayList<Drawable>();

		{
			PackageManager pm = getPackageManager();
			Resources res = null;
			String packageName = app_packegename;
			
			try {
				if(packageName != null) {
					// The other package's Resources let its drawables be loaded by id; if the
					// package is not found, res stays null and only the sticker step can add
					// images.
					res = pm.getResourcesForApplication(packageName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			final int drawableNotZeroId = 2130837504;
			if (res != null) {
				int dupCount = 0;
				int drawableId = -1;
				// Probes at most 0xffff ids, counting up from the start value.
				for (int i=0 ;  i<0xffff ; i++) {
					Drawable icon = null;
					int id = i + drawableNotZeroId;
					
					try {
						icon = res.getDrawable(id);
					} catch (OutOfMemoryError e) {
						icon = null;						
						System.gc();						
					} catch (Resources.NotFoundException e) {
						// Stop after more than 10 consecutive missing ids
						if(drawableId == i-1){
							dupCount++;
						} else {
							dupCount = 0;
						}
						if(dupCount>10){
							break;
						}						
						drawableId = i;
						icon = null;
					}
					if(icon != null){
						int width = icon.getIntrinsicWidth();
						int height = icon.getIntrinsicHeight();
						// Drawables without an intrinsic size, such as plain colors, are skipped.
						if(width > 0 && height > 0){
							int nw = iconWidth;
							int nh = iconHeight;
							// The fitted size is computed only as a filter. With a 130 box, a
							// 260x1 image gives nh = (int)(130/260) = 0 and is dropped, since it
							// would scale to nothing. Kept drawables are stored at full size and
							// scaled when they are shown.
							float aspectRatio = (float) width / height;
							if (width > height) {
								nh = (int) (nw / aspectRatio);
							} else if (height > width) {
								nw = (int) (nh * aspectRatio);
							}
							if(nw > 0 && nh > 0){
								iconDrawables.add(icon);
							} else {
								if(icon instanceof BitmapDrawable) {
									Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
									if(bitmap != null){
										bitmap.recycle();
									}					        	
								}
							}				        
						}
					}
				}
			}

			// LINE stickers
			if(app_packegename.equals("jp.naver.line.android")){
				// Check sticker folder
				File stickerDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/jp.naver.line.android/stickers");
				
				// listFiles returns null when the folder cannot be read, so that check comes
				// before iterating.
				if(stickerDir.exists() && stickerDir.listFiles() != null) {
					// get package dir list
					for(File dir : stickerDir.listFiles()) {
						if(dir != null && dir.isDirectory()){
							// get sticker file list
							for(File stickerFile : dir.listFiles()) {
								if(stickerFile != null && stickerFile.isFile()){
									// Only files without an extension
									String name = stickerFile.getName();
									if(name != null && name.contains(".") == false){
										try {
											
											BitmapFactory.Options options = new BitmapFactory.Options();
											// A bounds-only decode reads the size first, so the
											// real decode can be subsampled through
											// calculateSampleSize to roughly 250x250 pixels. A
											// file that is not an image leaves outWidth at -1 and
											// is skipped.
											options.inJustDecodeBounds = true;
											BitmapFactory.decodeFile(stickerFile.getAbsolutePath(), options);
											if (options.mCancel == false && options.outWidth != -1 && options.outHeight != -1) {
												options.inSampleSize = calculateSampleSize(options, 250*250);
												options.inJustDecodeBounds = false;
												options.inDither = true;
												options.inPreferredConfig = Bitmap.Config.ARGB_8888;
												Bitmap sticker = BitmapFactory.decodeFile(stickerFile.getAbsolutePath(), options);
												if(sticker != null){
													BitmapDrawable icon = new BitmapDrawable(sticker);
													// Stickers are inserted at the front, so they appear
													// before the package's resource drawables in the
													// grid.
													iconDrawables.add(0, icon);
												}
											}
											
										} catch (OutOfMemoryError e) {
											System.gc();
										}										
									}
								}
							}
						}
					}
				}				
			}

		}	
	}

	
	/**
	 * Recycles each entry's bitmap, then empties the list and sets appEntries to null, which the
	 * null checks in the tasks and adapters treat as no entries.
	 */
	private void recycleAppEntries(){
		if (appEntries != null){
			
			int appEntriesLength = appEntries.size();
			for (int i=0 ; i<appEntriesLength ; i++ ) {
	
				AppEntry appEntry = appEntries.get(i);			
				if(appEntry != null){
					
					Drawable drawable = appEntry.icon;
					if(drawable != null && drawable instanceof BitmapDrawable) {
			        	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			        	if(bitmap != null){
			        		bitmap.recycle();
			        	}					        	
			        }
				}
			}
			appEntries.clear();
			appEntries = null;
		}
	}
	
	/**
	 * Empties the list and sets iconDrawables to null; getCount then reports 0 until the next
	 * loadPackageIcons call.
	 */
	private void recycleIcons(){
		if (iconDrawables != null){
			
			int iconsLength = iconDrawables.size();
			for (int i=0 ; i<iconsLength ; i++ ) {
	
				Drawable drawable = iconDrawables.get(i);			
				if(drawable != null && drawable instanceof BitmapDrawable) {
		        	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		        }
			}
			iconDrawables.clear();
			iconDrawables = null;
		}
	}
	
    /**
     * Returns a new BitmapDrawable holding the image fitted into the icon box with its aspect
     * ratio kept. It returns the input unchanged when the box or the image has no size, when the
     * bitmap is missing or recycled, or when memory runs out twice. For example, a 96x48 image in
     * a 130x130 box has ratio 2.0, so nh = 65 and the result is 130x65. Every call allocates a new
     * bitmap, so an adapter that calls it in getView creates one per bind.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        if (drawable == null) return null;
	
        int nw = iconWidth;
		int nh = iconHeight;
		if(nw <= 0 || nh <= 0){
			return drawable;
		}
		int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
        	return drawable;
        }

        if (drawable instanceof BitmapDrawable) {
        	BitmapDrawable bd = (BitmapDrawable) drawable;
        	Bitmap bitmap = bd.getBitmap();
        	// A recycled bitmap cannot be drawn, so such a drawable is passed through rather than
        	// failing on draw.
        	if (bitmap == null || bitmap!=null && bitmap.isRecycled() == true) {
        		return drawable;
        	}
        }
        
        float aspectRatio = (float) width / height;
        if (width > height) {
            nh = (int) (nw / aspectRatio);
        } else if (height > width) {
            nw = (int) (nh * aspectRatio);
        }

        Bitmap bitmap = null;        
        // Opaque images need no alpha channel and use the 16-bit format; anything with
        // transparency keeps full ARGB.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 :Bitmap.Config.RGB_565;
        if (nw > 0 && nh > 0) {
        	try{
	            // On out-of-memory it runs garbage collection and tries once more; if that also
	            // fails, bitmap stays null and the original drawable is returned.
	            bitmap = Bitmap.createBitmap(nw, nh, config);
        	} catch (OutOfMemoryError e) {
        		System.gc();
				try{
					bitmap = Bitmap.createBitmap(nw, nh, config);
				} catch (OutOfMemoryError ee) {					
				}
        	}
            if(bitmap != null) {
	            Canvas canvas = new Canvas(bitmap);
	            
	            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
	            
	            // The drawable's own bounds are saved and restored after drawing, because the same
	            // object stays in appEntries or iconDrawables and is drawn elsewhere at its own
	            // size.
	            Rect rect = new Rect();
	            rect.set(drawable.getBounds());
	            drawable.setBounds(0, 0, nw, nh);
	            drawable.draw(canvas);
	            drawable.setBounds(rect);
	            
	            drawable = new BitmapDrawable(bitmap);
        	}
        }

        return drawable;
    }
    

    /**
     * Builds the app list dialog from appEntries as they stand at this call: the labels are copied
     * now, while LabelAdapter reads the icons live by position. Tapping a row starts
     * IconExtractTask for that position. The Cancel button, or cancelling with back, finishes the
     * activity.
     */
    private Dialog buildIconDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_overlay_remove_icon_dialog_title));
		List<AppLabel> list = new ArrayList<AppLabel>();
		if(appEntries != null){
			for(int i=0 ; i<appEntries.size() ; i++) {
				// label is a CharSequence, so it is turned into a String for the row model.
				list.add(new AppLabel(appEntries.get(i).icon, appEntries.get(i).label.toString()));
			}
		}		
		LabelAdapter adapter = new LabelAdapter(ApplicationExtractImagePickerActivity.this, R.layout.extract_label_item, list);
		ListView listView = new ListView(getApplicationContext());

		// Below Honeycomb the list is given a white background, and the transparent cache hint
		// lets that background show while scrolling.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			listView.setBackgroundColor(Color.WHITE);
			listView.setCacheColorHint(Color.TRANSPARENT);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Ignores positions beyond the current list, which may have been replaced since
				// the dialog was built.
				if(appEntries != null && position<appEntries.size()) {
					new IconExtractTask(context).execute(position);
				}
			}
		});
		builder.setPositiveButton(getString(R.string.sidelauncher_settings_select_icon_generic_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setView(listView);		
		
		return dialog;
    }
    
	
	/**
	 * Binds list rows: the label comes from the AppLabel at the position, and the icon from
	 * appEntries at the same position, scaled on each bind.
	 */
	public class LabelAdapter extends ArrayAdapter<AppLabel> 
	{
		private int layoutResourceId;
        private LayoutInflater inflater;
        private List<AppLabel> items;
        
		public LabelAdapter(Context context, int layoutResourceId, List<AppLabel> objects) {
			super(context, layoutResourceId, objects);
			this.layoutResourceId = layoutResourceId;
			items = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            View v = convertView;
            if(v == null){
                v = inflater.inflate(layoutResourceId, null);
            }
            AppLabel item = items.get(position);
            // Row views are found by tag, so the row layout must tag its ImageView "icon" and its
            // TextView "text".
            ImageView imgIcon = (ImageView)v.findViewWithTag("icon");
            if(appEntries != null) {
            	AppEntry appEntry = appEntries.get(position);
            	if (appEntry != null){
            		imgIcon.setImageDrawable(scaleDrawable(appEntry.icon));
            	}
            }
            TextView textAppLabel = (TextView)v.findViewWithTag("text"); 
            if (item != null){
            	textAppLabel.setText(item.getLabel());
            }
            return v;
        }		
	}
		
	
	/**
	 * Turns the estimate into a decode sample size: an estimate up to 8 is rounded up to a power
	 * of two, and a larger one up to a multiple of 8. For example, an estimate of 3 becomes 4, and
	 * 12 becomes (12 + 7) / 8 * 8 = 16. A larger sample size gives a smaller decoded bitmap.
	 */
	public int calculateSampleSize(BitmapFactory.Options options, int maxNumOfPixels)
	{
		int initSampleSize = estimateSampleSize(options, maxNumOfPixels);
		int roundedSampleSize;
		if (initSampleSize <= 8)
		{
			roundedSampleSize = 1;
			while (roundedSampleSize < initSampleSize)
			{
				roundedSampleSize <<= 1;
			}
		} 
		else 
		{
			roundedSampleSize = (initSampleSize + 7) / 8 * 8;
		}
		return roundedSampleSize;
	}
    /**
     * Stores the bitmap as a PNG and returns a content URI for it, or null if the output cannot be
     * opened. From Android 10 the row is inserted as pending under Pictures/sublauncher and
     * written through the resolver. On earlier versions the PNG is written to the app's private
     * files folder, and a MediaStore row pointing at that file is inserted. The quality argument
     * has no effect for PNG.
     */
    public Uri saveBitmapToMediaStore(ContentResolver resolver, String filepath, long taken, String fileName, Bitmap bitmap) {

        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            ContentValues contentValues = new ContentValues(7);
            contentValues.put(MediaStore.Images.Media.TITLE, filepath);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(taken));
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/sublauncher");
            // IS_PENDING hides the item from other apps until the write finishes; the update after
            // writing clears it.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            OutputStream out = null;

            try {
                out = this.getContentResolver().openOutputStream(uri);
                if(bitmap != null){
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                }
            } catch (FileNotFoundException e) {
                return null;
            }
            // The same ContentValues, now with IS_PENDING set to 0, is written back to the row,
            // which publishes the finished image.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
            return uri;
        } else {
            FileOutputStream fOut = null;
            try {
                // MODE_PRIVATE replaces any earlier file of the same name, so repeated saves reuse
                // one file.
                fOut = this.openFileOutput(fileName, Context.MODE_PRIVATE);
                if(bitmap != null){
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fOut);
                }
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                ImageCropper.closeSilently(fOut);
            }
            ContentValues contentValues = new ContentValues(7);
            contentValues.put(MediaStore.Images.Media.TITLE, filepath);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(taken));
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // DATA points the MediaStore row at the private file just written, instead of the
            // bytes being copied anywhere.
            contentValues.put(MediaStore.Images.Media.DATA, this.getFilesDir() + "/" + fileName);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
    }

	/**
	 * Sets up a translucent frame and a grid sized to the icon box, keeping the frame invisible
	 * until icons are loaded. On Android 6 and later without write-storage permission, it requests
	 * the permission and finishes, so the picker has to be opened again after the permission is
	 * granted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		setContentView(R.layout.grid_icon_apps_dialog);
		LinearLayout dlg_frame = (LinearLayout)findViewById(R.id.dlg_frame);
		dlg_frame.setBackgroundColor(Color.argb(190, 31, 31, 31));
		
		displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		
		Resources res = getResources();
		iconWidth = iconHeight =  (int)(res.getDimension(android.R.dimen.app_icon_size)*1.35);
		
		// The column count is the screen width divided by the box. With app_icon_size at 96 px the
		// box is (int)(96 * 1.35) = 129, so a screen 1080 px wide gets 8 columns.
		int col = screenWidth / Math.min(iconWidth, iconHeight);

		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setNumColumns(col);
		gridView.setVerticalSpacing(30);
		gridView.setHorizontalSpacing(10);
		gridView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		gridView.setPadding(10, 50, 10, 10);
		gridView.setOnItemClickListener(this);
		pickButton = (Button)findViewById(R.id.pick_button);
		pickButton.setText(R.string.app_extract_open);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iconsReady){
					// After the first call, showDialog(0) reuses the existing app list dialog, so
					// the list reopens with the labels it was first built with.
					showDialog(0);
				}
			}
		});
		
		contentLayout = (LinearLayout)findViewById(R.id.dlg_frame);
		if(contentLayout != null){
			// Stays hidden until IconExtractTask has a grid to show.
			contentLayout.setVisibility(View.INVISIBLE);
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			finish();
		}

	}

	/**
	 * Id 0 is the app list dialog. onCreateDialog runs only the first time showDialog(0) is
	 * called, so iconsReady is cleared then, and later showings go through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case 0:
			iconsReady = false;
			dialog = buildIconDialog();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.app_extract_reload);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		resumed = false;
		super.onDestroy();
	}

	/**
	 * Opens a preview of the tapped grid image at icon-box size. OK hands the drawable to
	 * ExtractClickListener, which saves it and finishes the activity; Cancel only closes the
	 * preview.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		if (position < iconDrawables.size()) {
			

			Drawable item = iconDrawables.get(position);
			if (item != null) {
				final View view = getLayoutInflater().inflate(R.layout.icon_image_view_dialog, null);
				
				final ImageView imageView = (ImageView)view.findViewById(R.id.grid_icon);
				
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = iconWidth;
				lp.height = iconHeight;
				imageView.setLayoutParams(lp);
				imageView.setImageDrawable(item);

				view.setPadding(0, 50, 0, 0);
				view.setBackgroundColor(Color.BLACK);
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_extract_selected_title);
				builder.setView(view);
				
				final AlertDialog dialog = builder.create();
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sidelauncher_ok), new ExtractClickListener(this, imageView, dialog, item));
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.sidelauncher_settings_select_icon_generic_dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						imageView.setImageDrawable(null);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * While the grid is showing, back reopens the app list instead of leaving; before that, the
	 * default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (iconsReady == true) {
					showDialog(0);
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The single menu item, id 0, rebuilds the app database from scratch; the event is reported as
	 * handled for any item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==0){
			new AppListReloadTask(ApplicationExtractImagePickerActivity.this).execute("Param1");
		}
		return true;
	}
	
	/**
	 * Leaving the screen always ends the picker: the progress dialog is closed, the lists are
	 * released after any earlier background work, and the activity finishes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
    	if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The load tasks run one at a time on AsyncTask's serial executor, so the lists are
		// released on the UI thread only after a task that still fills them has finished.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recycleAppEntries();
						recycleIcons();
						System.gc();
					}
				});
			}
		});
		finish();
	}
	/**
	 * Hides the grid each time the managed dialog is shown, since the app list then replaces the
	 * current icon set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		if(contentLayout != null){
			contentLayout.setVisibility(View.INVISIBLE);
		}
		super.onPrepareDialog(id, dialog);
	}
	

	/**
	 * Applies the English-locale setting, then decides whether the app database must be rebuilt. A
	 * stored update flag of 0 means the database has not been built yet, so AppListReloadTask runs
	 * first and calls loadAppEntries when it is done. The auto-stop setting forces the flag to 1
	 * and skips the rebuild.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		Context context = this.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
		if(preferences.getBoolean("change_to_english", false) == true) {
		    Locale newLocale = Locale.ENGLISH;
		    Locale.setDefault(newLocale); 
		    
		    Configuration config = new Configuration(); 
		    config.locale = newLocale; 
		    
		    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());		    
		}
		long db_updated = preferences.getLong("sidelauncher_applist_db_update_flag", 0);
		
		if(preferences.getBoolean("sidelauncher_applist_db_update_auto_stop", false) == true){
			db_updated = 1;
		}
		
		if(db_updated == 0) {
			new AppListReloadTask(this).execute("Param1");
		} else {
			// DB update ready
			loadAppEntries();
		}
	}
	
	/**
	 * For a BitmapDrawable, returns the drawable's own bitmap rather than a copy. Any other
	 * drawable is drawn at its intrinsic size into a new ARGB_4444 bitmap. Callers may recycle the
	 * result only in the second case, as ExtractRunnable does.
	 */
	public Bitmap toBitmap(Drawable drawable) {
        Bitmap ret;
        if (drawable instanceof BitmapDrawable) {
            ret = ((BitmapDrawable)drawable).getBitmap();
        } else {
        	int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(ret);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return ret;
    }
	
	/**
	 * Loads the images of the app at the given list position in the background, under a progress
	 * dialog that cannot be cancelled. Afterwards, if the activity is still resumed, it fills and
	 * shows the grid, closes the app list and sets iconsReady. For an entry whose intent has no
	 * component, no package is probed and iconDrawables stays as it was.
	 */
	public class IconExtractTask extends AsyncTask<Integer, Integer, Long> {

		public IconExtractTask(Context context) {
		}

		@Override
		protected Long doInBackground(Integer... arg0) {
			int param = arg0[0];
			if(appEntries != null) {
				if(appEntries.get(param) != null) {
									
					Intent intent = appEntries.get(param).intent;
				 	if(intent != null && intent.getComponent() != null){
				 		String packegename = intent.getComponent().getPackageName();
						loadPackageIcons(packegename);
					}				 	
				}
			}
			return (long) 123;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			if(resumed == true) {
				if (gridView != null){
					gridView.setAdapter(new IconGridAdapter(getApplicationContext()));
					if(contentLayout != null){
						contentLayout.setVisibility(View.VISIBLE);
					}
					gridView.invalidateViews();
				}			
				iconsReady = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Closes the app list, which stays open while the icons load.
				dismissDialog(0);
			}
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading icons...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Adds the installed non-system apps that appEntries lacks, matching by package name against
	 * each entry's component, then opens the app list dialog. Each added entry gets a launcher
	 * intent whose component carries the package name; IconExtractTask later reads only that
	 * package name.
	 */
	public class InstalledAppsTask extends AsyncTask<String, Integer, Long> {

		public InstalledAppsTask(Context context) {
		}

		@Override
		protected Long doInBackground(String... arg0) {
			
			PackageManager packageManager = getPackageManager();
			List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			
			if(packages == null) return (long) 123;
		    
			for (ApplicationInfo packageInfo : packages) {
				if(packageInfo != null && packageInfo.packageName != null) {
					if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) { // Skip System apps
						continue;
					}

						// check Already exist?
						boolean exist = false;
						if(appEntries != null){
							// A linear scan that stops at the first match, so each package costs
							// up to one pass over the list.
							for(int ccc=0 ; ccc<appEntries.size() && exist==false ; ccc++) {
								Intent intent = appEntries.get(ccc).intent;
							 	if(intent != null && intent.getComponent() != null){
							 		if(packageInfo.packageName.equals(intent.getComponent().getPackageName())) {
							 			exist = true;
							 		}
							 	}
							}
						}
						if(exist == false){
							AppEntry appEntry = new AppEntry();
							appEntry.label = packageInfo.loadLabel(packageManager).toString();
							Intent mainIntent = new Intent(Intent.ACTION_MAIN);
					        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					        mainIntent.setClassName(packageInfo.packageName, "dummy");
							appEntry.intent = mainIntent;
							// The package manager's icon is shared with its cache, so the entry keeps its
							// own scaled copy, which recycleAppEntries may recycle.
							appEntry.icon = scaleDrawable(packageManager.getApplicationIcon(packageInfo));
							if(appEntries != null){
								appEntries.add(appEntry);
							}
							

						}
				}
			}

			return (long) 123;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			if(resumed == true) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Shows the app list only now, once both the database rows and the installed apps
				// are in appEntries.
				showDialog(0);
			}
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Updating info...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Rebuilds the app database from launcher activities sorted by display label, inside one
	 * transaction that first deletes all rows. Each activity is stored with its label, an icon
	 * bitmap and an explicit launch intent, and progress is published per activity for the
	 * horizontal bar. The update flag is then set to 1 so that the next onResume reads the
	 * database directly, and onPostExecute loads the entries if the activity is still resumed.
	 */
	public class AppListReloadTask extends AsyncTask<String, Integer, Long> {

		public AppListReloadTask(Context context) {
		}

		@Override
		protected Long doInBackground(String... arg0) {

			PackageManager packageManager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

			PackageManager pm = context.getPackageManager();
			
			if(resolveInfoList == null){
				return (long) 123;
			}
			if(appDatabase == null) {
				appDatabase = new AppListDatabase(getApplicationContext());
			}
			if(appDatabase != null){
				appDatabase.open();
				appDatabase.beginTransaction();
				appDatabase.deleteAll();
				
				int resolveInfoListLength = resolveInfoList.size();
				// The maximum is reset to the real activity count once it is known.
				if(progressDialog != null){
					progressDialog.setMax(resolveInfoListLength);
				}
				for (int i=0 ; i<resolveInfoListLength ; i++) {
					
					ResolveInfo resolveInfo = resolveInfoList.get(i);
					if (resolveInfo != null) {
						String label = null;
						String pname = null;
						String cname = null;
						Drawable previewImage = null;
						
						ActivityInfo activityInfo = resolveInfo.activityInfo;
						if (activityInfo != null){
							label = activityInfo.loadLabel(pm).toString();
							pname = activityInfo.packageName;
							cname = activityInfo.name;
							// From Android 8 the package's application icon is used. An adaptive
							// icon is flattened by drawing its background and foreground layers
							// into one bitmap at the layer drawable's intrinsic size, which is
							// then passed through ImageCropper.cropBitmap.
							if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O && pname != null){
								try{
									Drawable previewImageTmp = pm.getApplicationIcon(pname);
									if(previewImageTmp instanceof AdaptiveIconDrawable) {
										final Drawable[] layers = {
												((AdaptiveIconDrawable)previewImageTmp).getBackground(),
												((AdaptiveIconDrawable)previewImageTmp).getForeground()
										};
										LayerDrawable layerLd = new LayerDrawable(layers);
										int width  = layerLd.getIntrinsicWidth();
										int height = layerLd.getIntrinsicHeight();
										Bitmap layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(layerBitmap);
										layerLd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
										layerLd.draw(canvas);
										Bitmap croppedBitmap = ImageCropper.cropBitmap(layerBitmap);
										layerBitmap.recycle();
										previewImageTmp = new BitmapDrawable(context.getResources(),croppedBitmap);
									}
									previewImage = previewImageTmp;
								}catch (PackageManager.NameNotFoundException e){
								} catch( NullPointerException npe ) {
								}
							} else {
								try{
									previewImage = activityInfo.loadIcon(pm);
								}catch (OutOfMemoryError e){
								}
							}
						}
						// Only bitmap-backed icons are stored; any other drawable, or an activity
						// without info, falls back to the bundled default icon.
						BitmapDrawable bd = null;
						if (previewImage instanceof BitmapDrawable) {
				        	bd = (BitmapDrawable)previewImage;
				        }

						if (activityInfo == null) {
				        	bd = null;
				        }
						
						Intent intent = new Intent(Intent.ACTION_MAIN);
				        intent.addCategory(Intent.CATEGORY_LAUNCHER);
				        intent.setClassName(pname, cname);
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				        Bitmap bitmap = null;
						if(bd == null){
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidelauncher_settings_app_extract_default_icon);
						} else {
							bitmap = bd.getBitmap();
						}
						int size = 200;						
						int unit = 200;
						if(bitmap != null) {
							// A bitmap with more than 200x200 pixels of area is scaled to exactly
							// 200x200. A 432x432 icon (186,624 pixels) is reduced, while a 192x192
							// one (36,864) is kept as is.
							if(bitmap.getWidth() * bitmap.getHeight() > unit*unit) {
								bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
							}
						}
						appDatabase.insertApp(label, bitmap, intent);
					}

					// Counts every list slot, including null ones, so the bar reaches the maximum
					// set from the list size.
					publishProgress(i + 1);
				}
				
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();

				// DB updated
				editor.putLong("sidelauncher_applist_db_update_flag", 1);
				editor.commit();

				appDatabase.setTransactionSuccessful();
				appDatabase.endTransaction();
				appDatabase.close();
			}
			return (long) 123;
		}

		protected void onProgressUpdate(Integer... progress) {
	        if( progressDialog != null ) {
	        	progressDialog.setProgress(progress[0]);
	        }
		}

		protected void onPostExecute(Long result) {
			if(resumed == true) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				loadAppEntries();
			}
		}

		protected void onPreExecute() {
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
		protected void onCancelled() {
		}
	}
	
    
	/**
	 * Caches a grid cell's ImageView in the view's tag, so recycled cells skip findViewById.
	 */
	static class ViewHolder {
        ImageView icon;		
	}
	
	/**
	 * Feeds iconDrawables to the grid. Each cell caps its image at 50 scaled pixels per side, for
	 * example 150 px when scaledDensity is 3.0, and stretches the image to fill the cell with
	 * FIT_XY.
	 */
	public class IconGridAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		
        private Context context;
        public IconGridAdapter(Context context) {
        	this.context = context;
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
        public int getCount() {
            return iconDrawables != null ? iconDrawables.size() : 0;
        }

		@Override
        public Object getItem(int position) {
            return iconDrawables != null ? iconDrawables.get(position) : null;
        }

		@Override
        public long getItemId(int position) {
			return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ViewHolder holder;
        	View view = convertView;
        	if (view == null) {
        		view = inflater.inflate(R.layout.grid_icon_apps_generic, parent, false);
        		holder = new ViewHolder();
        		holder.icon = (ImageView) view.findViewById(R.id.grid_icon);
        		view.setTag(holder);
        	} else {
        		holder = (ViewHolder) view.getTag();
        	}
            float scale = displayMetrics.scaledDensity;
            int dest_size = ((int)(scale * 50.0F));       	
        	holder.icon.setAdjustViewBounds(true);
        	holder.icon.setMaxWidth(dest_size);
        	holder.icon.setMaxHeight(dest_size);
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
        	if (iconDrawables != null){
        		holder.icon.setImageDrawable(scaleDrawable(iconDrawables.get(position)));        		
        	}
            return view;
        }
	}

	 /**
	  * Row model for the list dialog; only the label is kept, because LabelAdapter reads icons
	  * from appEntries.
	  */
	 public class AppLabel {
        private String label;
        public AppLabel(Drawable icon, String label) {
        	this.label = label;
        }
        public String getLabel() {return label;}
	}

	/**
	 * One app in the list: icon may be null when nothing was decoded, and intent may be null when
	 * the stored URI did not parse.
	 */
	public class AppEntry {
	       public CharSequence label;
	       public Drawable icon;
	       public Intent intent;
	}
}
