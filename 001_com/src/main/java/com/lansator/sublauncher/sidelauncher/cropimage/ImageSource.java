package com.lansator.sublauncher.sidelauncher.cropimage;

import android.graphics.Bitmap;

/**
 * An image to crop: where it is, what it is called and its pixels.
 */
public interface ImageSource {
	String getFilePath();

	String getTitle();

	long getDateTaken();

	Bitmap loadBitmap(boolean rotateByExif, int minSideLength, int maxNumOfPixels);
}
