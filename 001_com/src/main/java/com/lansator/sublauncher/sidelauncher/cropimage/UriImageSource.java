/*
 * Wraps a content or file URI as an ImageSource. Path, title and date come from a one-column
 * query, and file URIs can answer only the path. loadBitmap decodes twice: first for the bounds,
 * to choose a power-of-two sample size, then for the pixels. It can then rotate the result by the
 * EXIF angle of the file path.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * A content:// or file:// image, described through MediaStore where it is known there.
 */
public class UriImageSource implements ImageSource {
	private final ContentResolver resolver;
	private final Uri uri;

	public UriImageSource(ContentResolver resolver, Uri uri) {
		this.resolver = resolver;
		this.uri = uri;
	}

	private String query(String column) {
		if ("file".equals(uri.getScheme())) {
			// A file URI has no provider to query, so only the data column can be answered, taken
			// from the path itself.
			return MediaStore.Images.Media.DATA.equals(column) ? uri.getPath() : null;
		}
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[] { column }, null, null, null);
			// Only the first row is read. No row, a null cursor or a provider exception gives
			// null.
			return (c != null && c.moveToFirst()) ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	public String getFilePath() {
		return query(MediaStore.Images.Media.DATA);
	}

	public String getTitle() {
		String title = query(MediaStore.Images.Media.TITLE);
		// Falls back to the last URI segment when no title is found.
		return title != null ? title : uri.getLastPathSegment();
	}

	public long getDateTaken() {
		String date = query(MediaStore.Images.Media.DATE_TAKEN);
		// With no recorded date the current time is used. A non-numeric value makes Long.parseLong
		// throw NumberFormatException.
		return date != null ? Long.parseLong(date) : System.currentTimeMillis();
	}

	public Bitmap loadBitmap(boolean rotateByExif, int minSideLength, int maxNumOfPixels) {
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			// The bounds pass uses up the stream, so it is closed and opened again for the real
			// decode.
			ImageCropper.closeSilently(in);
			opts.inSampleSize = ImageCropper.computeSampleSize(opts, minSideLength, maxNumOfPixels);
			opts.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in, null, opts);
			String path = getFilePath();
			if (b != null && rotateByExif && path != null) {
				int degree = CropImageActivity.readExifRotation(path);
				if (degree != 0) {
					Matrix m = new Matrix();
					m.setRotate(degree);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				}
			}
			return b;
		} catch (Exception e) {
			return null;
		} finally {
			ImageCropper.closeSilently(in);
		}
	}
}
