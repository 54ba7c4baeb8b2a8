/*
 * Reads a tile's local_index from the starting intent and lets the user pick an image. The image
 * is stored as PNG bytes in that tile's registered_app row, and MainService is asked to rebuild
 * the tiles. The toast reports success only when the image decoded and at least one row was
 * updated. The activity finishes once the picker returns, whatever the result.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Icon change of a tile ("index" is its local_index): an image is picked, stored as the tile's
 * icon, and the tile is rebuilt.
 */
public class IconChangeDialogActivity extends Activity {
	/**
	 * Stays -1 when the intent carries no index extra.
	 */
	private int index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index = getIntent().getIntExtra("index", -1);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		startActivityForResult(pick, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean done = false;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// A null bitmap means the content could not be decoded, so saveIcon is skipped.
				// Any exception while opening or decoding also counts as failure.
				done = bitmap != null && saveIcon(bitmap);
			} catch (Exception e) {
				done = false;
			}
		}
		Toast.makeText(this, done ? R.string.sidelauncher_icon_change_done : R.string.sidelauncher_icon_change_failed,
				Toast.LENGTH_SHORT).show();
		finish();
	}

	private boolean saveIcon(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues cv = new ContentValues();
		cv.put("icon", out.toByteArray());
		RegisteredAppDbHelper helper = new RegisteredAppDbHelper(this);
		int rows;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			rows = db.update("registered_app", cv, "local_index = ?", new String[] { String.valueOf(index) });
		} finally {
			helper.close();
		}
		// Sets the db-updated flag and starts MainService with start_tile, mode 0 and -2 for both
		// page and touch index. Both steps run whether or not a row matched.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sidelauncher_db_updated_flag", true).commit();
		Intent tile = new Intent(getApplicationContext(), MainService.class);
		tile.setAction("start_tile");
		tile.putExtra("mode", 0);
		tile.putExtra("launcher_page", -2);
		tile.putExtra("touch_index", -2);
		startService(tile);
		// Success means the update touched at least one row with this local_index.
		return rows > 0;
	}
}
