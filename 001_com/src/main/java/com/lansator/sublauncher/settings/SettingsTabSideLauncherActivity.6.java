package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.AppPackageDb;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings screen for the side launcher; it also registers as a listener for shared preference
 * changes.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	Context context = null;
	private List<AppEntry> appEntries;
	private List<Boolean> blacklistFlags;
	private boolean appListReady = false;

	ArrayList items = null;
	AppPackageDb appListDb = null;
    private ProgressDialog progressDialog = null;

	/**
	 * List row for the app list. The layout is inflated without attaching and then added, so this
	 * view wraps it as its only child.
	 */
	class CheckableItemView extends LinearLayout {
		private CheckBox checkBox;

		public CheckableItemView(Context context) {
			super(context);

			// Inflate layout
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(inflater);
			View v = li.inflate(R.layout.list_checkbox_link_item_with_image,
					this, false);
			checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click anywhere on the row toggles the checkbox, which fires the checkbox's
					// own change listener set by the adapter.
					checkBox.setChecked(!checkBox.isChecked());
				}

			});
			addView(v);
		}

	}

	/**
	 * Builds and shows the off-timer dialog. It is static and holds the activity only weakly, so a
	 * kept listener does not keep the activity alive.
	 */
	private static class OffTimerClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		OffTimerClickListener(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
			dialog.setTitle(R.string.off_timer_title);

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) activityRef.get()
					.getSystemService(inflater);
			View root = li.inflate(R.layout.preference_dialog_click_black_offtimer, null);
			final TextView startTime = (TextView) root.findViewById(R.id.start2);
			final TextView endTime = (TextView) root.findViewById(R.id.end2);
			final LinearLayout layout = (LinearLayout) root.findViewById(R.id.starttime);
			final CheckBox enable = (CheckBox) root.findViewById(R.id.checkBox_offtimer_enable);
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activityRef.get().getApplicationContext());

			// The dialog opens in the state stored in preferences, and the checkbox listener below
			// keeps the preference and the UI in step afterwards.
			final boolean off_timer_enabled = prefs.getBoolean("black_filter_offtimer_enabled", false);
			if(off_timer_enabled) {
				enable.setChecked(true);
				// setAlpha exists only from Honeycomb on; older devices hide the time row instead
				// of dimming it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					layout.setAlpha(1.0f);
				} else {
					layout.setVisibility(View.VISIBLE);
				}
				startTime.setClickable(true);
				endTime.setClickable(true);
			} else {
				enable.setChecked(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					layout.setAlpha(0.3f);
				} else {
					layout.setVisibility(View.INVISIBLE);
				}
				startTime.setClickable(false);
				endTime.setClickable(false);
			}
			enable.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked){
							if (isChecked) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("black_filter_offtimer_enabled", true);
								editor.commit();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									layout.setAlpha(1.0f);
								} else {
									layout.setVisibility(View.VISIBLE);
								}
								startTime.setClickable(true);
								endTime.setClickable(true);
								PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
								Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
								// The summary is rebuilt from the stored start and end values, not
								// from the text shown in the dialog.
								final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
								final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
								final String start_hour = PrefsBackup.formatMinutes(startt);
								final String end_hour = PrefsBackup.formatMinutes(endt);
								String summary = activityRef.get().getString(R.string.pref_sum_start) +
										"  " + start_hour + "-" + end_hour ;
								pref.setSummary(summary);
							} else {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("black_filter_offtimer_enabled", false);
								editor.commit();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									layout.setAlpha(0.3f);
								} else {
									layout.setVisibility(View.INVISIBLE);
								}
								startTime.setClickable(false);
								endTime.setClickable(false);
								PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
								Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
								pref.setSummary(activityRef.get().getString(R.string.pref_sum_summery));
							}
						}
					});


			final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
			final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
			String start_str = PrefsBackup.formatMinutes(startt);
			String end_str = PrefsBackup.formatMinutes(endt);
			startTime.setText(start_str);
			endTime.setText(end_str);

			startTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
					// Times are stored as minutes since midnight. For example, 570 splits into
					// hour 9 and minute 30 for the picker.
					final int min = startt % 60;
					final int hour = startt / 60;
					new TimePickerDialog(activityRef.get(),
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(
										TimePicker view,
										int hourOfDay,
										int minute) {
									SharedPreferences.Editor editor = prefs.edit();
									// This packs the picked time back into minutes, for example
									// 23:59 gives 1439, so stored values stay in 0..1439.
									final int hm_int = hourOfDay * 60 + minute;
									editor.putInt("black_filter_offtimer_starttime", hm_int);
									editor.commit();
									final String hm = PrefsBackup.formatMinutes(hm_int);
									String hour_str = hm;
									startTime.setText(hour_str);
									PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
									Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
									final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
									String end_hour = PrefsBackup.formatMinutes(endt);
									String summary = activityRef.get().getString(R.string.pref_sum_start) +
											"  " + hour_str + "->" + end_hour;
									pref.setSummary(summary);
								}
							}, hour, min, true).show();
				}
			});
			endTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
					final int min = endt % 60;
					final int hour = endt / 60;
					new TimePickerDialog(activityRef.get(),
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(
										TimePicker view,
										int hourOfDay,
										int minute) {
									SharedPreferences.Editor editor = prefs.edit();
									final int hm_int = hourOfDay * 60 + minute;
									editor.putInt("black_filter_offtimer_endtime", hm_int);
									editor.commit();
									final String hm = PrefsBackup.formatMinutes(hm_int);
									String hour_str = hm;
									endTime.setText(hour_str);
									PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
									Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
									final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
									String start_hour = PrefsBackup.formatMinutes(startt);
									String summary = activityRef.get().getString(R.string.pref_sum_start) +
											"  " + start_hour + "->" + hour_str ;
									pref.setSummary(summary);
								}
							}, hour, min, true).show();
				}
			});
			dialog.setView(root);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activityRef.get().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog.show();

			// true if the click was handled
			return true;
		}
	}

	/**
	 * Passes mode 0 to updateBlacklist; ActivityPromptClickListener is the same but passes mode 1.
	 */
	private class BlacklistIgnitionBarClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity activity) {
			this.activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			updateBlacklist(activityRef.get(), 0);
			// true if the click was handled
			return true;
		}
	}

	private class ActivityPromptClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		ActivityPromptClickListener(SettingsTabSideLauncherActivity activity) {
			this.activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			updateBlacklist(activityRef.get(), 1);
			// true if the click was handled
			return true;
		}
	}

	/**
	 * Rebuilds the app list database in the background while a progress dialog is shown. Mode
	 * chooses which blacklist dialog opens afterwards. The result is always 123L and is not read.
	 */
	public class AppInfoLoadTask extends AsyncTask<String, Integer, Long> {
		int mode = 0;
		Activity activity;

		public AppInfoLoadTask(Activity activity, int mode) {
			this.activity = activity;
			this.mode = mode;
		}

		@Override
		protected Long doInBackground(String... params) {
			// Rebuilds the app list database from the installed applications
			// that have a launch intent.

			// for application list.
			PackageManager package_manager = getPackageManager();
			// Disabled packages and packages with kept data are included here; entries without a
			// launch intent are dropped in the loop.
			List<ApplicationInfo> list = package_manager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
							| PackageManager.GET_DISABLED_COMPONENTS);
			// Sorting by display name means rows are inserted in label order.
			Collections.sort(list,
					new ApplicationInfo.DisplayNameComparator(package_manager));
			final PackageManager pm_context = context.getPackageManager();
			if (list == null)
				return 123L;

			if(appListDb == null) {
				appListDb = new AppPackageDb(getApplicationContext());
			}
			if(appListDb != null) {
				appListDb.open();
				// The delete and all inserts run in one transaction, so the old rows are replaced
				// only when setTransactionSuccessful is reached.
				appListDb.beginTransaction();
				appListDb.deleteAll();
				int list_cnt = list.size();
				for (int j = 0; j < list_cnt; j++) {
					ApplicationInfo entry = (ApplicationInfo) list.get(j);
					if(entry == null) {
						// Progress is published for skipped entries too, so the bar follows the
						// index. For example, j = 49 of 200 gives 24. It tops out below 100, and
						// an empty list skips the loop, so there is no division by zero.
						publishProgress((j*100) / list_cnt);
						continue;
					}
					if (package_manager.getLaunchIntentForPackage(entry.packageName) == null) {
						publishProgress((j*100) / list_cnt);
						continue; // no launch intent - not an application entry.
					}
					String label = null;
					if(entry != null) {
						label = package_manager.getApplicationLabel(entry).toString();
					}

					String pName;
					if(entry == null) {
						pName = null;
					} else {
						pName = entry.packageName;
					}
					Drawable icon = null;
					// From Android O, icons can be adaptive and not BitmapDrawable, which would
					// otherwise fall back to the default icon below.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pName != null) {
						Drawable realIcon = null;
						try {
							realIcon = pm_context.getApplicationIcon(pName);
						} catch (PackageManager.NameNotFoundException | NullPointerException e) {
							realIcon = null;
						}
						try {
							if (realIcon instanceof AdaptiveIconDrawable) {
								// Flatten the adaptive icon layers into a cropped bitmap.
								AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) realIcon;
								// Background goes first so the foreground is drawn on top of it.
								Drawable[] layers = new Drawable[2];
								layers[0] = adaptiveIcon.getBackground();
								layers[1] = adaptiveIcon.getForeground();
								LayerDrawable layerDrawable;
								layerDrawable = new LayerDrawable(layers);
								Bitmap bitmap;
								bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap);
								layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);
								Bitmap oimg = ImageCropper.crop(bitmap);
								// The uncropped bitmap is recycled right after crop returns; only
								// oimg is kept in the entry.
								bitmap.recycle();
								bitmap = null;
								icon = new BitmapDrawable(context.getResources(), oimg);
							} else {
								icon = realIcon;
							}
						} catch(NullPointerException e) {
							// keep the adaptive icon as it is.
							icon = realIcon;
						}
					} else {
						try {
							icon = entry.loadIcon(pm_context);
						}catch( OutOfMemoryError e) {
							icon = null;
						}
					}
					BitmapDrawable bidr = null;
					if(icon instanceof BitmapDrawable) {
						bidr  = (BitmapDrawable)icon;
					}
					Bitmap bmp  = null;
					if(entry == null) {
						bidr = null;
					}
					if (bidr != null) {
						bmp = bidr.getBitmap();
					} else {
						// Default icon.
						bmp = BitmapFactory.decodeResource(getResources(),
								R.drawable.blacklist_ignition_bar_black);
					}
					// Bitmaps over 40000 pixels are scaled to exactly 200x200, with no regard for
					// aspect ratio. For example, 256x256 (65536) is scaled, 192x192 (36864) is
					// kept, and 400x100 (exactly 40000) is kept.
					int pixel = 200*200; // 40000
					if(bmp != null) {
						if(bmp.getWidth()*bmp.getHeight() >pixel) {
							bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
						}
					}
					appListDb.insert(label, bmp, pName);
					publishProgress((j*100) / list_cnt);
				}

				// update flag for appcheck list.
				SharedPreferences.Editor prefe = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				// Marks the database as rebuilt. This is committed to preferences before the
				// database transaction is committed.
				prefe.putLong("sidelauncher_blacklist_applist_db_update_flag",
						1);
				prefe.commit();
				appListDb.setTransactionSuccessful();
				appListDb.endTransaction();
				appListDb.close();
			}
			return 123L;
		}

		@Override
		protected void onCancelled() {


		}

		@Override
		protected void onPostExecute(Long result) {
			// The progress dialog is dismissed and the blacklist dialog opened only when
			// appListReady is true; otherwise both are left as they are.
			if(appListReady) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Mode 1 opens dialog mode 1; any other mode opens mode 0.
				if (mode == 1) {
					showBlacklistDialog(activity, 1);
				} else {
					showBlacklistDialog(activity, 0);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Create the progress Dialog
			progressDialog = new ProgressDialog(this.activity);
			// set the title
			progressDialog.setTitle("Please wait");
			// set the message to display
			progressDialog.setMessage("Updating info...");
			// Set the progress style
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// not cancelable
			progressDialog.setCancelable(false);
			// Initial max value of progress
			progressDialog.setMax(100);
			// Range 0..100 matches the percentages published from doInBackground. The dialog is
			// not cancelable, so it stays until onPostExecute dismisses it.
			progressDialog.setProgress(0);
			// show the progress dialog.
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// onPostExecute clears progressDialog, so late updates must not touch it.
			if(progressDialog != null) {
				progressDialog.setProgress(values[0]);
			}
		}

	}


	public class AppEntry {
		public CharSequence label;
		public Drawable icon;
		public String packageName;
	}

	static class ViewHolder {
		TextView label;
		ImageView icon;
		CheckBox checkBox;
	}

	/**
	 * Positions index both appEntries and blacklistFlags, so both lists must have the same length.
	 */
	public class AppListAdapter extends ArrayAdapter<AppEntry> {

		public AppListAdapter(Context context, List<AppEntry> entries) {
			super(context, 0, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows get a view holder; recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = new CheckableItemView(context);
				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.name_pane);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageView_pane1);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// calc thumbnail size.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			float scale = dm.scaledDensity;
			// Thumbnails are capped at 50 scaled pixels. For example, at scaledDensity 2.0 this
			// gives 100 px.
			int thumlen = (int) (50 * scale);

			holder.icon.setAdjustViewBounds(true);
			holder.icon.setMaxWidth(thumlen);
			holder.icon.setMaxHeight(thumlen);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

			// Positions past appEntries leave a recycled view showing its previous contents.
			if (position < appEntries.size()) {
				AppEntry a = appEntries.get(position);
				String packageName = null;
				Drawable icon = null;
				String name = "";
				if(a == null) {
					packageName = null;
					name = null;
				} else {
					// The label must be a String; any other CharSequence throws ClassCastException
					// here.
					name = (String) a.label;
				}
				 if(a != null) {
					 packageName = a.packageName;
				 }
				Drawable drwIcon=a.icon;
				BitmapDrawable b = null;
				if (drwIcon instanceof BitmapDrawable) {
					b = (BitmapDrawable) drwIcon;
				}
				if(a == null) {
					b = null;
				}
				// Missing or non-bitmap icons are shown as the default image.
				if(b == null) {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.blacklist_ignition_bar_black);
					b = new BitmapDrawable(bmp);
				}
				if (b != null) {
					icon = b;
				} else {
					icon = drwIcon;
				}
				holder.label.setText(name);
				holder.icon.setImageDrawable((scaleIcon(icon, 1.0f)));
				// The tag is set before setChecked below. The listener that setChecked fires
				// writes the value just read back to this same position, not to the row the
				// recycled view showed before.
				holder.checkBox.setTag(position);
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								CheckBox box = (CheckBox) buttonView;
								int pos = (Integer) box.getTag();
								blacklistFlags.set(pos, isChecked);
							}
						});
				// Flags are unboxed, so a null entry in blacklistFlags throws here.
				boolean checked = blacklistFlags.get(position);
				holder.checkBox.setChecked(checked);
			}
			return convertView;
		}
	}

}
