/*
 * Lets the user give each of eleven icon slots a custom image or reset it to a built-in drawable.
 * A tap on an icon in onClick stores its position in selectedIndex and opens an action dialog.
 * Choosing change shows the source dialog built by createIconSourceDialog, and its pickers report
 * back to onActivityResult, sometimes through a crop step first. onActivityResult copies the image
 * into a private file and sets a boolean preference, both named by the same setting key, and
 * onResume reads each pair to draw the icons. pickingImage must be true while a picker runs,
 * because onPause finishes the activity otherwise.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Implements View.OnClickListener itself, so all eleven icon views share one onClick, which tells
 * them apart by view identity.
 */
public class SwitchIconSettingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds this instance, set in onCreate, so the anonymous listeners can pass it as the Context
	 * for dialog builders and toasts.
	 */
	private Activity activity;
	private ImageView backButton;
	private ImageView ringerSoundOnIcon;
	private ImageView ringerSoundVibrateIcon;
	private ImageView ringerSoundOffIcon;
	private ImageView wifiOnIcon;
	private ImageView wifiOffIcon;
	private ImageView bluetoothOnIcon;
	private ImageView bluetoothOffIcon;
	private ImageView autoOrientationOnIcon;
	private ImageView autoOrientationOffIcon;
	private ImageView dataTransportOnIcon;
	private ImageView dataTransportOffIcon;
	/**
	 * Slot chosen by the last icon tap: 0 to 10, in the order of the fields above, and -1 until
	 * the first tap. It is read later, after the user answers a dialog. A value with no matching
	 * case yields an empty setting key, and then nothing is stored on the image path.
	 */
	private int selectedIndex = -1;
	/**
	 * True from the change choice until the source dialog is dismissed or the image is stored.
	 * onPause keeps the activity alive only while this is true, so the external pickers can run
	 * without this screen finishing before their result arrives.
	 */
	private boolean pickingImage = false; 
	/**
	 * Request code for the gallery and CropImagePickerActivity choices, whose results are passed
	 * on to the cropper before anything is stored.
	 */
	private final static int REQUEST_PICK_IMAGE_LIBRARY = 210;
	/**
	 * Request code for results that are stored directly: the crop step and the three app-specific
	 * pickers.
	 */
	private final static int REQUEST_CROP_IMAGE = 211;
	
	
	/**
	 * Builds a list of five image sources. Positions 0 and 1 start with prmRequestCode, so when
	 * that is REQUEST_PICK_IMAGE_LIBRARY their result goes on to cropping. Positions 2 to 4 always
	 * use REQUEST_CROP_IMAGE, so their result is stored without a crop step.
	 */
	private Dialog createIconSourceDialog(final int prmRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.new_shortcut_icon_list_dialog_title));
		
		// The position handled in the switch below is the order of these adds, so reordering them
		// means changing the cases too.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		adapter.add(getString(R.string.shortcut_icon_image_library));
		adapter.add(getString(R.string.shortcut_icon_picture));
		adapter.add(getString(R.string.shortcut_icon_application_extract_image));
		adapter.add(getString(R.string.shortcut_icon_application));
		adapter.add(getString(R.string.shortcut_icon_shortcut));

		ListView listView = new ListView(getApplicationContext());
		listView.setAdapter(adapter);
		
		// Fixes the background color of the ListView
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
        	listView.setBackgroundColor(Color.WHITE);
        	// A cache color hint of 0 turns off the list's scrolling cache color, so the white
        	// background also shows while the list scrolls on these old platforms.
        	listView.setCacheColorHint(0);
        }
        
        // Picking an item does not close the dialog. It stays shown while the picker runs and is
        // closed by dismissDialog(0) in onActivityResult. Its dismiss listener is what finally
        // clears pickingImage.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	Intent photoPickerIntent = null;
            	switch(position) {
            	case 0:
            		// Gallery            		
            		photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(photoPickerIntent, prmRequestCode);
            		break;
            	case 1:
            		// Picture
            		photoPickerIntent = new Intent();
                    photoPickerIntent.setClass(getApplicationContext(), CropImagePickerActivity.class);
                    startActivityForResult(photoPickerIntent, prmRequestCode);
            		break;
            	case 2:
            		// Application Icon
            		photoPickerIntent = new Intent();
                    photoPickerIntent.setClass(getApplicationContext(), ApplicationIconPickerActivity.class);
                    startActivityForResult(photoPickerIntent, REQUEST_CROP_IMAGE);
                    break;
            	case 3:
            		// Application Image(Extract)
            		photoPickerIntent = new Intent();
                    photoPickerIntent.setClass(getApplicationContext(), ApplicationExtractImagePickerActivity.class);
                    startActivityForResult(photoPickerIntent, REQUEST_CROP_IMAGE);
            		break;
            	case 4:
            		// Shortcut Icon
            		photoPickerIntent = new Intent();
                    photoPickerIntent.setClass(getApplicationContext(), ShortcutIconPickerActivity.class);
                    startActivityForResult(photoPickerIntent, REQUEST_CROP_IMAGE);
            		break;
            	}
            }
        });
				
		// Only dismisses. The dismiss listener attached in onCreateDialog then clears
		// pickingImage, so the next onPause finishes the activity.
		builder.setPositiveButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog){
                dialog.dismiss();
            }
        });
        
        // The list is attached after create instead of through the builder, which still works as
        // long as it happens before the dialog is first shown.
        Dialog dialog = builder.create();
        ((AlertDialog) dialog).setView(listView);
		return dialog;
	}

	/**
	 * Runs as a two-stage pipeline. A REQUEST_PICK_IMAGE_LIBRARY result is forwarded to
	 * CropImageActivity. A REQUEST_CROP_IMAGE result, from the cropper or one of the app pickers,
	 * is saved for the slot in selectedIndex.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		
		if(requestCode == REQUEST_PICK_IMAGE_LIBRARY && resultCode == RESULT_OK) {
			// Image Library
			
			Uri uri = null;
			try {
				// A null returnedIntent makes this throw, and the catch shows a toast and stops. A
				// null URI is passed on to the cropper unchanged.
				uri = returnedIntent.getData();
			} catch(Exception e) {
				Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
				return;
			}

			// Invoke Crop Image Activity
			Intent intent = new Intent();
	        intent.setClass(this.getApplicationContext(), CropImageActivity.class);
	        intent.setData(uri);
	        // outputX and outputY ask for 128 by 128 pixels, and aspectX and aspectY at 128:128
	        // keep the crop square. The output format is sent as the enum name, here PNG.
	        intent.putExtra("outputX", 128);
	        intent.putExtra("outputY", 128);
	        intent.putExtra("aspectX", 128);
	        intent.putExtra("aspectY", 128);
	        intent.putExtra("scale", true);
	        intent.putExtra("return-data", false);
	        intent.putExtra("setWallpaper", false);
	        intent.putExtra("noFaceDetection", false);
	        intent.putExtra("output", "");
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

			// The crop result comes back through the REQUEST_CROP_IMAGE branch below. pickingImage
			// stays true meanwhile, because the source dialog is still shown.
			startActivityForResult(intent, REQUEST_CROP_IMAGE);
		} else if(requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {		
			// Crop Image
	        try {
	        	Uri data = returnedIntent.getData();	        	
	        	if(data == null) {
		        	String action = returnedIntent.getAction();
		        	if(action != null) {
		        		// Some pickers return the content URI in the action instead of the data
		        		int pos = action.indexOf("content://");
		        		if(pos > -1) {
		        			data = Uri.parse(action);
		        		}
	        		}	        		
	        	}
	        	
	        	// This mapping must match the use-default handler and onResume. For example,
	        	// selectedIndex 3 gives switch_icon_wifi_on, which names both the copied private
	        	// file and the preference flag that onResume checks for wifiOnIcon.
	        	String settingKey = "";
	        	switch(selectedIndex) {
	        	case 0: 
	        		settingKey = "switch_icon_ringer_sound_on"; break;
	        	case 1: 
	        		settingKey = "switch_icon_ringer_sound_vibrate"; break;
	        	case 2: 
	        		settingKey = "switch_icon_ringer_sound_off"; break;
	        	case 3: 
	        		settingKey = "switch_icon_wifi_on"; break;
	        	case 4: 
	        		settingKey = "switch_icon_wifi_off"; break;
	        	case 5: 
	        		settingKey = "switch_icon_bluetooth_on"; break;
	        	case 6: 
	        		settingKey = "switch_icon_bluetooth_off"; break;
	        	case 7: 
	        		settingKey = "switch_icon_auto_orientation_on"; break;
	        	case 8: 
	        		settingKey = "switch_icon_auto_orientation_off"; break;
	        	case 9: 
	        		settingKey = "switch_icon_data_transport_on"; break;
	        	case 10: 
	        		settingKey = "switch_icon_data_transport_off"; break;
	        	}        	
	        	
	        	// Storage is skipped when no URI was found or no slot is selected (-1 leaves the
	        	// key empty). Either way, the code still falls through to clear pickingImage and
	        	// close the dialog.
	        	if(data != null && !settingKey.isEmpty()) {
	        		// Asks the provider for the DATA column, a file-system path, so the image can
	        		// be copied as a plain file. A null cursor or an empty result stores nothing.
	        		String[] proj = { MediaStore.Images.Media.DATA };
	        		Cursor cursor = getContentResolver().query(data, proj, null, null, null); 
	        		if(cursor != null) {
	        			try {
	        			if(cursor.moveToFirst()) {
	        				// A null path makes new File throw, and the outer catch reports Error
	        				// with no preference written.
	        				File originalFile = new File(cursor.getString(0));
	        					       	
	        				// getFileStreamPath resolves the app-private file named by the key.
	        				// FileOutputStream truncates it, so a second pick for the same slot
	        				// replaces the earlier image.
	        				File copiedFile = new File(getFileStreamPath(settingKey).getPath());   		
	        				FileInputStream fcinInputStream = new FileInputStream(originalFile);
	        				FileOutputStream fcoutOutputStream = new FileOutputStream(copiedFile);
	        				
	        				FileChannel fcin  = fcinInputStream.getChannel();
	        				FileChannel fcout = fcoutOutputStream.getChannel();
	        				
	        				// Asks transferTo to copy fcin.size() bytes, starting at offset 0,
	        				// from the source channel into the private file.
	        				fcin.transferTo(0, fcin.size(), fcout);
	        				fcin.close();
	        				fcout.close();
	        				
	        				// Delete the source image
	        				getContentResolver().delete(data, (String)null, null);
	        				        			
	        				// This icon is used as an icon for Switch
	        				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        				// The true slot flag makes onResume load the copied file instead of
	        				// the default drawable. The db-updated flag is set on every change,
	        				// here and in the use-default handler.
	        				SharedPreferences.Editor editor = prefs.edit();
	        				editor.putBoolean(settingKey, true);
	        				editor.putBoolean("sidelauncher_db_updated_flag", true);
	        				editor.commit();
	        				
	        	            Toast.makeText(activity, getString(R.string.toast_icon_was_changed), Toast.LENGTH_LONG).show();	        	        		        				
            			}
	        			} finally {
	        				cursor.close();
	        			}
	        		}
	        		
	        	}
	        	// Runs after both stored and skipped results. It clears pickingImage, closes the
	        	// source dialog (whose listener clears the flag again) and calls onResume directly
	        	// to redraw the icons at once.
	        	pickingImage = false;
	        	dismissDialog(0);
	        	onResume();
	        } catch(Exception e) {	        	
	        	// Any exception, such as a failed query or copy, ends with only this toast and a
	        	// closed source dialog. Whether the preference was written depends on how far the
	        	// steps above got.
	        	Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				dismissDialog(0);
	        	e.printStackTrace();
	        } 				
		} else if(resultCode == RESULT_CANCELED) {
            // Reached for a cancelled result of either request code. The source dialog is not
            // dismissed here, so it stays shown and pickingImage keeps its value.
            Toast.makeText(activity, getString(R.string.toast_icon_change_canceled), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resolves the tapped view by identity to a slot index, then offers change, use default or
	 * cancel for that slot. The index must be set before the dialog shows, because every later
	 * handler reads it.
	 */
	@Override
	public void onClick(View view) {
		
		if(view.equals(ringerSoundOnIcon)) {
			selectedIndex = 0;
		} else if(view.equals(ringerSoundVibrateIcon)) {
			selectedIndex = 1;
		} else if(view.equals(ringerSoundOffIcon)) {
			selectedIndex = 2;
		} else if(view.equals(wifiOnIcon)) {
			selectedIndex = 3;
		} else if(view.equals(wifiOffIcon)) {
			selectedIndex = 4;
		} else if(view.equals(bluetoothOnIcon)) {
			selectedIndex = 5;
		} else if(view.equals(bluetoothOffIcon)) {
			selectedIndex = 6;
		} else if(view.equals(autoOrientationOnIcon)) {
			selectedIndex = 7;
		} else if(view.equals(autoOrientationOffIcon)) {
			selectedIndex = 8;
		} else if(view.equals(dataTransportOnIcon)) {
			selectedIndex = 9;
		} else if(view.equals(dataTransportOffIcon)) {
			selectedIndex = 10;
		}	
			
		// Create Action Dialog
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    	// Change closes this dialog and shows dialog id 0, which onCreateDialog builds once and
    	// the activity reuses afterwards. pickingImage is set right after, so the pickers it
    	// starts don't trigger finish in onPause.
    	AlertDialog dialog = alertDialogBuilder.setPositiveButton(R.string.content_change,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                dialog.dismiss();
                                showDialog(0);
                                
                                pickingImage = true;
                                
                            }
                        }
                    ).setNeutralButton(R.string.switch_icon_use_default,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {                                    	
                                    	// Use default asks for confirmation in a second dialog
                                    	// before any preference changes.
                                    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                        AlertDialog confirmDialog = alertDialogBuilder.setNegativeButton(R.string.no,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which){
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    ).setPositiveButton(R.string.yes,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which){
                                                                	// Same index-to-key mapping as in onActivityResult.
                                                                	// Only the flag is cleared; the copied file stays in
                                                                	// place, and a later pick overwrites it.
                                                                	String settingKey = "";
                                                                	switch(selectedIndex) {
                                                                	case 0: 
                                                                		settingKey = "switch_icon_ringer_sound_on"; break;
                                                                	case 1: 
                                                                		settingKey = "switch_icon_ringer_sound_vibrate"; break;
                                                                	case 2: 
                                                                		settingKey = "switch_icon_ringer_sound_off"; break;
                                                                	case 3: 
                                                                		settingKey = "switch_icon_wifi_on"; break;
                                                                	case 4: 
                                                                		settingKey = "switch_icon_wifi_off"; break;
                                                                	case 5: 
                                                                		settingKey = "switch_icon_bluetooth_on"; break;
                                                                	case 6: 
                                                                		settingKey = "switch_icon_bluetooth_off"; break;
                                                                	case 7: 
                                                                		settingKey = "switch_icon_auto_orientation_on"; break;
                                                                	case 8: 
                                                                		settingKey = "switch_icon_auto_orientation_off"; break;
                                                                	case 9: 
                                                                		settingKey = "switch_icon_data_transport_on"; break;
                                                                	case 10: 
                                                                		settingKey = "switch_icon_data_transport_off"; break;
                                                                	}

                                                                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                                	SharedPreferences.Editor editor = prefs.edit();
                                                                	// With the flag false, onResume draws the slot's
                                                                	// built-in drawable and ignores the private file.
                                                                	editor.putBoolean(settingKey, false);
                                                                	editor.putBoolean("sidelauncher_db_updated_flag", true);
                                                                	editor.commit();
                                                                	Toast.makeText(activity, getString(R.string.toast_icon_was_changed_default), Toast.LENGTH_LONG).show();
                                                                	
                                                                	dialog.dismiss();
                                                                	
                                                                	// A direct call, so the icons refresh now instead of
                                                                	// on the next resume.
                                                                	onResume();
                                                                }
                                                            }
                                                    ).create();
                                        // The message is the button's own label with a question
                                        // mark appended.
                                        confirmDialog.setMessage(getString(R.string.switch_icon_use_default) + "?");
                                        confirmDialog.show();
                                    }
                                }
                    ).setNegativeButton(R.string.included_string_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    dialog.dismiss();
                                }
                            }
                    ).create();

		// The icon is set on the created dialog, because the builder above was never given one.
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Wires the back button to finish and registers this activity as the click listener of the
	 * eleven icon views. The icons themselves are drawn in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		// Title Bar Off
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature above must run before setContentView, because window features are
		// fixed once content is set.
		setContentView(R.layout.activity_switch_icon_setting);
		
		// Back Button Setting
		backButton = (ImageView)findViewById(R.id.switch_icon_setting_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ringerSoundOnIcon = (ImageView)findViewById(R.id.switch_icon_ringer_sound_on);
		ringerSoundVibrateIcon = (ImageView)findViewById(R.id.switch_icon_ringer_sound_vibrate);
		ringerSoundOffIcon = (ImageView)findViewById(R.id.switch_icon_ringer_sound_off);
		
		wifiOnIcon = (ImageView)findViewById(R.id.switch_icon_wifi_on);
		wifiOffIcon = (ImageView)findViewById(R.id.switch_icon_wifi_off);
		
		bluetoothOnIcon = (ImageView)findViewById(R.id.switch_icon_bluetooth_on);
		bluetoothOffIcon = (ImageView)findViewById(R.id.switch_icon_bluetooth_off);

		autoOrientationOnIcon = (ImageView)findViewById(R.id.switch_icon_auto_orientation_on);
		autoOrientationOffIcon = (ImageView)findViewById(R.id.switch_icon_auto_orientation_off);
		
		dataTransportOnIcon = (ImageView)findViewById(R.id.switch_icon_data_transport_on);
		dataTransportOffIcon = (ImageView)findViewById(R.id.switch_icon_data_transport_off);
		
		// All icons share onClick, which compares the clicked view against each field to set
		// selectedIndex.
		ringerSoundOnIcon.setOnClickListener(this);
		ringerSoundVibrateIcon.setOnClickListener(this);
		ringerSoundOffIcon.setOnClickListener(this);
		
		wifiOnIcon.setOnClickListener(this);
		wifiOffIcon.setOnClickListener(this);
		
		bluetoothOnIcon.setOnClickListener(this);
		bluetoothOffIcon.setOnClickListener(this);

		autoOrientationOnIcon.setOnClickListener(this);
		autoOrientationOffIcon.setOnClickListener(this);
		
		dataTransportOnIcon.setOnClickListener(this);
		dataTransportOffIcon.setOnClickListener(this);
	}

	/**
	 * Only id 0 is built, as the image-source dialog that starts with REQUEST_PICK_IMAGE_LIBRARY.
	 * Managed dialogs are created once and cached, so the listener below stays attached for every
	 * later showDialog(0).
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case 0:
			dialog = createIconSourceDialog(REQUEST_PICK_IMAGE_LIBRARY);    
            break;
        }

		// Every way the dialog closes, whether by the cancel button, the back key or
		// dismissDialog, clears pickingImage.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	pickingImage = false;
            }
        });

        return dialog;
    }	
	
	/**
	 * Ends this screen whenever it leaves the foreground, unless an image is being picked. The
	 * picker flow is the only case guarded, so switching to any other screen finishes it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(!pickingImage) {
			finish();
		}
	}
	
	/**
	 * Applies the optional English locale, then draws every slot: a true flag decodes the bitmap
	 * from the private file of the same name, and otherwise the slot's built-in drawable is shown.
	 * onActivityResult and the use-default handler also call it directly to refresh after a
	 * change.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// このアプリのみ言語切替できるようにする
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Locale.setDefault changes the default for the whole process, and updateConfiguration
		// updates this context's resources so later getString calls return English text. A false
		// flag leaves the current locale untouched.
		boolean change_to_english = prefs.getBoolean("change_to_english", false);
	    if (change_to_english) {
	        Locale locale = Locale.ENGLISH;
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;                
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
		
		// One try covers all eleven slots, and its catch is empty. An exception, for example a
		// missing file for a flagged slot, stops the refresh there. That slot stays blank, and the
		// slots after it keep whatever they showed before.
		try {
			if(prefs.getBoolean("switch_icon_ringer_sound_on", false)) {
				// Cleared first, so a failed decode leaves the view empty instead of showing the
				// previous image.
				ringerSoundOnIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_on").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
					// The view then stays blank and the stream is still closed below.
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					ringerSoundOnIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				// Drops any custom bitmap before the default drawable is set.
				ringerSoundOnIcon.setImageBitmap(null);
				ringerSoundOnIcon.setImageResource(R.drawable.ic_ringermode_normal);				
			}
			
			if(prefs.getBoolean("switch_icon_ringer_sound_vibrate", false)) {
				ringerSoundVibrateIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_vibrate").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					ringerSoundVibrateIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				ringerSoundVibrateIcon.setImageBitmap(null);
				ringerSoundVibrateIcon.setImageResource(R.drawable.ic_ringermode_vibrate);				
			}
			
			if(prefs.getBoolean("switch_icon_ringer_sound_off", false)) {
				ringerSoundOffIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_off").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					ringerSoundOffIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				ringerSoundOffIcon.setImageBitmap(null);
				ringerSoundOffIcon.setImageResource(R.drawable.ic_ringermode_off);				
			}
			
			if(prefs.getBoolean("switch_icon_wifi_on", false)) {
				wifiOnIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_wifi_on").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					wifiOnIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				wifiOnIcon.setImageBitmap(null);
				wifiOnIcon.setImageResource(R.drawable.ic_wifi_on);				
			}
			
			if(prefs.getBoolean("switch_icon_wifi_off", false)) {
				wifiOffIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_wifi_off").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					wifiOffIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				wifiOffIcon.setImageBitmap(null);
				wifiOffIcon.setImageResource(R.drawable.ic_wifi_off);				
			}
			
			if(prefs.getBoolean("switch_icon_bluetooth_on", false)) {
				bluetoothOnIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_bluetooth_on").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					bluetoothOnIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				bluetoothOnIcon.setImageBitmap(null);
				bluetoothOnIcon.setImageResource(R.drawable.ic_bluetooth_on);				
			}
			
			if(prefs.getBoolean("switch_icon_bluetooth_off", false)) {
				bluetoothOffIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_bluetooth_off").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					bluetoothOffIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				bluetoothOffIcon.setImageBitmap(null);
				bluetoothOffIcon.setImageResource(R.drawable.ic_bluetooth_off);				
			}

			// Same pattern as the first slot: flag, then the private file of the same name, then
			// the default drawable otherwise.
			if(prefs.getBoolean("switch_icon_auto_orientation_on", false)) {
				autoOrientationOnIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_auto_orientation_on").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					autoOrientationOnIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				autoOrientationOnIcon.setImageBitmap(null);
				autoOrientationOnIcon.setImageResource(R.drawable.ic_rotation_lock_screen_rotation_on);				
			}
			
			if(prefs.getBoolean("switch_icon_auto_orientation_off", false)) {
				autoOrientationOffIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_auto_orientation_off").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					autoOrientationOffIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				autoOrientationOffIcon.setImageBitmap(null);
				autoOrientationOffIcon.setImageResource(R.drawable.ic_rotation_lock_screen_rotation_off);
			}

			if(prefs.getBoolean("switch_icon_data_transport_on", false)) {
				dataTransportOnIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_data_transport_on").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					dataTransportOnIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				dataTransportOnIcon.setImageBitmap(null);
				dataTransportOnIcon.setImageResource(R.drawable.ic_3g_on);				
			}
			
			// The last slot, reached from selectedIndex 10 in both key mappings.
			if(prefs.getBoolean("switch_icon_data_transport_off", false)) {
				dataTransportOffIcon.setImageBitmap(null);

				FileInputStream fis = new FileInputStream(getFileStreamPath("switch_icon_data_transport_off").getPath());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = null;
				
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} catch(OutOfMemoryError e) {
					bitmap = null;
				}
					
				if(bitmap != null) {
					dataTransportOffIcon.setImageBitmap(bitmap);
				}
				
				fis.close();
			} else {				
				dataTransportOffIcon.setImageBitmap(null);
				dataTransportOffIcon.setImageResource(R.drawable.ic_3g_off);				
			}
		} catch(Exception e){
		}

	}
	
}
