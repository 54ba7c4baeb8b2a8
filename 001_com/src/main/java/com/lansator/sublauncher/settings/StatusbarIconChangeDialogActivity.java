/*
 * Shows a grid of selectable status bar icons and saves the tapped cell's position as the chosen
 * icon index. onCreate builds a translucent vertical layout holding a GridView whose column count
 * comes from screen width and a cell size based on the platform app icon size. Each onResume
 * applies the optional English locale, decodes every resource in PrefsBackup.PERMISSION_ICONS into
 * the shared icons list and attaches a new adapter, which scales each drawable to the cell size. A
 * tap stores the position, asks MainService to show the icon when the service is flagged as
 * started, and closes the activity. onPause recycles the decoded bitmaps, empties the list and
 * finishes, so icons exist only between onResume and onPause.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;

import java.util.ArrayList;
import java.util.Locale;

public class StatusbarIconChangeDialogActivity extends Activity implements AdapterView.OnItemClickListener {
    private GridView iconGrid;
    /**
     * Cell size in pixels, set in onCreate; scaleDrawable reads it, so it must be set before the
     * adapter draws any cell.
     */
    private int cellWidth;
    private int cellHeight;
    private Context context;
    /**
     * Rebuilt by loadIcons on every onResume and cleared in onPause; the adapter reads it directly
     * for its count and items.
     */
    private ArrayList<IconEntry> icons;
    DisplayMetrics displayMetrics;
	@SuppressWarnings("deprecation")
	private void loadIcons() {

        // The list holds one entry for each array element, in array order, so a grid position
        // always equals an index into this array.
        int[] iconlist_permission = PrefsBackup.PERMISSION_ICONS;

        icons = null;
        icons = new ArrayList<IconEntry>();
        for (int i=0; i<iconlist_permission.length; i++) {
            IconEntry entry = new IconEntry();
            entry.resId = iconlist_permission[i];
            entry.bitmap = null;
            // A decode that runs out of memory is swallowed, leaving the entry with no bitmap or
            // drawable. The entry is still added so later positions stay aligned with the array.
            try {
        		entry.bitmap = BitmapFactory.decodeResource(getResources(), entry.resId);
            } catch (OutOfMemoryError e) {
            }
            if (entry.bitmap != null) {
	            entry.drawable = new BitmapDrawable(entry.bitmap);
	            if (entry.drawable != null) {
	                // Bounds match the bitmap's pixel size, which scaleDrawable saves and restores
	                // around its own drawing.
	                entry.drawable.setBounds(0, 0, 
	                		entry.drawable.getBitmap().getWidth(),
	                		entry.drawable.getBitmap().getHeight());
	            }
            }
            icons.add(entry);
        }
    }

    
    /**
     * Scale a drawable to the cell size, keeping its aspect ratio
     *
     * @param drawable The drawable that you would like to scale
     * @return Drawable A new Drawable that is scaled
     */
    private Drawable scaleDrawable (final Drawable drawable) {
        if (drawable == null) {
            return drawable;
        }
        int width = cellWidth;
        int height = cellHeight;
        int iWidth = drawable.getIntrinsicWidth();
        int iHeight = drawable.getIntrinsicHeight();

        // With a zero cell size no scaling happens and the original drawable is returned
        // unchanged.
        if (width > 0 && height > 0) {
            // The longer side fills the cell and the other side keeps the aspect ratio. For a
            // 100x100 cell and a 48x24 icon, the ratio is 2.0, so the height becomes 100/2 = 50
            // and the result is 100x50. A square icon fills the whole cell.
            float ratio = (iWidth / (float)iHeight);
            if (iWidth > iHeight) {
                height = (int)(width / ratio);
            } else if (iHeight > iWidth) {
                width = (int)(height * ratio);
            }
            Bitmap.Config c;
            // Icons with transparency keep an alpha channel. Opaque ones use RGB_565, which needs
            // half the memory per pixel.
            if (drawable.getOpacity() != PixelFormat.OPAQUE) {
                c = Bitmap.Config.ARGB_8888;
            } else {
                c = Bitmap.Config.RGB_565;
            }
            Bitmap thumb = null;
            try {
            	thumb = Bitmap.createBitmap(width, height, c);
            } catch (OutOfMemoryError e) {
            	//未成功ならシステムのメモリ解放をして再実行
            	System.gc();
            	try {
                	thumb = Bitmap.createBitmap(width, height, c);
                } catch (OutOfMemoryError eAgain) {
                	//それでもだめなら諦めて元のbitmapを呼び出す
                }
            }
            
            // If both allocation attempts failed, the code falls through and returns the unscaled
            // drawable.
            if (thumb != null) {
                Canvas canvas = new Canvas(thumb);
                final PaintFlagsDrawFilter mDrawFilter;
                mDrawFilter = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0);
                canvas.setDrawFilter(mDrawFilter);
                // Copy the old bounds to restore them later
                // If we were to do oldBounds = child.getBounds(),
                // the call to setBounds() that follows would
                // change the argument, and the restore would
                // have no effect.
                final Rect oldBounds = new Rect();
                oldBounds.set(drawable.getBounds());
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
                // Restoring the bounds keeps the cached drawable in icons as it was, since getView
                // scales the same drawable again each time a cell is redrawn.
                drawable.setBounds(oldBounds);
                return new BitmapDrawable(thumb);
            }
        }

        return drawable;
    }

    private static void setViewSize (View v, int width, int height) {
        v.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the window is built
        // with it.
        setTheme(2131624213);
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        context = this;
        float density;
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.argb(190,31,31,31));
        layout.setOrientation(LinearLayout.VERTICAL); 
        setContentView(layout);
        
        displayMetrics = new DisplayMetrics();
        WindowManager mWm = (WindowManager)getSystemService(WINDOW_SERVICE);
        mWm.getDefaultDisplay().getMetrics(displayMetrics);

        // Despite its name, this holds the screen width in pixels, which serves as the grid width.
        density = displayMetrics.widthPixels;

        Resources resources = getResources();
        // Cells are 1.85 times the platform launcher icon size in pixels. For example, a 144 px
        // icon size gives (int)(1.85*144) = 266.
        cellWidth = (int)(1.85*resources.getDimension(android.R.dimen.app_icon_size));
        cellHeight = (int)(1.85*resources.getDimension(android.R.dimen.app_icon_size));
        
        int screenWidth = (int) density;
        
        int iconWidth = Math.min(cellWidth, cellHeight);

        int gridWidth = screenWidth;

        // Set the GridView layout
        iconGrid = new GridView(context);

        // Integer division of screen width by cell width. For example, 1080 / 266 gives 4 columns.
        int numColumns = gridWidth/iconWidth;
        iconGrid.setNumColumns(numColumns);

        iconGrid.setVerticalSpacing(30);
        iconGrid.setHorizontalSpacing(10);
        iconGrid.setGravity(Gravity.CENTER);
        iconGrid.setPadding(10, 50, 10, 10);
        iconGrid.setOnItemClickListener(this);

        setViewSize(iconGrid, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        layout.addView(iconGrid);

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
     }	    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // 設定データ格納場所を取得
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	    // 設定データを保存するための処理
	    SharedPreferences.Editor editor = preferences.edit();
	    // ここでエディタにデータを渡す
	    editor.putInt("statusbar_icon_index", position);
	    // commit writes synchronously, so the new index is stored before the service intent is
	    // sent.
	    editor.commit();

	    // The service is only contacted when the "service_start" preference is true. Otherwise the
	    // saved index simply waits in preferences.
	    if (preferences.getBoolean("service_start", false) == true) {
	    	//ステータスバーアイコンを表示する
	        Intent intent = new Intent(this, MainService.class);
	        intent.setAction("com.lansator.sublauncher.controller.MainService.show_statusbar_icon");
	        startService(intent);
	    }
	    
	    Toast.makeText(StatusbarIconChangeDialogActivity.this, "New Icon is registerd", Toast.LENGTH_SHORT).show();
        finish();
    }    
        
    protected void onPause() {
        super.onPause();
        //画像解放
        for (int j = 0; j < icons.size(); j++) {
        	IconEntry ie = icons.get(j);
	        if (ie != null) {
	        	if (ie.bitmap != null) {
	        		ie.bitmap.recycle();
	        		ie.bitmap = null;
	        	}
	        	if (ie.drawable != null) {
	        		if (ie.drawable.getBitmap() != null) {
	        			ie.drawable.getBitmap().recycle();
	        			ie.drawable = null;
	        		}
	        	}
            }
        }
        icons.clear();
        // The activity closes whenever it leaves the foreground, so a selection must be made in a
        // single visit.
        finish();
        System.gc();
    }

    protected void onResume() {
       super.onResume();
       SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
       // The English locale is applied before loadIcons and the adapter run, so the resources they
       // read use the updated configuration. When the flag is false, the configuration is left as
       // it is.
       if (preferences.getBoolean("change_to_english", false)) {
           Locale locale = Locale.ENGLISH;
           Locale.setDefault(locale);
           Configuration config = new Configuration();
           config.locale = locale;
           getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
       }
       loadIcons();
       // A new adapter is needed because loadIcons replaced the list that the previous adapter was
       // showing.
       iconGrid.setAdapter(new StatusbarIconAdapter(this));
    }

    /**
     * Caches the cell's ImageView in the row view's tag, so recycled views skip findViewById.
     */
    static class IconViewHolder {
        ImageView icon;
    }
    
    public class StatusbarIconAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public StatusbarIconAdapter(Context paramContext) {
        	context = paramContext;
        	inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        public int getCount() {
            return icons.size();
        }

        public Object getItem(int position) {
            return icons.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        public View getView(int position, View convertView, ViewGroup parent) {
        	IconViewHolder holder;
            if (convertView == null) 
            {
                // The shared menu item layout is reused, and its title is hidden because this grid
                // shows only icons.
                convertView = inflater.inflate(R.layout.dialog_menuitem, parent, false);
                holder = new IconViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView titleText = (TextView) convertView.findViewById(R.id.title);
                if (titleText != null) {
                	titleText.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (IconViewHolder) convertView.getTag();
            }

            // The displayed size is capped at 50 scaled pixels, for example 150 px when
            // scaledDensity is 3.0.
            int icon_size = (int)(50 * displayMetrics.scaledDensity);
	        holder.icon.setAdjustViewBounds(true);
	        holder.icon.setMaxWidth(icon_size);
	        holder.icon.setMaxHeight(icon_size);
	        holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
	        // An entry whose decode failed has a null drawable, and scaleDrawable returns that
	        // null, so the cell shows no image but stays clickable at its position.
	        holder.icon.setImageDrawable(scaleDrawable(icons.get(position).drawable));

            return convertView;
        }

    }

    public class IconEntry {
        public Bitmap bitmap;
        public BitmapDrawable drawable;
        public int resId;
    }
    
}
