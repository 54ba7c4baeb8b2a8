package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropPresetPickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Settings screen for the side launcher. It runs the pick, crop and store flow for background and
 * floating icon images, and refreshes gesture summaries when a gesture picker returns.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * The dialog and result handlers dereference this field, so it has to be assigned before
	 * either of them runs.
	 */
	Context context;


    /**
     * Offers three image sources, all started with the same requestCode. onActivityResult
     * therefore cannot tell which source produced the image.
     */
    private void showImageSourceDialog(final int requestCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pref_background_image_source_title));
        builder.setMessage(getString(R.string.pref_background_image_source_summary));
        builder.setPositiveButton(getString(R.string.pref_background_image_source_gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    	    	Intent intent = new Intent();
    	    	intent.setType("image/*");
    	    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	        startActivityForResult(intent, requestCode);
            }
        });
        builder.setNeutralButton(getString(R.string.pref_background_image_source_cropimagepicker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent();
            	intent.setClass(context, CropImagePickerActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.pref_background_image_source_cropimagepreset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent();
            	intent.setClass(context, CropPresetPickerActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setCancelable(true);
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
        // Buttons are looked up only after show(), because the dialog's views are created then.
        // button1, button2 and button3 are the positive, negative and neutral buttons.
        Button btn;
        btn = (Button)noticeDialog.findViewById(android.R.id.button1);
        btn.setTextSize(10);
        btn = (Button)noticeDialog.findViewById(android.R.id.button2);
        btn.setTextSize(10);
        btn = (Button)noticeDialog.findViewById(android.R.id.button3);
        btn.setTextSize(10);

    }

    /**
     * Asks MainService to mark ignition bar number bar temporarily.
     */
    private void sendTempMarkBar(int bar, boolean is_long) {
    	// サービスにバーの一時マークを依頼する
		Intent service = new Intent(getApplicationContext(), MainService.class);
		service.putExtra("bar_index", bar);
		if (is_long) {
			// The is_long extra is added only when true. When false, the intent carries no such
			// key.
			service.putExtra("is_long", true);
		}
		service.setAction("temp_mark_bar");
		startService(service);
    }

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){
		Context ctx;
		// Results are handled as a chain: 101/102 start a crop that comes back as 111/112, and
		// 501-504 start a crop that comes back as 511-514. Any other code, or any cancelled
		// result, falls through to the gesture refresh at the end.
		if( ((requestCode == 101) || (requestCode == 102)) && (resultCode == Activity.RESULT_OK) ) {
			// 画像のクロップのためにCropImageActivityを起動し、結果を待つ
	    	Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    	int aspectX, aspectY, width, height;
	    	width = disp.getWidth();
	    	height = disp.getHeight();

	    	Uri picture = null;
	    	try{
	    		picture = data.getData();
		    	// 101 is portrait, so X takes the shorter side whatever the current rotation. On a
		    	// 1080x1920 display that gives 1080x1920 here and 1920x1080 for landscape, with
		    	// the same values in either rotation.
		    	if(requestCode == 101) {
		    		// 縦向き(portrait)
			    	if(width < height) {
			    		aspectX = width;
			    	} else {
			    		aspectX = height;
			    	}
			    	if(width < height) {
			    		aspectY = height;
			    	} else {
			    		aspectY = width;
			    	}
		    	} else {
		    		// 横向き(landscape)
			    	if(width < height) {
			    		aspectX = height;
			    	} else {
			    		aspectX = width;
			    	}
			    	if(width < height) {
			    		aspectY = width;
			    	} else {
			    		aspectY = height;
			    	}
		    	}
	    	} catch(Exception ex){
	    		Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	Intent intent = new Intent();
        	intent.setClass(context.getApplicationContext(), CropImageActivity.class);
	    	intent.setData(picture);
	    	// Output size equals the aspect values, so the crop comes back at full screen pixel
	    	// size rather than only in that ratio.
	    	intent.putExtra("outputX",aspectX);
	    	intent.putExtra("outputY",aspectY);
	    	intent.putExtra("aspectX",aspectX);
	    	intent.putExtra("aspectY",aspectY);
	    	intent.putExtra("scale",true);
	    	intent.putExtra("return-data",false);
	    	intent.putExtra("setWallpaper",false);
	    	intent.putExtra("noFaceDetection",false);
	    	intent.putExtra("bgImage",true);
	    	intent.putExtra("output", "");
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
	        // The return code tells the next step which file name to store the crop under: 111 for
	        // portrait, 112 for landscape.
	        if(requestCode == 101){
		        startActivityForResult(intent, 111); // 戻り先
	        } else if (requestCode == 102){
		        startActivityForResult(intent, 112); // 戻り先
	        }
		} else if( ((requestCode == 111) || (requestCode == 112)) && (resultCode == Activity.RESULT_OK) ) {
			String filename;
			if(requestCode == 111) {
				filename = "sidelauncher_bgimage_portrait.png";
			} else {
				filename = "sidelauncher_bgimage_landscape.png";
			}
	        try {
	        	// アプリケーション専用の領域にcropされたファイルを移す
	        	Uri uri = data.getData();
				// Some crop results carry the content URI in the action string instead of the data
				// field, so that string is tried as a fallback.
				if (uri == null) {
					String action = data.getAction();
					if (action != null && action.indexOf("content://") > -1) {
						uri = Uri.parse(action);
					}
				}
				if(uri != null) {
					// The DATA column gives a filesystem path. The file at that path is copied
					// into the app's private files area under the chosen name.
					Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			        if (c != null) {
						if (c.moveToFirst()) {
							File input = new File(c.getString(0));
							File output = new File(getFileStreamPath(filename).getPath());

							FileChannel in = new FileInputStream(input).getChannel();
							FileChannel out = new FileOutputStream(output).getChannel();

							// ファイル全体をコピー
							in.transferTo(0, in.size(), out);

							in.close();
							out.close();
							// The source entry is deleted only after both channels are closed. If
							// the copy throws, this line is not reached and the source stays.
							getContentResolver().delete(uri, null, null);
						}
					}
				}
	        } catch (Exception e) {
	            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	        	e.printStackTrace();
	        }
			// The application context is used for preferences, so the write does not depend on
			// this activity's lifetime.
			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			/* Preferenceを保存 */
			SharedPreferences.Editor editor = pref.edit();
			// The key and the value are both the file name.
			editor.putString(filename, filename);
			// This flag is set on every crop result, even when the copy did not happen.
			editor.putBoolean("sidelauncher_background_image_update_flag", true);
			editor.commit();

	       	Toast.makeText(getApplicationContext(), getString(R.string.pref_background_image_changed), Toast.LENGTH_LONG).show();

			InputStream is;
			// If the private file does not exist, the preference icon is left unchanged.
			try {
				is = context.openFileInput(filename);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				is = null;
			}
			if(is != null){
				try {
					IconPreferenceScreen p;
					if(requestCode == 111) {
						p = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
					} else {
						p = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
					}
					Bitmap b = null;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// A sample size of 8 decodes 1/8 of each side. For example, 1080x1920 becomes
					// 135x240, which is 1/64 of the pixels and is enough for a preference icon.
					opt.inSampleSize = 8;
					try{
						b = BitmapFactory.decodeStream(is, null, opt);
					}catch (OutOfMemoryError o){
						b = null;
						;// やむなし
					}

					if(b != null){
						//Drawableへの変換
						BitmapDrawable bd = new BitmapDrawable(b);
						bd.setAntiAlias(true);
						bd.setFilterBitmap(true);
						p.setIcon(bd);
					}
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else if( ((requestCode == 501) || (requestCode == 502) || (requestCode == 503) || (requestCode == 504)) && (resultCode == Activity.RESULT_OK) ) {
			// 画像のクロップのためにCropImageActivityを起動し、結果を待つ
	    	int aspectX, aspectY;

	    	Uri picture = null;
	    	try{
	    		picture = data.getData();
	    	} catch(Exception ex){
	    		Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
	    		return;
	    	}

			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// requestCode is reassigned so the crop result lands in the 511-514 branch. The size
			// defaults to 130x130 when no preference has been stored for that icon.
			if(requestCode == 501) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon_height", 130);
				requestCode = 511;
			} else if (requestCode == 502) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon2_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon2_height", 130);
				requestCode = 512;
			} else if (requestCode == 503) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon3_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon3_height", 130);
				requestCode = 513;
			} else if (requestCode == 504) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon4_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon4_height", 130);
				requestCode = 514;
			} else {
				aspectX = 0;
				aspectY = 0;
			}
	    	Intent intent = new Intent();
        	intent.setClass(context.getApplicationContext(), CropImageActivity.class);
	    	intent.setData(picture);
	    	intent.putExtra("outputX",aspectX);
	    	intent.putExtra("outputY",aspectY);
	    	intent.putExtra("aspectX",aspectX);
	    	intent.putExtra("aspectY",aspectY);
	    	intent.putExtra("scale",true);
	    	intent.putExtra("return-data",false);
	    	intent.putExtra("setWallpaper",false);
	    	intent.putExtra("noFaceDetection",false);
	    	// bgImage is false for floating icon crops and true for background crops. This is the
	    	// only extra that differs between the two crop requests.
	    	intent.putExtra("bgImage",false);
	    	intent.putExtra("output", "");
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
		    startActivityForResult(intent, requestCode); // 戻り先
		} else if( ((requestCode == 511) || (requestCode == 512) || (requestCode == 513) || (requestCode == 514)) && (resultCode == Activity.RESULT_OK) ) {
			// cropされたfloating_icon.pngを読み込む
			String filename;
			if(requestCode == 511) {
				filename = "floating_icon_1.png";
			} else if (requestCode == 512) {
				filename = "floating_icon_2.png";
			} else if (requestCode == 513) {
				filename = "floating_icon_3.png";
			} else if (requestCode == 514) {
				filename = "floating_icon_4.png";
			} else {
				filename = "";
			}
	        try {
	        	Uri uri = data.getData();
				if (uri == null) {
					String action = data.getAction();
					if (action != null && action.indexOf("content://") > -1) {
						uri = Uri.parse(action);
					}
				}
				if(uri != null) {
					Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			        if (c != null) {
						if (c.moveToFirst()) {
							File input = new File(c.getString(0));
							File output = new File(getFileStreamPath(filename).getPath());

							FileChannel in = new FileInputStream(input).getChannel();
							FileChannel out = new FileOutputStream(output).getChannel();

							// ファイル全体をコピー
							in.transferTo(0, in.size(), out);

							in.close();
							out.close();
							getContentResolver().delete(uri, null, null);
						}
					}
				}
	        } catch (Exception e) {
	            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	        	e.printStackTrace();
	        }
			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

			// サービスに表示を依頼する
			Toast.makeText(getApplicationContext(), getString(R.string.pref_floating_icon_changed), Toast.LENGTH_LONG).show();
			// Asking the service to show picks up the newly stored floating icon file.
			Intent service = new Intent(context, MainService.class);
			service.setAction("show");
			startService(service);

		} else {
			// ジェスチャー機能の設定結果を反映
			MainService.loadIgnitionBarItems(context);
			MainService.loadFloatingIconConfig(context);
			MainService.loadPreviousAppItem(context);
			if( requestCode == 1001 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1002 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1003 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1004 ) {
				findPreference("sidelauncher_ignition_bar_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1005 ) {
				findPreference("sidelauncher_ignition_bar_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1006 ) {
				findPreference("sidelauncher_ignition_bar_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1101 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1102 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1103 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1104 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1105 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1106 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1201 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1202 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1203 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1204 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1205 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1206 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1301 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1302 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1303 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1304 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1305 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1306 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 2001 ) {
				findPreference("sidelauncher_launcher_tile_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 2002 ) {
				findPreference("sidelauncher_launcher_tile_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3020 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3021 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3023 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3022 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3024 ) {
				findPreference("sidelauncher_floating_icon_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3025 ) {
				findPreference("sidelauncher_floating_icon_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3026 ) {
				findPreference("sidelauncher_floating_icon_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3120 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3121 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3123 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3122 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3124 ) {
				findPreference("sidelauncher_floating_icon2_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3125 ) {
				findPreference("sidelauncher_floating_icon2_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3126 ) {
				findPreference("sidelauncher_floating_icon2_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3220 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3221 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3223 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3222 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3224 ) {
				findPreference("sidelauncher_floating_icon3_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3225 ) {
				findPreference("sidelauncher_floating_icon3_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3226 ) {
				findPreference("sidelauncher_floating_icon3_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3320 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3321 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3323 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3322 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3324 ) {
				findPreference("sidelauncher_floating_icon4_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3325 ) {
				findPreference("sidelauncher_floating_icon4_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3326 ) {
				findPreference("sidelauncher_floating_icon4_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 4000 ) {
				findPreference("sidelauncher_homekey_swipe_start").setSummary(getAppNameByIndex(requestCode));
			}
		}
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
}
