/*
 * Shows a quick-settings screen for a side launcher: every control reads its value from the
 * default SharedPreferences and writes each change straight back with commit. onCreate wires the
 * counters, spinners, checkboxes and size seek bars once. onResume reloads the stored values into
 * those widgets and registers the color and ignition-bar buttons, so the screen is refreshed each
 * time it returns to the foreground. Changes that affect the ignition bar are followed by a "show"
 * intent and a "temp_mark_bar" intent to MainService, in that order.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;

import java.util.Locale;

/**
 * The activity is itself the seek bar listener, so one pair of callbacks serves all five seek
 * bars; onProgressChanged updates only the label, while onStopTrackingTouch updates the label and
 * stores the value.
 */
public class QuickSettingsActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {
	Button colorButton, ignitionBarButton;
	Button menuPositionFixButton;
	private View ignitionBarColorView;
	/**
	 * The length, position and thickness bars stay null until the ignition bar dialog is first
	 * opened, and are reassigned to fresh widgets on every opening; until then the equals checks
	 * against them in the callbacks never match.
	 */
	private SeekBar lengthSeekBar;
	private SeekBar positionSeekBar;
	private SeekBar thicknessSeekBar;
	private TextView lengthText;
	private TextView positionText;
	private TextView thicknessText;
	private ImageButton lengthIncreaseButton, lengthDecreaseButton;
	private ImageButton yIncreaseButton, yDecreaseButton;
	private ImageButton thicknessIncreaseButton, thicknessDecreaseButton;
	private SeekBar tileSizeSeekBar, iconSizeSeekBar;
	private TextView tileSizeText, iconSizeText;
	private ImageButton tileSizeIncreaseButton, tileSizeDecreaseButton;
	private ImageButton iconSizeIncreaseButton, iconSizeDecreaseButton;
	private ImageButton iconColumnIncreaseButton, iconColumnDecreaseButton;
	private ImageButton iconRowIncreaseButton, iconRowDecreaseButton;
	private TextView iconColumnText, iconRowText;
	/**
	 * Holds the column count minus one: the label shows this value + 1, and the buttons keep it in
	 * 0..9, so the shown count runs from 1 to 10.
	 */
	private int iconCountPerColumn;
	/**
	 * Holds the row count minus two: the label shows this value + 2, and the buttons keep it in
	 * -1..8, so the shown count also runs from 1 to 10.
	 */
	private int iconCountPerRow;
	private ImageView closeButton;
	/**
	 * Set to this activity in onCreate; the dialogs use it as their context, and the ignition
	 * dialog casts it to the seek bar listener.
	 */
	Context context;

	/**
	 * Set after the first-install toast is shown, so later onResume calls on the same instance do
	 * not show it again.
	 */
	private boolean firstInstallShown = false;

