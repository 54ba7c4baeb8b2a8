package com.lansator.sublauncher.sidelauncher.cropimage;

import android.graphics.Bitmap;

/**
 * Icon conversion of the app list; the same cut as ImageCropper.crop.
 */
public class IconUtil {
	public static Bitmap convertIcon(Bitmap src) {
		return ImageCropper.crop(src);
	}
}
