/*
 * Backs up and restores the app's default SharedPreferences as an encrypted file under external
 * storage, alongside two static tables and a minutes formatter. Both operations first obtain a key
 * string from loadSignature, which copies a helper archive out of the assets into private storage,
 * loads a class from it with DexClassLoader and calls its method reflectively; a null result makes
 * either operation return false. Backup serializes the getAll() map into a temporary file in the
 * app's shared_prefs directory, Blowfish-encrypts it to
 * <external>/<package>/<package>_preferences.bak and deletes the temporary file. Restore runs the
 * reverse path, deserializing through a class whitelist and replacing every preference with the
 * entries read.
 */
package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PrefsBackup {

	public final static String[] PERMISSIONS = {
		Manifest.permission.SYSTEM_ALERT_WINDOW, 
		Manifest.permission.RECEIVE_BOOT_COMPLETED,
		Manifest.permission.VIBRATE,
		Manifest.permission.BIND_ACCESSIBILITY_SERVICE, 
		Manifest.permission.EXPAND_STATUS_BAR,
		Manifest.permission.CALL_PHONE, 
		Manifest.permission.GET_TASKS, 
		Manifest.permission.REORDER_TASKS, 
		Manifest.permission.KILL_BACKGROUND_PROCESSES, 
		Manifest.permission.INTERNET, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
		Manifest.permission.WRITE_SETTINGS, 
		Manifest.permission.CHANGE_NETWORK_STATE, 
		Manifest.permission.ACCESS_NETWORK_STATE, 
		Manifest.permission.ACCESS_WIFI_STATE, 
		Manifest.permission.CHANGE_WIFI_STATE,
		Manifest.permission.BLUETOOTH, 
		Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.CAMERA
	};

	public final static int[] PERMISSION_ICONS = {
		R.drawable.statusbar_choice_01,
		R.drawable.statusbar_choice_02,
		R.drawable.statusbar_choice_03,
		R.drawable.statusbar_choice_04,
		R.drawable.statusbar_choice_05,
		R.drawable.statusbar_choice_06,
		R.drawable.statusbar_choice_07,
		R.drawable.statusbar_choice_08,
		R.drawable.statusbar_choice_09,
		R.drawable.statusbar_choice_10,
		R.drawable.statusbar_choice_11,
		R.drawable.statusbar_choice_12,
		R.drawable.statusbar_choice_13,
		R.drawable.statusbar_choice_14,
		R.drawable.statusbar_choice_15,
		R.drawable.statusbar_choice_16,
		R.drawable.statusbar_choice_17,
		R.drawable.statusbar_choice_18,
		R.drawable.statusbar_choice_19,
		R.drawable.statusbar_choice_20
	};
	
	/**
	 * Formats 0..1440 minutes as H:MM, padding only the minutes: 125 gives "2:05" and 1440 gives
	 * "24:00"; negative or larger values return the empty string.
	 */
	public static String formatMinutes(int minutes) {
		String formattedMinutes = ""; 
		if (minutes >= 0 && minutes <= 24 * 60) {
			int hours = minutes / 60;
			int decimal = minutes % 60;
			if (decimal >= 10)
				formattedMinutes = String.valueOf(hours) + ":"
						+ String.valueOf(decimal);
			else
				formattedMinutes = String.valueOf(hours) + ":0"
						+ String.valueOf(decimal);
		}
		return formattedMinutes;
	}
	
	/*
	 * 
	 * Backup/Restore SharedPreferences
	 */
	public static String loadSignature(Activity activity) {
		// Copy the helper library out of the assets and load the signature getter from it.
		Class<?> getterClass = null;
		// Returns null when activity is null or when any copying, loading or invoking step fails,
		// because every Throwable below is swallowed; callers treat null as no key.
		Object getterInstance = null; 
		String appSignature = null; 
		if(activity != null) {
			File utilFile = new File(activity.getFilesDir().getAbsolutePath() + 
					"/lansator_util.zip"); 
			// Deleting first means the exists() check normally fails, so the archive is copied
			// fresh from the assets on each call into the same files directory that utilFile
			// points at.
			utilFile.delete(); 
			if(!utilFile.exists()) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = activity.getAssets().open("lansator_util.zip"); 
					out = activity.openFileOutput("lansator_util.zip", Context.MODE_PRIVATE); 
					byte[] bytes = new byte[1024]; 
					// Copies in 1 KB chunks until read returns -1.
					for(int length = in.read(bytes); length > -1; length = in.read(bytes)) {
						out.write(bytes, 0, length); 
					}
				} catch(Throwable e) {
					// do nothing
				} finally {
					if(in != null) try { in.close(); } catch (Throwable e1) { }
					if(out != null) try { out.close(); } catch (Throwable e1) { }
				}
			}
			try {
				// The files directory doubles as the optimized-output directory; no native library
				// path is given, and the system class loader is the parent.
				ClassLoader classLoader = new DexClassLoader(utilFile.getAbsolutePath(), 
						utilFile.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
				getterClass = classLoader.loadClass("com.lansator.util.SignatureGetter"); 
				Method getterMethod = getterClass.getMethod("getSignatureFromActivity", WeakReference.class); 
				getterInstance = getterClass.newInstance(); 
				WeakReference<Activity> weakRefActivity = new WeakReference<Activity>(activity); 
				// The method receives the activity wrapped in a WeakReference; a non-String result
				// makes the cast throw, which is swallowed and leaves null.
				appSignature = (String) getterMethod.invoke(getterInstance, weakRefActivity); 
			} catch (Throwable e) {
				// do nothing
			}
		}
		return appSignature; 
	}
	
	/**
	 * Null activity or key returns false, while a missing backup directory or file throws
	 * IOException.
	 */
	public static boolean restorePreferences(Activity activity) throws IOException, ClassNotFoundException,
	InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		
		boolean result = false; 
		String signature = null; 
		String savedPath = null; 
		String fileName = null; 
		File savedFile = null; 
		FileInputStream fis = null; 
		FileOutputStream fos = null;
		
		if(activity == null) {
			// Stop the process because Activity is null. 
			return result; 
		}
		
		signature = loadSignature(activity); 
		if(signature == null) {
			// Stop the process because signature for encryption algorithms does not exist. 
			return result; 
		}
		
		savedPath = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getPackageName(); 
		savedFile = new File(savedPath); 
		if (!savedFile.exists()) {
			throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY"); 
		}
		fileName = activity.getPackageName() + "_preferences.bak"; 
		savedPath += "/" + fileName; 
		savedFile = new File(savedPath); 
		if (!savedFile.exists()) {
			throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE"); 
		}
		
		fis = new FileInputStream(savedPath); 
		// Decrypted plaintext goes to a <package>_temp file inside shared_prefs; the finally block
		// deletes it whatever happens.
		File tempFile = new File("/data/data/" + activity.getPackageName() + "/shared_prefs/" + 
				activity.getPackageName() + "_temp"); 
		FileInputStream tempIn = null;
		try {
		fos = new FileOutputStream(tempFile); 
		// The key is derived the same way as in backupPreferences, so a backup only restores when
		// loadSignature returns the same string.
		SecretKeySpec sks = new SecretKeySpec(signature.getBytes(), "Blowfish");
	    Cipher cipher = Cipher.getInstance("Blowfish");
	    cipher.init(Cipher.DECRYPT_MODE, sks);
	    // Ciphertext is pushed through a decrypting CipherOutputStream 8 bytes at a time; close()
	    // processes the final block and closes fos.
	    CipherOutputStream cos = new CipherOutputStream(fos, cipher);
	    byte[] b = new byte[8];
	    int i = fis.read(b);
	    while (i != -1) {
	        cos.write(b, 0, i);
	        i = fis.read(b);
	    }
	    cos.flush();
	    cos.close();
	    fis.close();
	    if (tempFile.exists()) {
	    	// restore SharedPreferences
	    	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
	        tempIn = new FileInputStream(tempFile);
	        // Class resolution is limited to isPreferenceClass names and proxies are rejected, so
	        // a stream naming any other class fails with InvalidClassException.
	        ObjectInputStream oi = new ObjectInputStream(tempIn) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		if (!isPreferenceClass(desc.getName())) {
	        			throw new InvalidClassException(desc.getName());
	        		}
	        		return super.resolveClass(desc);
	        	}

	        	@Override
	        	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	        		throw new InvalidClassException("proxy");
	        	}
	        };
	        Map<String, Object> map = (Map<String, Object>) oi.readObject();
	        // clear() and the puts share one editor and are applied together by commit(); if
	        // readObject threw, nothing was cleared.
	        prefs.clear(); 
	        for (Map.Entry<String, Object> entry : map.entrySet()) {
	            Object value = entry.getValue();
	            String key = entry.getKey();
	            // Values of any type other than these six are skipped.
	            if (value instanceof Boolean)
	                prefs.putBoolean(key, ((Boolean) value).booleanValue());
	            else if (value instanceof Float)
	                prefs.putFloat(key, ((Float) value).floatValue());
	            else if (value instanceof Integer)
	                prefs.putInt(key, ((Integer) value).intValue());
	            else if (value instanceof Long)
	                prefs.putLong(key, ((Long) value).longValue());
	            else if (value instanceof String)
	                prefs.putString(key, ((String) value));
	            else if (value instanceof Set)
	                prefs.putStringSet(key, (Set<String>) value);
	        }
	        prefs.commit();
	        oi.close();
	        // result becomes true only when the temporary file still exists here.
	        if (tempFile.exists()) {
	        	tempFile.delete();
	        	result = true; 
	        }
    	}
		} finally {
			ImageCropper.closeSilently(tempIn);
			ImageCropper.closeSilently(fos);
			ImageCropper.closeSilently(fis);
			tempFile.delete();
		}
		
		return result; 
	}

	/**
	 * Number must be allowed because serializing an Integer, Long or Float also describes its
	 * superclass Number in the stream.
	 */
	private static boolean isPreferenceClass(String name) {
		return "java.util.HashMap".equals(name)
				|| "java.util.HashSet".equals(name)
				|| "java.lang.String".equals(name)
				|| "java.lang.Boolean".equals(name)
				|| "java.lang.Number".equals(name)
				|| "java.lang.Integer".equals(name)
				|| "java.lang.Long".equals(name)
				|| "java.lang.Float".equals(name);
	}

	/**
	 * Same return rules as restorePreferences; only a failure to create the external directory
	 * throws from this method itself.
	 */
	public static boolean backupPreferences(Activity activity) throws IOException,
	InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		boolean result = false; 
		File tempFile = null; 
		String preferencePath = null; 
		String fileName = null; 
		String savedPath = null; 
		File savedFile = null; 
		String signature = null; 
		ObjectOutputStream ooStream = null; 
		FileInputStream fis = null; 
		FileOutputStream fos = null;
		
		if(activity == null) {
			// Stop the process because Activity is null. 
			return result; 
		}
		
		signature = loadSignature(activity); 
		if(signature == null) {
			// Stop the process because signature for encryption algorithms does not exist. 
			return result; 
		}
		
		// get the path of the temporary file
		tempFile = new File("/data/data/" + 
				activity.getPackageName() + "/shared_prefs/" + 
				activity.getPackageName() + "_preferences.bak"); 
		// The temporary file's name is reused as the name of the file on external storage.
		preferencePath = tempFile.getAbsolutePath(); 
		
		// get the name of the temporary file
		fileName = tempFile.getName(); 
		
		// make the path to save the file
		savedPath = Environment.getExternalStorageDirectory().getPath() + 
				"/" + activity.getPackageName(); 
		savedFile = new File(savedPath); 
		savedPath += "/" + fileName; 
		if (!savedFile.exists()) {
			if(!savedFile.mkdirs()) {
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD"); 
			}
		}
		
		// serialize the preferences into the temporary file
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity); 
		try {
		// The whole getAll() map is written as one object, the form restorePreferences reads back.
		ooStream = new ObjectOutputStream(
			new FileOutputStream(preferencePath));
		ooStream.writeObject(prefs.getAll());
		ooStream.flush(); 
		ooStream.close(); 
		
		// encrypt and save
        fis = new FileInputStream(tempFile);
		fos = new FileOutputStream(savedPath);
		SecretKeySpec sks = new SecretKeySpec(signature.getBytes(), "Blowfish");
	    Cipher cipher = Cipher.getInstance("Blowfish");
	    cipher.init(Cipher.ENCRYPT_MODE, sks);
	    CipherOutputStream cipherOutStream = new CipherOutputStream(fos, cipher);
	    byte[] b = new byte[8];
	    int i = fis.read(b);
	    while (i != -1) {
	    	cipherOutStream.write(b, 0, i);
	        i = fis.read(b);
	    }
	    cipherOutStream.flush();
	    cipherOutStream.close();
	    fis.close();
		} finally {
			ImageCropper.closeSilently(ooStream);
			ImageCropper.closeSilently(fis);
			ImageCropper.closeSilently(fos);
		}
	    // result is true only when the temporary file existed to be deleted.
	    if (tempFile.exists()) {
	    	tempFile.delete();
	    	result = true; 
	    }
		
		return result; 
	}

}