	/**
	 * Sends an explicit "temp_mark_bar" intent to MainService for the given bar index; is_long is
	 * put only when true, so a false call sends no is_long extra at all. Most bar changes call it
	 * with (0, false), and onCreate schedules one (0, true) call.
	 */
	private void sendTempMarkBar(int index, boolean isLong) {
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.putExtra("bar_index", index);
		if (isLong) {
			intent.putExtra("is_long", true);
		}
		intent.setAction("temp_mark_bar");
		startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quick_settings_main);
		closeButton = (ImageView) findViewById(R.id.quickSettingsCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ignitionBarButton = (Button) findViewById(R.id.ignition_bar_button);
		colorButton = (Button) findViewById(R.id.ignition_color_button);
		menuPositionFixButton = (Button) findViewById(R.id.button_fix_menu);
		// Declared final so the anonymous listeners below can capture it.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		iconColumnIncreaseButton = (ImageButton) findViewById(R.id.icon_column_increase);
		iconColumnDecreaseButton = (ImageButton) findViewById(R.id.icon_column_decrease);
		iconRowIncreaseButton = (ImageButton) findViewById(R.id.icon_row_increase);
		iconRowDecreaseButton = (ImageButton) findViewById(R.id.icon_row_decrease);
		iconColumnText = (TextView) findViewById(R.id.icon_column_text);
		iconRowText = (TextView) findViewById(R.id.icon_row_text);
		tileSizeSeekBar = (SeekBar) findViewById(R.id.quickSettingsTileSizeSeekBar);
		tileSizeText = (TextView) findViewById(R.id.quickSettingsTileSizeText);
		iconSizeSeekBar = (SeekBar) findViewById(R.id.quickSettingsIconSizeSeekBar);
		iconSizeText = (TextView) findViewById(R.id.quickSettingsIconSizeText);

		tileSizeIncreaseButton = (ImageButton) findViewById(R.id.tile_size_increase);
		tileSizeDecreaseButton = (ImageButton) findViewById(R.id.tile_size_decrease);
		// The column count is read only here, in onCreate, while the row count is reread in every
		// onResume; the default 2 is shown as "3".
		iconCountPerColumn = prefs.getInt(
				"sidelauncher_view_icon_count_per_column",
				2);
		iconSizeIncreaseButton = (ImageButton) findViewById(R.id.icon_size_increase);
		iconSizeDecreaseButton = (ImageButton) findViewById(R.id.icon_size_decrease);

		ignitionBarColorView = (View) findViewById(R.id.ignition_color_view);

		iconColumnIncreaseButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Vibrator vibrator = ((Vibrator) getApplicationContext()
								.getSystemService(Context.VIBRATOR_SERVICE));
						vibrator.vibrate(50);

						// Clamps at 9, so a click at the top leaves the label at "10" and stores 9
						// again.
						if (iconCountPerColumn + 1 > 9) {
							iconCountPerColumn = 9;
						} else {
							iconCountPerColumn++;
						}
						iconColumnText
								.setText(String.valueOf(iconCountPerColumn + 1));
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						editor.putInt(
								"sidelauncher_view_icon_count_per_column",
								iconCountPerColumn);
						// commit writes synchronously, so the new count is stored before the click
						// handler returns.
						editor.commit();
					}
				});
		iconColumnDecreaseButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Vibrator vibrator = ((Vibrator) getApplicationContext()
								.getSystemService(Context.VIBRATOR_SERVICE));
						vibrator.vibrate(50);

						// Floors at 0, which the label shows as "1".
						if (iconCountPerColumn - 1 < 0) {
							iconCountPerColumn = 0;
						} else {
							iconCountPerColumn--;
						}
						iconColumnText
								.setText(String.valueOf(iconCountPerColumn + 1));
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						editor.putInt(
								"sidelauncher_view_icon_count_per_column",
								iconCountPerColumn);
						editor.commit();
					}
				});
		iconRowIncreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = ((Vibrator) getApplicationContext()
						.getSystemService(Context.VIBRATOR_SERVICE));
				vibrator.vibrate(50);

				// Clamps at 8, shown as "10".
				if (iconCountPerRow + 1 > 8) {
					iconCountPerRow = 8;
				} else {
					iconCountPerRow++;
				}
				// The label offset is 2 here, against 1 for columns; for example, a stored 2 is
				// shown as "4".
				iconRowText.setText(String.valueOf(iconCountPerRow + 2));
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit();
				editor.putInt("sidelauncher_view_icon_count_per_row",
						iconCountPerRow);
				editor.commit();
			}
		});
		iconRowDecreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = ((Vibrator) getApplicationContext()
						.getSystemService(Context.VIBRATOR_SERVICE));
				vibrator.vibrate(50);

				// Floors at -1, shown as "1". Starting from 0 (shown "2"), one click gives -1
				// (shown "1"), and a second click keeps -1.
				if (iconCountPerRow - 1 < -1) {
					iconCountPerRow = -1;
				} else {
					iconCountPerRow--;
				}
				iconRowText.setText(String.valueOf(iconCountPerRow + 2));
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit();
				editor.putInt("sidelauncher_view_icon_count_per_row",
						iconCountPerRow);
				editor.commit();
			}
		});

		// Both size bars report to this activity; the bars in the ignition dialog are attached
		// later, when that dialog is built.
		tileSizeSeekBar.setOnSeekBarChangeListener(this);
		iconSizeSeekBar.setOnSeekBarChangeListener(this);

		tileSizeDecreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One step down, floored at 0. setProgress fires onProgressChanged, which
				// refreshes the label, but no touch ends, so onStopTrackingTouch is called
				// directly to store the value.
				int i = tileSizeSeekBar.getProgress() - 1;
				if (i < 0) {
					i = 0;
				}
				tileSizeSeekBar.setProgress(i);
				tileSizeSeekBar.invalidate();
				onStopTrackingTouch(tileSizeSeekBar);
			}
		});
		tileSizeIncreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One step up, capped at the bar's own maximum; for example, at max 100 a click at
				// 100 stays at 100 and still stores it.
				int i = tileSizeSeekBar.getProgress();
				int max = tileSizeSeekBar.getMax();
				i = i + 1;
				if (i > max) {
					i = max;
				}
				tileSizeSeekBar.setProgress(i);
				tileSizeSeekBar.invalidate();
				onStopTrackingTouch(tileSizeSeekBar);
			}
		});
		iconSizeDecreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same step-down pattern as for the tile size, applied to the icon size bar.
				int i = iconSizeSeekBar.getProgress() - 1;
				if (i < 0) {
					i = 0;
				}
				iconSizeSeekBar.setProgress(i);
				iconSizeSeekBar.invalidate();
				onStopTrackingTouch(iconSizeSeekBar);
			}
		});
		iconSizeIncreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same step-up pattern, capped at the icon size bar's maximum.
				int i = iconSizeSeekBar.getProgress();
				int max = iconSizeSeekBar.getMax();
				i = i + 1;
				if (i > max) {
					i = max;
				}
				iconSizeSeekBar.setProgress(i);
				iconSizeSeekBar.invalidate();
				onStopTrackingTouch(iconSizeSeekBar);
			}
		});

		// The flag is committed before openLauncher is called, so the stored value is already in
		// place when the launcher is opened.
		menuPositionFixButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit();
				editor.putBoolean("sidelauncher_menu_position_fix",
						true);
				editor.commit();
				MainService.openLauncher(getApplicationContext(), true,
						2, -1, -1);
			}

		});

		// Spinner reports a selection for its initial and programmatic selections as well as for
		// user picks, so this handler also runs after onResume restores the stored side. It then
		// rewrites the same value and resends the intents.
		Spinner spinner_side = (Spinner) findViewById(R.id.spinner_ignition_bar_side);
		spinner_side
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String[] langValueArray = getResources()
								.getStringArray(R.array.ignition_side_arrays);
						// The spinner position indexes the values array, so the order of its items
						// must match the order of ignition_side_arrays.
						String langValue = langValueArray[position];
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(
								"sidelauncher_view_ignition_bar_side",
								langValue);
						editor.commit();

						Intent intent = new Intent(getApplicationContext(),
								MainService.class);
						intent.setAction("show");
						try {
							// The handler pauses 500 ms after the commit and before sending
							// "show", and then marks bar 0 without is_long.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						startService(intent);
						sendTempMarkBar(0,
								false);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Works like the side spinner, but maps the position into ignition_position_values and
		// stores the result under the position key.
		Spinner spinner_position = (Spinner) findViewById(R.id.spinner_ignition_bar_position);
		spinner_position
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String[] langValueArray = getResources()
								.getStringArray(
										R.array.ignition_position_values);
						String langValue = langValueArray[position];
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(
								"sidelauncher_view_ignition_bar_position",
								langValue);
						editor.commit();

						Intent intent = new Intent(getApplicationContext(),
								MainService.class);
						intent.setAction("show");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						startService(intent);

						sendTempMarkBar(0,
								false);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Spinner spinner_max_page = (Spinner) findViewById(R.id.spinner_max_page_count);
		spinner_max_page
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The page count is stored as a string, one more than the item index: item
						// 0 stores "1" and item 2 stores "3".
						String langValue = String.valueOf(position + 1);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(
								"sidelauncher_max_page_count",
								langValue);
						editor.commit();

						// check current_page value.
						int current_page = prefs.getInt(
								"sidelauncher_current_page", 0);
						int max_page_count = Integer.parseInt(langValue);
						// Keeps the zero-based current page inside the new range. For example,
						// with current page 3 and a new maximum of 2, the current page becomes 1.
						if (current_page >= max_page_count) {
							editor.putInt("sidelauncher_current_page",
									max_page_count - 1);
							editor.commit();
						}

						// Both page-related checkboxes make sense only with more than one page, so
						// they are disabled when the maximum is 1; the null checks skip a checkbox
						// the layout lacks.
						CheckBox cb = (CheckBox) findViewById(R.id.checkBox_start_page_first);
						if (cb != null) {
							if (Integer.parseInt(langValue) > 1) {
								cb.setEnabled(true);
							} else {
								cb.setEnabled(false);
							}
						}
						CheckBox cb2 = (CheckBox) findViewById(R.id.checkBox_page_fix_on_edit_mode);
						if (cb2 != null) {
							if (Integer.parseInt(langValue) > 1) {
								cb2.setEnabled(true);
							} else {
								cb2.setEnabled(false);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Each checkbox stores its state under its own key as soon as it changes. setChecked in
		// onResume triggers this only when the state actually changes.
		CheckBox c = (CheckBox) findViewById(R.id.checkBox_disable_auto_size);
		c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(
						"sidelauncher_launcher_tile_disable_auto_size",
						isChecked);
				editor.commit();
			}

		});

		CheckBox c2 = (CheckBox) findViewById(R.id.checkBox_start_page_first);
		c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sidelauncher_start_page_first", isChecked);
				editor.commit();
			}

		});

		// c2 is reused for several checkboxes; each listener is bound to the checkbox found just
		// before it.
		c2 = (CheckBox) findViewById(R.id.checkBox_application_title_lower);
		c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sidelauncher_lower_title",
						isChecked);
				editor.commit();
			}

		});

		c2 = (CheckBox) findViewById(R.id.checkBox_page_fix_on_edit_mode);
		c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sidelauncher_page_fix_on_edit_mode",
						isChecked);
				editor.commit();
			}

		});

		// The Handler is bound to the UI thread that runs onCreate; 1500 ms after creation it
		// sends the single long mark for bar 0.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				sendTempMarkBar(0, true);
			}
		}, 1500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Turns the raw progress into the shown text. For example, tile 50 gives "80%" and icon 75
	 * gives "95%". Length 47 gives 47*95/100 = 44 in integer division, plus 5, which is "49%".
	 * Position 30 gives "+5%", 25 gives "0%" and 20 gives "-5%". Thickness 44 gives 44*36/100 =
	 * 15, plus 2, which is "17". This method also runs for programmatic setProgress calls, and it
	 * never stores anything.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		String progress_string = "";
		// View does not override equals, so these checks compare identity, matching the exact bar
		// instance that is held in each field.
		if (seekBar.equals(tileSizeSeekBar)) {
			progress_string = String.valueOf(progress + 30) + "%";
			tileSizeText.setText(progress_string);
		} else if (seekBar.equals(iconSizeSeekBar)) {
			progress_string = String.valueOf(progress + 20) + "%";
			iconSizeText.setText(progress_string);
		} else if (seekBar.equals(lengthSeekBar)) {
			progress_string = String.valueOf((progress * 95 / 100) + 5) + "%";
			lengthText.setText(progress_string);
		} else if (seekBar.equals(positionSeekBar)) {
			progress_string = String.valueOf(progress - 25) + "%";
			if ((progress - 25) > 0) {
				progress_string = "+" + progress_string;
			}
			positionText.setText(progress_string);
		} else if (seekBar.equals(thicknessSeekBar)) {
			progress_string = String.valueOf((progress * 36 / 100) + 2);
			thicknessText.setText(progress_string);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// force the English locale when requested.
		boolean language_setting = prefs.getBoolean(
				"change_to_english", false);
		// Sets the default locale and updates the base context's resources, so strings loaded
		// after this point resolve in English; views inflated in onCreate keep the text they
		// already have.
		if (language_setting) {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// ignition bar dependency parameters.
		boolean ignition = prefs.getBoolean("sidelauncher_view_ignition_bar_enabled",
				true);

		// The whole ignition block is hidden when the ignition bar is disabled; it is shown by
		// default.
		LinearLayout block = (LinearLayout) findViewById(R.id.quickSettingsIgnitionBlock);
		if (ignition) {
			block.setVisibility(View.VISIBLE);
		} else {
			block.setVisibility(View.GONE);
		}

		// tile and icon size parameters.
		int defaultTileSizeFactor = prefs.getInt(
				"sidelauncher_view_tile_size_factor",
				50);
		// setProgress already refreshes the label through onProgressChanged, and the explicit
		// setText uses the same formula; the default 50 is shown as "80%".
		tileSizeSeekBar.setProgress(defaultTileSizeFactor);
		String progress_string = String.valueOf(defaultTileSizeFactor + 30)
				+ "%";
		tileSizeText.setText(progress_string);

		int defaultIconSizeFactor = prefs.getInt(
				"sidelauncher_view_icon_size_factor",
				75);
		// The default 75 is shown as "95%".
		iconSizeSeekBar.setProgress(defaultIconSizeFactor);
		progress_string = String.valueOf(defaultIconSizeFactor + 20) + "%";
		iconSizeText.setText(progress_string);

		// Uses the column count loaded in onCreate, not a fresh read from preferences.
		iconColumnText.setText(String.valueOf(iconCountPerColumn + 1));
		iconCountPerRow = prefs
				.getInt("sidelauncher_view_icon_count_per_row",
						2);
		iconRowText.setText(String.valueOf(iconCountPerRow + 2));

		// ignition bar parameters.
		int ignition_color = prefs.getInt("sidelauncher_view_ignition_bar_color",
				1073741568);
		ignitionBarColorView.setBackgroundColor(ignition_color);

		Spinner spinner_side = (Spinner) findViewById(R.id.spinner_ignition_bar_side);

		String ignition_side = prefs
				.getString("sidelauncher_view_ignition_bar_side",
						"0");
		String[] langNameArray = getResources().getStringArray(
				R.array.ignition_side_entries);
		String[] langValueArray = getResources().getStringArray(
				R.array.ignition_side_arrays);
		// Finds the index of the stored value, falling back to 0 when nothing matches; the last
		// match wins. The loop is bounded by the names array, so the values array must be at least
		// as long.
		int langIndex = 0;
		for (int i = 0; i < langNameArray.length; i++) {
			if (ignition_side.equals(langValueArray[i])) {
				langIndex = i;
			}
		}
		spinner_side.setSelection(langIndex);

		Spinner spinner_position = (Spinner) findViewById(R.id.spinner_ignition_bar_position);
		String ignition_position = prefs
				.getString("sidelauncher_view_ignition_bar_position",
						"1");
		langNameArray = getResources().getStringArray(
				R.array.ignition_position_entries);
		langValueArray = getResources().getStringArray(
				R.array.ignition_position_values);
		langIndex = 0;
		for (int i = 0; i < langNameArray.length; i++) {
			if (ignition_position.equals(langValueArray[i])) {
				langIndex = i;
			}
		}
		spinner_position.setSelection(langIndex);

		// max page counter parameters.
		Spinner spinner_max_page = (Spinner) findViewById(R.id.spinner_max_page_count);
		// The page count is stored as a string; the default "2" is parsed below to enable or
		// disable the page checkboxes, so the stored text must be a decimal integer.
		String single_page_mode_enabled = prefs
				.getString("sidelauncher_max_page_count", "2");
		langNameArray = getResources().getStringArray(
				R.array.max_page_count_entries);
		langValueArray = getResources().getStringArray(
				R.array.max_page_count_values);
		langIndex = 0;
		for (int i = 0; i < langNameArray.length; i++) {
			if (single_page_mode_enabled.equals(langValueArray[i])) {
				langIndex = i;
			}
		}
		spinner_max_page.setSelection(langIndex);

		// auto size adjustment parameter.
		boolean disable_auto_size_adjustment_enabled = prefs.getBoolean(
				"sidelauncher_launcher_tile_disable_auto_size", false);
		CheckBox c = (CheckBox) findViewById(R.id.checkBox_disable_auto_size);
		c.setChecked(disable_auto_size_adjustment_enabled);

		CheckBox c2 = (CheckBox) findViewById(R.id.checkBox_start_page_first);
		boolean start_page_first = prefs.getBoolean(
				"sidelauncher_start_page_first", false);
		c2.setChecked(start_page_first);
		int max_page_count = Integer.parseInt(single_page_mode_enabled);
		if (max_page_count > 1) {
			c2.setEnabled(true);
		} else {
			c2.setEnabled(false);
		}

		c2 = (CheckBox) findViewById(R.id.checkBox_page_fix_on_edit_mode);
		boolean page_fix_on_edit_mode = prefs.getBoolean(
				"sidelauncher_page_fix_on_edit_mode", false);
		c2.setChecked(page_fix_on_edit_mode);
		if (max_page_count > 1) {
			c2.setEnabled(true);
		} else {
			c2.setEnabled(false);
		}

		// lower title parameter.
		boolean application_title_lower = prefs.getBoolean(
				"sidelauncher_lower_title", false);
		c2 = (CheckBox) findViewById(R.id.checkBox_application_title_lower);
		c2.setChecked(application_title_lower);

		// register ignition bar color setting button's onclick listener.
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTempMarkBar(0, false);
				int oldColor = prefs.getInt(
						"sidelauncher_view_ignition_bar_color",
						1073741568);
				// The dialog starts from the stored color, with the same constant as its default.
				ColorPickerDialog dialog = new ColorPickerDialog(context,
						oldColor, 1073741568, getResources()
								.getString(R.string.select_ignition),
						true, new ColorPickerDialog.ColorPickerCallback() {
							@Override
							public void onCancelled(ColorPickerDialog dialog) {
							}

							@Override
							public void onColorSelected(
									ColorPickerDialog dialog, int selectedColor) {
								// On selection, the handler updates the preview, commits the
								// color, pauses 100 ms, sends "show", and then marks bar 0.
								ignitionBarColorView
										.setBackgroundColor(selectedColor);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(
										"sidelauncher_view_ignition_bar_color",
										selectedColor);
								editor.commit();
								// save the preference before changed setting
								// apply.
								Intent intent = new Intent(
										getApplicationContext(),
										MainService.class);
								intent.setAction("show");
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								startService(intent);
								sendTempMarkBar(
										0,
										false);
							}
						});
				dialog.show();
			}
		});

		// register ignition bar setting button's onclick listener.
		ignitionBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh layout is inflated on every click, and the fields below are pointed at
				// its widgets, so the callbacks always work on the most recently opened dialog.
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.quick_settings_ignition, null);
	
				sendTempMarkBar(0, false);

				lengthSeekBar = (SeekBar) view.findViewById(R.id.quickSettingsIgnitionBarLengthSeekBar);
				lengthText = (TextView) view.findViewById(R.id.quickSettingsIgnitionBarLengthText);
				lengthIncreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_length_button_plus);
				lengthDecreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_length_button_minus);
				positionSeekBar = (SeekBar) view.findViewById(R.id.quickSettingsIgnitionBarAdjustmentYSeekBar);
				positionText = (TextView) view.findViewById(R.id.quickSettingsIgnitionBarAdjustmentY);
				yIncreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_adjust_y_button_plus);
				yDecreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_adjust_y_button_minus);
				thicknessSeekBar = (SeekBar) view.findViewById(R.id.quickSettingsIgnitionBarThicknessSeekBar);
				thicknessText = (TextView) view.findViewById(R.id.quickSettingsIgnitionBarThicknessText);
				thicknessIncreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_thickness_button_plus);
				thicknessDecreaseButton = (ImageButton) view.findViewById(R.id.quickSettings_ignition_thickness_button_minus);

				// Default factors: length 47 is shown as "49%", position 25 as "0%", and thickness
				// 44 as "17".
				int defaultLengthFactor = prefs.getInt(
						"sidelauncher_view_ignition_bar_length_factor",
						47);
				int default_progress = defaultLengthFactor;
				// The bars get their progress before this activity is attached as their listener,
				// so the labels must be set by hand here.
				lengthSeekBar.setProgress(default_progress);
				String progress_string = String
						.valueOf(((default_progress * 95) / 100) + 5)
						+ "%";
				lengthText.setText(progress_string);

				int defaultPositionFactor = prefs
						.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor",
								25);
				default_progress = defaultPositionFactor;
				positionSeekBar.setProgress(default_progress);
				progress_string = String.valueOf(default_progress
						- 25)
						+ "%";
				if ((default_progress - 25) > 0) {
					progress_string = "+" + progress_string;
				}
				positionText.setText(progress_string);

				int defaultThicknessFactor = prefs
						.getInt("sidelauncher_view_ignition_bar_thickness_factor",
								44);
				default_progress = defaultThicknessFactor;
				thicknessSeekBar.setProgress(default_progress);
				progress_string = String
						.valueOf(((default_progress * 36) / 100) + 2);
				thicknessText.setText(progress_string);

				// context is this activity, which implements the listener, so the cast always
				// succeeds.
				lengthSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);
				positionSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);
				thicknessSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) context);

				lengthDecreaseButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The plus and minus buttons follow the same step-and-clamp
								// pattern as the size buttons. Each one ends by calling
								// onStopTrackingTouch, which stores the value and notifies
								// MainService.
								int i = lengthSeekBar.getProgress() - 1;
								if (i < 0) {
									i = 0;
								}
								lengthSeekBar.setProgress(i);
								lengthSeekBar.invalidate();
								onStopTrackingTouch(lengthSeekBar);
							}
						});
				lengthIncreaseButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int i = lengthSeekBar.getProgress();
								int max = lengthSeekBar.getMax();
								i = i + 1;
								if (i > max) {
									i = max;
								}
								lengthSeekBar.setProgress(i);
								lengthSeekBar.invalidate();
								onStopTrackingTouch(lengthSeekBar);
							}
						});
				yDecreaseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = positionSeekBar.getProgress() - 1;
						if (i < 0) {
							i = 0;
						}
						positionSeekBar.setProgress(i);
						positionSeekBar.invalidate();
						onStopTrackingTouch(positionSeekBar);
					}
				});
				yIncreaseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = positionSeekBar.getProgress();
						int max = positionSeekBar.getMax();
						i = i + 1;
						if (i > max) {
							i = max;
						}
						positionSeekBar.setProgress(i);
						positionSeekBar.invalidate();
						onStopTrackingTouch(positionSeekBar);
					}
				});
				thicknessDecreaseButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int i = thicknessSeekBar.getProgress() - 1;
								if (i < 0) {
									i = 0;
								}
								thicknessSeekBar.setProgress(i);
								thicknessSeekBar.invalidate();
								onStopTrackingTouch(thicknessSeekBar);
							}
						});
				thicknessIncreaseButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int i = thicknessSeekBar.getProgress();
								int max = thicknessSeekBar.getMax();
								i = i + 1;
								if (i > max) {
									i = max;
								}
								thicknessSeekBar.setProgress(i);
								thicknessSeekBar.invalidate();
								onStopTrackingTouch(thicknessSeekBar);
							}
						});

				// The dialog has only a close button, because every change is already stored as it
				// happens; closing saves nothing further.
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setPositiveButton(R.string.sidelauncher_app_current_tasks_close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).create();
				alertDialog.setTitle(R.string.ignition_settings);
				// The custom view is set with zero spacing on all four sides.
				alertDialog.setView(view, 0, 0, 0, 0);
				alertDialog.show();
			}
		});

		// user interface for firstInstalled.
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Runs only when the launching intent carries firstInstall set to true. It first sends
			// the show_statusbar_icon action to MainService and then shows a long, vertically
			// centered toast with a custom layout.
			if (getIntent().getExtras().getBoolean(
					"firstInstall", false) == true) {
				if (!firstInstallShown) {
					Intent statusbar_intent = new Intent(this,
							MainService.class);
					statusbar_intent
							.setAction("com.lansator.sublauncher.controller.MainService.show_statusbar_icon");
					startService(statusbar_intent);

					// inflating toast layout
					LayoutInflater inflater = getLayoutInflater();
					View toast_view = inflater.inflate(
							R.layout.second_status_text_toast,
							(ViewGroup) findViewById(R.id.toast_layout_root));

					Toast appToast = new Toast(QuickSettingsActivity.this);
					appToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					appToast.setDuration(Toast.LENGTH_LONG);
					appToast.setView(toast_view);
					appToast.show();
					firstInstallShown = true;
				}
			}
		}
	}

	/**
	 * Nothing happens at the start of a drag; values are stored only when it ends.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stores the raw progress, not the shown percentage: a tile label of "80%" stores 50. The plus
	 * and minus buttons also call this method. For the three ignition bar values, the commit is
	 * followed by a 100 ms pause, a "show" intent, and a mark of bar 0.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		SharedPreferences.Editor editor;
		String progress_string = "";
		if (seekBar.equals(tileSizeSeekBar)) {
			int progress = tileSizeSeekBar.getProgress();
			progress_string = String.valueOf(progress + 30) + "%";
			tileSizeText.setText(progress_string);
			editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			editor.putInt("sidelauncher_view_tile_size_factor",
					progress);
			editor.commit();
		} else if (seekBar.equals(iconSizeSeekBar)) {
			int progress = iconSizeSeekBar.getProgress();
			progress_string = String.valueOf(progress + 20) + "%";
			iconSizeText.setText(progress_string);
			editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			editor.putInt("sidelauncher_view_icon_size_factor",
					progress);
			editor.commit();
		} else if (seekBar.equals(lengthSeekBar)) {
			// The parameter is the same object as lengthSeekBar here, because it matched the
			// equals check above.
			int progress = seekBar.getProgress();
			progress_string = String.valueOf(((progress * 95) / 100) + 5) + "%";
			lengthText.setText(progress_string);
			editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			editor.putInt("sidelauncher_view_ignition_bar_length_factor",
					progress);
			editor.commit();
			Intent intent = new Intent(context, MainService.class);
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(0, false);
		} else if (seekBar.equals(positionSeekBar)) {
			int progress = seekBar.getProgress();
			progress_string = String.valueOf(progress
					- 25)
					+ "%";
			if ((progress - 25) > 0) {
				progress_string = "+" + progress_string;
			}
			positionText.setText(progress_string);
			editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			editor.putInt(
					"sidelauncher_view_ignition_bar_positon_adjust_factor",
					progress);
			editor.commit();
			Intent intent = new Intent(context, MainService.class);
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(0, false);
		} else if (seekBar.equals(thicknessSeekBar)) {
			int progress = seekBar.getProgress();
			progress_string = String.valueOf((progress * 36 / 100) + 2);
			thicknessText.setText(progress_string);
			editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			editor.putInt("sidelauncher_view_ignition_bar_thickness_factor",
					progress);
			editor.commit();
			Intent intent = new Intent(context, MainService.class);
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(0, false);
		}
	}
}
