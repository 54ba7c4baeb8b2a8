/*
 * Builds one custom settings panel for the launcher grid. It holds column and row counts, tile and
 * icon size sliders with step buttons, a fixed or automatic menu position, a maximum page count
 * and three checkboxes. onCreateView inflates the panel, and onBindView calls bindViews, which
 * loads each control from the default SharedPreferences and attaches its listeners. Each listener
 * writes its change back under its own key with commit, so the preference's own persisted value is
 * never used. The slider step buttons save through onStopTrackingTouch, the same path that saves a
 * dragged slider.
 */
package com.lansator.sublauncher.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;

public class LauncherSizePreference extends Preference
  implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Taken from the context's system service in the constructor, because onCreateView receives
	 * only the parent container.
	 */
	private LayoutInflater inflater;
	private View rootView;
	//row, column count
	private ImageButton columnPlusButton;
	private ImageButton columnMinusButton;
	private TextView columnCountText;
	private ImageButton rowPlusButton;
	private ImageButton rowMinusButton;
	private TextView rowCountText;
	private RadioGroup menuPositionGroup;
  private RadioButton menuPositionFixRadio;
  private RadioButton menuPositionAutoRadio;
	//tile size, icon size
	private ImageButton tileSizePlusButton;
	private ImageButton tileSizeMinusButton;
	private SeekBar tileSizeSeekBar;
	private TextView tileSizeText;
	private ImageButton iconSizePlusButton;
	private ImageButton iconSizeMinusButton;
	private SeekBar iconSizeSeekBar;
	private TextView iconSizeText;
	
	/**
	 * Stored column count, from 0 to 9, shown on screen as one more (1 to 10).
	 */
	private int columnCount;
	/**
	 * Stored row count, from -1 to 8, shown as two more (1 to 10).
	 */
	private int rowCount;

	public LauncherSizePreference(Context context, AttributeSet attrs)
	{
	  super(context, attrs);
	  inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Reads fresh preference values and replaces every listener on each bind, so the panel shows
	 * what was saved since it was last shown.
	 */
	private void bindViews(View view)
	{
	  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

    columnPlusButton = (ImageButton) view.findViewById(R.id.iconSizeColumnPlus);
    columnMinusButton = (ImageButton) view.findViewById(R.id.iconSizeColumnMinus);
    rowPlusButton = (ImageButton) view.findViewById(R.id.iconSizeRowPlus);
    rowMinusButton = (ImageButton) view.findViewById(R.id.iconSizeRowMinus);
    menuPositionGroup = (RadioGroup) view.findViewById(R.id.menuPositionGroup);
    menuPositionFixRadio = (RadioButton) view.findViewById(R.id.menuPositionFix);
    menuPositionAutoRadio = (RadioButton) view.findViewById(R.id.menuPositionAuto);
    columnCountText = (TextView) view.findViewById(R.id.iconSizeColumn);
    rowCountText = (TextView) view.findViewById(R.id.iconSizeRow);

    tileSizeSeekBar = (SeekBar) view.findViewById(R.id.tileSizeSeekBar);
    tileSizeText = (TextView) view.findViewById(R.id.tileSizeText);
    // Slider progress is the stored factor, and its label adds 30, so the default 50 shows "80%".
    int tileSizeFactor = pref.getInt("sidelauncher_view_tile_size_factor", 50);/* 0to100 */
    tileSizeSeekBar.setProgress(tileSizeFactor);
    tileSizeText.setText(String.valueOf(tileSizeFactor + 30) + "%");

    iconSizeSeekBar = (SeekBar) view.findViewById(R.id.iconSizeSeekBar);
    iconSizeText = (TextView) view.findViewById(R.id.iconSizeText);
    // The icon label adds 20 instead, so the default 75 shows "95%".
    int iconSizeFactor = pref.getInt("sidelauncher_view_icon_size_factor", 75);/* 0to100 */
    iconSizeSeekBar.setProgress(iconSizeFactor);
    iconSizeText.setText(String.valueOf(iconSizeFactor + 20) + "%");
	  
    tileSizePlusButton = (ImageButton)view.findViewById(R.id.tileSizePlus);
    tileSizeMinusButton = (ImageButton)view.findViewById(R.id.tileSizeMinus);

    // Both counts default to 2, but the different offsets show them as 3 columns and 4 rows.
    columnCount = pref.getInt("sidelauncher_view_icon_count_per_column", 2);
    columnCountText.setText(String.valueOf(columnCount+1));
    rowCount = pref.getInt("sidelauncher_view_icon_count_per_row", 2);
    rowCountText.setText(String.valueOf(rowCount+2));
    
    iconSizePlusButton = (ImageButton)view.findViewById(R.id.iconSizePlus);
    iconSizeMinusButton = (ImageButton)view.findViewById(R.id.iconSizeMinus);

    columnPlusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Each press of a count button gives a 50 ms vibration.
        vibrator.vibrate(50);
        // Caps the column count at 9 (display 10); a press at 9 stores 9 again and commits anyway.
        if (columnCount+1 > 9) {
          columnCount = 9;
        } else {
          columnCount++;
        }
        columnCountText.setText(String.valueOf(columnCount+1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the new count is saved before the click handler returns.
        editor.putInt("sidelauncher_view_icon_count_per_column", columnCount);
        editor.commit();
      }
    });
    columnMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        // Floor of 0, which displays as 1 column.
        if (columnCount-1 < 0) {
          columnCount = 0;
        } else {
          columnCount--;
        }
        columnCountText.setText(String.valueOf(columnCount+1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sidelauncher_view_icon_count_per_column", columnCount);
        editor.commit();
      }
    });
    rowPlusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        // Caps rows at 8, which displays as 10.
        if (rowCount+1 > 8) {
          rowCount = 8;
        } else {
          rowCount++;
        }
        rowCountText.setText(String.valueOf(rowCount+2));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sidelauncher_view_icon_count_per_row", rowCount);
        editor.commit();
      }
    });
    rowMinusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        // The floor is -1 so the display can reach 1: from 0 a press gives -1, shown as 1.
        if (rowCount-1 < -1) {
          rowCount = -1;
        } else {
          rowCount--;
        }
        rowCountText.setText(String.valueOf(rowCount+2));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sidelauncher_view_icon_count_per_row", rowCount);
        editor.commit();
      }
    });

    // This class serves both sliders and tells them apart in its callbacks by comparing with these
    // two fields.
    this.tileSizeSeekBar.setOnSeekBarChangeListener(this);
    this.iconSizeSeekBar.setOnSeekBarChangeListener(this);
    
        
    tileSizeMinusButton.setOnClickListener(new View.OnClickListener()  {
      @Override
      public void onClick(View view) {
        // Steps down by one, never below 0.
        int progress = tileSizeSeekBar.getProgress();
        progress = progress - 1;
        if (progress < 0) {
          progress = 0;
        }
        // setProgress updates the label through onProgressChanged. No touch ends here, so
        // onStopTrackingTouch is called directly to save the value.
        tileSizeSeekBar.setProgress(progress);
        tileSizeSeekBar.invalidate();
        onStopTrackingTouch(tileSizeSeekBar);
      }
    });
    tileSizePlusButton.setOnClickListener(new View.OnClickListener()  {
      @Override
      public void onClick(View view) {
        int progress = tileSizeSeekBar.getProgress();
        // The upper clamp uses the slider's own max from the layout, not a fixed number.
        int max = tileSizeSeekBar.getMax();
        progress = progress + 1;
        if (progress > max) {
          progress = max;
        }
        tileSizeSeekBar.setProgress(progress);
        tileSizeSeekBar.invalidate();
        onStopTrackingTouch(tileSizeSeekBar);
      }
    });
    
    iconSizeMinusButton.setOnClickListener(new View.OnClickListener()  {
      @Override
      public void onClick(View view) {
        int progress = iconSizeSeekBar.getProgress();
        progress = progress - 1;
        if (progress < 0) {
          progress = 0;
        }
        iconSizeSeekBar.setProgress(progress);
        iconSizeSeekBar.invalidate();
        onStopTrackingTouch(iconSizeSeekBar);
      }
    });
    iconSizePlusButton.setOnClickListener(new View.OnClickListener()  {
      @Override
      public void onClick(View view) {
        int progress = iconSizeSeekBar.getProgress();
        int max = iconSizeSeekBar.getMax();
        progress = progress + 1;
        if (progress > max) {
          progress = max;
        }
        iconSizeSeekBar.setProgress(progress);
        iconSizeSeekBar.invalidate();
        onStopTrackingTouch(iconSizeSeekBar);
      }
    });
    
    // Fixed position is the default when the key is absent. Both radios are set explicitly so
    // exactly one shows as checked.
    if (pref.getBoolean("sidelauncher_menu_position_fix", true)) {
      menuPositionFixRadio.setChecked(true);
      menuPositionAutoRadio.setChecked(false);
    } else {
      menuPositionFixRadio.setChecked(false);
      menuPositionAutoRadio.setChecked(true);
    }
    // Each radio saves on its own click rather than through the group. After the commit it calls
    // MainService.openLauncher with the new fixed flag: true here, false in the auto handler.
    menuPositionFixRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sidelauncher_menu_position_fix", true);
        editor.commit();
        MainService.openLauncher(getContext(), true, 2, -1, -1); 
      }
    });
    menuPositionAutoRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sidelauncher_menu_position_fix", false);
        editor.commit();
        MainService.openLauncher(getContext(), false, 2, -1, -1); 
      }
    });

        //ページ数（Spinner)
        Spinner spinner = (Spinner)view.findViewById(R.id.spinner_max_page_count);
        // The page count is stored as a string, with a default of "2".
        String defaultValue = pref.getString("sidelauncher_max_page_count", "2");
        String[] labels = view.getResources().getStringArray(R.array.max_page_count_label);
        String[] values = view.getResources().getStringArray(R.array.max_page_count_value);
        
        // Selects the last index whose values entry equals the stored string; with no match the
        // first entry stays selected.
        int selectIndex = 0;
        for(int i=0; i < labels.length; i++) {
          if (defaultValue.equals(values[i])) {
            selectIndex = i;
          }
        }
        spinner.setSelection(selectIndex);
        
        final SharedPreferences prefs = pref;
        final View pv = view;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

          @Override
          public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            // Saves position+1 as the count, not values[position], so entry i always means i+1
            // pages.
            String value = String.valueOf(position+1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sidelauncher_max_page_count", value);
            editor.commit();
            // keep the current page within the new page count
            int currentPage = prefs.getInt("sidelauncher_current_page", 0);
            int maxPage = Integer.parseInt(value);
            if (currentPage >= maxPage) {
              editor.putInt("sidelauncher_current_page", maxPage -1);
              editor.commit();
            }

            // Looked up through pv, the captured panel view, because this listener's own view
            // parameter is the selected spinner item.
            CheckBox checkBox = (CheckBox)pv.findViewById(R.id.checkbox_start_first_page);
            if (checkBox != null) {
              // The two page checkboxes can be used only when more than one page is allowed. With
              // one page they are disabled but keep their checked state.
              if (Integer.parseInt(value) > 1) {
                checkBox.setEnabled(true);
              } else {
                checkBox.setEnabled(false);
              }
            }
            
            CheckBox checkBox2 = (CheckBox)pv.findViewById(R.id.checkbox_page_fix_on_edit_mode);
            if (checkBox2 != null) {
              if (Integer.parseInt(value) > 1) {
                checkBox2.setEnabled(true);
              } else {
                checkBox2.setEnabled(false);
              }
            }
            
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {            
          }
          
        });

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_adjust_item_width);
        // Stores the flag that disables automatic tile sizing; it is unchecked by default.
        boolean checked = pref.getBoolean("sidelauncher_launcher_tile_disable_auto_size", false);
        checkBox.setChecked(checked);
        // A final copy of pref, so the anonymous listeners below can capture it.
        final SharedPreferences pref2 = pref;
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = pref2.edit();
            editor.putBoolean("sidelauncher_launcher_tile_disable_auto_size", isChecked);
            editor.commit();
          }          
        });
        
        //チェックボックス：先頭ページ
        checkBox = (CheckBox)view.findViewById(R.id.checkbox_start_first_page);
        checked = pref.getBoolean("sidelauncher_start_page_first", false);
        checkBox.setChecked(checked);
        
        // Sets the first enabled state from the stored count, using the same rule as the spinner
        // handler. parseInt throws NumberFormatException if the stored string is not a number.
        if (Integer.parseInt(defaultValue) > 1) {
          checkBox.setEnabled(true);
        } else {
          checkBox.setEnabled(false);
        }
        
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = pref2.edit();
            editor.putBoolean("sidelauncher_start_page_first", isChecked);
            editor.commit();
          }          
        });
        
        //チェックボックス：編集中ページ固定
        CheckBox checkBox2 = (CheckBox)view.findViewById(R.id.checkbox_page_fix_on_edit_mode);
        boolean checked2 = pref.getBoolean("sidelauncher_page_fix_on_edit_mode", false);
        checkBox2.setChecked(checked2);

        if (Integer.parseInt(defaultValue) > 1) {
          checkBox2.setEnabled(true);
        } else {
          checkBox2.setEnabled(false);
        }
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = pref2.edit();
            editor.putBoolean("sidelauncher_page_fix_on_edit_mode", isChecked);
            editor.commit();
          }          
        });
    
	}

  @Override
	protected void onBindView(View view)
	{
    // Binds the custom controls first, then lets the base class bind its standard views.
    bindViews(view);
    super.onBindView(view);
	}

  @Override
	protected View onCreateView(ViewGroup container)
	{
		// Inflated with no parent and not attached; the result is kept in rootView and becomes the
		// row's view.
		rootView = inflater.inflate(R.layout.preference_launcher_size, null, false);
		return rootView;
	}

  @Override
  public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
    // Updates only the label, both while dragging and after a programmatic setProgress; nothing is
    // saved here.
    if (seekbar.equals(tileSizeSeekBar)) {
       tileSizeText.setText(String.valueOf(progress + 30) + "%");
    } else if (seekbar.equals(iconSizeSeekBar)) {
       iconSizeText.setText(String.valueOf(progress + 20) + "%");
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekbar) {
    //nothing to do
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekbar) {
    // Saves only when a drag ends or a step button calls this, so positions passed during a drag
    // are never written.
    if (seekbar.equals(tileSizeSeekBar)) {
      int progress = seekbar.getProgress();
      tileSizeText.setText(String.valueOf(progress + 30) + "%");
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("sidelauncher_view_tile_size_factor", progress);
      editor.commit();
    } else if (seekbar.equals(iconSizeSeekBar)) {
      int progress = seekbar.getProgress();
      iconSizeText.setText(String.valueOf(progress + 20) + "%");
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("sidelauncher_view_icon_size_factor", progress);
      editor.commit();
    }
  }

}
