/*
 * Holds one launcher shortcut: its label, launch intent, icon, opacity, flags and ordering values.
 * initialize() fills every field and marks the item loaded. For a type 1 item that is not pinned,
 * it then looks up the label of the intent's target activity. If that label matches one of five
 * toggle names (ringer, Wi-Fi, Bluetooth, auto-rotation, mobile data), the icon is replaced with
 * one that shows the current system state. Each update method uses either a bundled drawable or,
 * when a preference flag is set, a custom image file named after that preference key. copy() makes
 * a shallow duplicate, and setIndex() assigns the position separately.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.FileInputStream;
import java.lang.reflect.Method;

public class ShortcutItem {
	private String label = null;
	private Intent intent = null;
	private BitmapDrawable icon = null;
	private boolean active = false;
	/**
	 * Default opacity used until initialize() supplies a value.
	 */
	private int opacity = 50;
	/**
	 * False until initialize() runs; copy() carries the flag over.
	 */
	private boolean loaded = false;
	private boolean pinned = false;
	/**
	 * Stays -1 until setIndex() is called or the value is copied from another item.
	 */
	private int index = -1;
	private int type = 0;
	private int count = 0;
	private int priority = 0;
	private int sortOrder = 0;
	
	/**
	 * Shows Bluetooth on or off; with no context or no Bluetooth adapter on the device, the icon
	 * is left unchanged.
	 */
	private void updateBluetoothIcon(Context ctx){
		if(ctx == null){
			return;
		}
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if(bt == null){
			return;
		}

		// img_id is used as a selector: a non-negative value is a drawable resource id, -2 means
		// the custom "on" image and -3 the custom "off" image. For example, Bluetooth enabled with
		// switch_icon_bluetooth_on set to true gives -2, so the file "switch_icon_bluetooth_on" is
		// read.
		int img_id = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx); // TODO: 他にもあるので一ヶ所に
		if(bt.isEnabled()){
			if(pref.getBoolean("switch_icon_bluetooth_on", false) == true){
				img_id = -2; // use customize icon
			} else {
				img_id = R.drawable.bt_on;
			}
		} else {
			if(pref.getBoolean("switch_icon_bluetooth_off", false) == true){
				img_id = -3; // use customize icon
			} else {
				img_id = R.drawable.bt_off;
			}
		}
		
		if(img_id >= 0){
			Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), img_id);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(original);
			// Bounds are set to the bitmap's own pixel size so the drawable renders at its natural
			// dimensions.
			bitmapDrawable.setBounds(0, 0,
					bitmapDrawable.getBitmap().getWidth(),
					bitmapDrawable.getBitmap().getHeight());
			this.icon = bitmapDrawable;
		} else {
			String customize_icon_name = "";
			if(img_id == -3){
				customize_icon_name = "switch_icon_bluetooth_off";
			} else if(img_id == -2){
				customize_icon_name = "switch_icon_bluetooth_on";
			}
			if(customize_icon_name.isEmpty() == false){
			    try {
			        // The custom image lives in the app's private files directory under the same
			        // name as the preference key. A missing or unreadable file throws and is
			        // caught below, leaving the current icon in place.
			        FileInputStream in = new FileInputStream(ctx.getFileStreamPath(customize_icon_name).getPath());
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        Bitmap custom_img = null;
			        try {
			        	// OutOfMemoryError is an Error rather than an Exception, so it needs its
			        	// own catch; custom_img then stays null and the icon is not replaced.
			        	custom_img = BitmapFactory.decodeStream(in, null, options);
			        } catch (OutOfMemoryError e) {
			        	;
			        }
					if(custom_img != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(custom_img);
						bitmapDrawable.setBounds(0, 0,
								bitmapDrawable.getBitmap().getWidth(),
								bitmapDrawable.getBitmap().getHeight());
						this.icon = bitmapDrawable;
					}
			        in.close();
			    } catch(Exception e) {
			    	;
			    }
			}
		}
	}

	/**
	 * Uses the same on/off selection scheme as the Bluetooth icon, but the state comes from
	 * isMobileDataEnabled().
	 */
	private void updateDataTransportIcon(Context ctx){
		if(ctx == null){
			return;
		}
		boolean enabled = isMobileDataEnabled(ctx);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx); // TODO: 他にもあるので一ヶ所に
		int img_id = 0;
		if(enabled == true){
			if(pref.getBoolean("switch_icon_data_transport_on", false) == true){
				img_id = -2; // use customize icon
			} else {
				img_id = R.drawable.data_transport_on;
			}
		} else {
			if(pref.getBoolean("switch_icon_data_transport_off", false) == true){
				img_id = -3; // use customize icon
			} else {
				img_id = R.drawable.data_transport_off;
			}
		}
		
		if(img_id >= 0){
			Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), img_id);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(original);
			bitmapDrawable.setBounds(0, 0,
					bitmapDrawable.getBitmap().getWidth(),
					bitmapDrawable.getBitmap().getHeight());
			this.icon = bitmapDrawable;
		} else {
			String customize_icon_name = "";
			if(img_id == -3){
				customize_icon_name = "switch_icon_data_transport_off";
			} else if(img_id == -2){
				customize_icon_name = "switch_icon_data_transport_on";
			}
			if(customize_icon_name.isEmpty() == false){
			    try {
			        FileInputStream in = new FileInputStream(ctx.getFileStreamPath(customize_icon_name).getPath());
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        Bitmap custom_img = null;
			        try {
			        	custom_img = BitmapFactory.decodeStream(in, null, options);
			        } catch (OutOfMemoryError e) {
			        	;
			        }
					if(custom_img != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(custom_img);
						bitmapDrawable.setBounds(0, 0,
								bitmapDrawable.getBitmap().getWidth(),
								bitmapDrawable.getBitmap().getHeight());
						this.icon = bitmapDrawable;
					}
			        in.close();
			    } catch(Exception e) {
			    	;
			    }
			}
		}
	}
	
	private void updateAutoRotateIcon(Context ctx){
		if(ctx == null){
			return;
		}
		// Auto-rotation counts as on only when ACCELEROMETER_ROTATION equals 1; a missing setting
		// is logged and treated as off.
		boolean enabled = false;
		try {
	        if(Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1){
	            enabled = true;
	        }
        } catch (Settings.SettingNotFoundException e) {
	        e.printStackTrace();
        }

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx); // TODO: 他にもあるので一ヶ所に
		int img_id = 0;
		if(enabled == true){
			if(pref.getBoolean("switch_icon_auto_orientation_on", false) == true){
				img_id = -2; // use customize icon
			} else {
				img_id = R.drawable.auto_orientation_on;
			}
		} else {
			if(pref.getBoolean("switch_icon_auto_orientation_off", false) == true){
				img_id = -3; // use customize icon
			} else {
				img_id = R.drawable.auto_orientation_off;
			}
		}
		
		if(img_id >= 0){
			Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), img_id);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(original);
			bitmapDrawable.setBounds(0, 0,
					bitmapDrawable.getBitmap().getWidth(),
					bitmapDrawable.getBitmap().getHeight());
			this.icon = bitmapDrawable;
		} else {
			String customize_icon_name = "";
			if(img_id == -3){
				customize_icon_name = "switch_icon_auto_orientation_off";
			} else if(img_id == -2){
				customize_icon_name = "switch_icon_auto_orientation_on";
			}
			if(customize_icon_name.isEmpty() == false){
			    try {
			        FileInputStream in = new FileInputStream(ctx.getFileStreamPath(customize_icon_name).getPath());
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        Bitmap custom_img = null;
			        try {
			        	custom_img = BitmapFactory.decodeStream(in, null, options);
			        } catch (OutOfMemoryError e) {
			        	;
			        }
					if(custom_img != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(custom_img);
						bitmapDrawable.setBounds(0, 0,
								bitmapDrawable.getBitmap().getWidth(),
								bitmapDrawable.getBitmap().getHeight());
						this.icon = bitmapDrawable;
					}
			        in.close();
			    } catch(Exception e) {
			    	;
			    }
			}
		}
	}

	/**
	 * Chooses among three ringer modes, so the custom vibrate image gets its own selector, -4.
	 */
	private void updateRingerIcon(Context ctx){
		if(ctx == null){
			return;
		}
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if(am == null) {
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx); // TODO: 他にもあるので一ヶ所に

		// Each known ringer mode overwrites this value; any other mode returns at the default
		// branch before the icon is touched.
		int img_id = -1;
		switch(am.getRingerMode()){
		case AudioManager.RINGER_MODE_NORMAL :
			// if customize then, use customize icon instead of system icon.
			if(pref.getBoolean("switch_icon_ringer_sound_on", false) == true){
				img_id = -2; // use customize icon
			} else {
				img_id = R.drawable.ringer_sound_on;
			}
			break;
		case AudioManager.RINGER_MODE_SILENT :
			if(pref.getBoolean("switch_icon_ringer_sound_off", false) == true){
				img_id = -3; // use customize icon 
			} else {
				img_id = R.drawable.ringer_sound_off;
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE :
			if(pref.getBoolean("switch_icon_ringer_sound_vibrate", false) == true){
				img_id = -4; // use customize icon
			} else {
				img_id = R.drawable.ringer_sound_vibration;
			}
			break;
		// An unrecognized ringer mode keeps the existing icon and skips the recycling step.
		default :
			return;
		}
		// The current icon bitmap is recycled once a replacement has been decoded. This includes a
		// drawable passed into initialize() or shared through copy(), so that bitmap must not be
		// drawn anywhere else afterwards.
		BitmapDrawable old_icon = this.icon;

		if(img_id >= 0){
			Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), img_id);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(original);
			bitmapDrawable.setBounds(0, 0,
					bitmapDrawable.getBitmap().getWidth(),
					bitmapDrawable.getBitmap().getHeight());
			this.icon = bitmapDrawable;
		} else {
			String customize_icon_name = "";
			if(img_id == -2){
				// valid customize icon.
				customize_icon_name = "switch_icon_ringer_sound_on";
			} else if(img_id == -3){
				customize_icon_name = "switch_icon_ringer_sound_off";
			} else if(img_id == -4){
				customize_icon_name = "switch_icon_ringer_sound_vibrate";
			}
			
			if(customize_icon_name.isEmpty() == false){
			    try {
			        FileInputStream in = new FileInputStream(ctx.getFileStreamPath(customize_icon_name).getPath());
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        Bitmap custom_img = null;
			        try {
			        	custom_img = BitmapFactory.decodeStream(in, null, options);
			        } catch (OutOfMemoryError e) {
			        	;
			        }
					if(custom_img != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(custom_img);
						bitmapDrawable.setBounds(0, 0,
								bitmapDrawable.getBitmap().getWidth(),
								bitmapDrawable.getBitmap().getHeight());
						this.icon = bitmapDrawable;
					}
			        in.close();
			    } catch(Exception e) {
			    	;
			    }
			}
		}
		
		// The identity check matters when the custom image failed to load or decode: this.icon is
		// then still old_icon, and recycling it would break the icon that is still in use.
		if(old_icon != null && old_icon != this.icon){
			Bitmap img = old_icon.getBitmap();
			if(img != null){
				img.recycle();
			}
		}
	}

	/**
	 * Shows Wi-Fi on or off using the same resource-or-custom-file selection; with no WifiManager
	 * available, the icon is left unchanged.
	 */
	private void updateWifiIcon(Context ctx){
		if(ctx == null){
			return;
		}
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if(wm == null){
			return;
		}

		int img_id = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx); // TODO: 他にもあるので一ヶ所に
		if(wm.isWifiEnabled() == true){
			if(pref.getBoolean("switch_icon_wifi_on", false) == true){
				img_id = -2; // use customize icon
			} else {
				img_id = R.drawable.wifi_on;
			}
		} else {
			if(pref.getBoolean("switch_icon_wifi_off", false) == true){
				img_id = -3; // use customize icon
			} else {
				img_id = R.drawable.wifi_off;
			}
		}
		
		if(img_id >= 0){
			Bitmap original = BitmapFactory.decodeResource(ctx.getResources(), img_id);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(original);
			bitmapDrawable.setBounds(0, 0,
					bitmapDrawable.getBitmap().getWidth(),
					bitmapDrawable.getBitmap().getHeight());
			this.icon = bitmapDrawable;
		} else {
			String customize_icon_name = "";
			if(img_id == -3){
				customize_icon_name = "switch_icon_wifi_off";
			} else if(img_id == -2){
				customize_icon_name = "switch_icon_wifi_on";
			}
			if(customize_icon_name.isEmpty() == false){
			    try {
			        FileInputStream in = new FileInputStream(ctx.getFileStreamPath(customize_icon_name).getPath());
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        Bitmap custom_img = null;
			        try {
			        	custom_img = BitmapFactory.decodeStream(in, null, options);
			        } catch (OutOfMemoryError e) {
			        	;
			        }
					if(custom_img != null){
						BitmapDrawable bitmapDrawable = new BitmapDrawable(custom_img);
						bitmapDrawable.setBounds(0, 0,
								bitmapDrawable.getBitmap().getWidth(),
								bitmapDrawable.getBitmap().getHeight());
						this.icon = bitmapDrawable;
					}
			        in.close();
			    } catch(Exception e) {
			    	;
			    }
			}
		}
	}

	/**
	 * Shallow copy: the Intent and the BitmapDrawable are shared by reference with the source,
	 * while primitives and the label reference are copied. A null argument returns null.
	 */
	public static ShortcutItem copy(ShortcutItem si){
		ShortcutItem ret = null;
		if(si != null){
			ret = new ShortcutItem();
			ret.label = si.label;
			ret.intent = si.intent;
			ret.icon = si.icon;
			ret.active = si.active;
			ret.opacity = si.opacity;
			ret.loaded = si.loaded;
			ret.pinned = si.pinned;
			ret.index = si.index;
			ret.type = si.type;
			ret.count = si.count;
			ret.priority = si.priority;
			ret.sortOrder = si.sortOrder;
		}
		return ret;
	}

	public String getLabel() {
		return label;
	}
	
	public int getCount() {
		return count;
	}

	/**
	 * May be the drawable given to initialize(), a state icon set by one of the update methods, or
	 * null before initialization.
	 */
	public BitmapDrawable getIcon() {
		return icon;
	}
	public Intent getIntent() {
		return intent;
	}
	public boolean isPinned() {
		return pinned;
	}
	public boolean isLoaded() {
		return loaded;
	}
	public int getIndex() {
		return index;
	}

    /**
     * Reads the mobile-data switch by looking up getMobileDataEnabled by name on the
     * ConnectivityManager and invoking it. Any failure falls into the catch and returns false: a
     * missing method, an invocation error, a null service or a null result on unboxing.
     */
    public boolean isMobileDataEnabled(Context ctx){
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
		    // getMobileDataEnabled is not public API, so it is called through reflection
		    Method method = cm.getClass().getMethod("getMobileDataEnabled");
		    mobileDataEnabled = (Boolean)method.invoke(cm);
		} catch(Exception e) {
			mobileDataEnabled = false;
		}
		return mobileDataEnabled;    	
    }

	public int getPriority() {
		return priority;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	public int getOpacity() {
		return opacity;
	}

	/**
	 * Overwrites every field except index and sets loaded to true. The bmd argument is stored by
	 * reference and may later be replaced, and for the ringer toggle recycled, by the state icon
	 * logic below.
	 */
	public void initialize(Context ctx, String lbl, BitmapDrawable bmd, Intent intent, boolean active, int opacity, boolean pinned, int type, int count, int priority, int sortOrder) {
		this.label = lbl;
		this.icon = bmd;
		this.intent = intent;
		this.active = active;
		this.opacity = opacity;
		this.pinned = pinned;
		this.loaded = true;
		this.type = type;
		this.count = count;
		this.priority = priority;
		this.sortOrder = sortOrder;

		// check system icon.
		if(type == 1 && pinned == false){
			ActivityInfo ai = null;
			PackageManager pm = null;
			// The lookup needs an explicit component in the intent. An intent without one, or a
			// null intent or context, leaves ai null and skips every icon update.
			if(intent != null && ctx != null){
				pm = ctx.getPackageManager();
				try{
					ComponentName cn = intent.getComponent();
					if(cn != null){
						ai = pm.getActivityInfo(cn,
								0);
					}
				} catch(PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}
			}
			if(ai != null){
				// The label comes from the installed activity rather than the lbl argument, and it
				// is compared against localized app-name strings. Each comparison is checked
				// independently, and a matching update method runs against the current system
				// state.
				String label = ai.loadLabel(pm).toString();
				if(label != null){
					// Ringer
					if(label.equals(ctx.getString(R.string.app_name_ringer_sound))){
						updateRingerIcon(ctx);
					}
					// WIFI
					if(label.equals(ctx.getString(R.string.app_name_wifi))){
						updateWifiIcon(ctx);
					}
					// Bluetooth	
					if(label.equals(ctx.getString(R.string.app_name_bluetooth))){
						updateBluetoothIcon(ctx);
					}
					// auto orientation
					if(label.equals(ctx.getString(R.string.app_name_auto_orientation))){
						updateAutoRotateIcon(ctx);
					}
					// Data Transport
					if(label.equals(ctx.getString(R.string.app_name_data_transport))){
						updateDataTransportIcon(ctx);
					}
				}	
			}
		}
	}

	/**
	 * Assigns the item's position; initialize() leaves the index unchanged, so it is set through
	 * this method or copied via copy().
	 */
	public void setIndex(int index) {
		this.index = index;
	}
}
