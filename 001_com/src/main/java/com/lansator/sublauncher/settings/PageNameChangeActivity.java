/*
 * Shows each configured launcher page as a row with its icon and stored name, and lets the user
 * rename a page through a text dialog. onCreate creates the entries list, fills it with loadPages
 * and gives that same list object to PageAdapter, so later refills of the list are what the
 * adapter displays. Tapping a row opens showRenameDialog with a page number starting at 1. Its OK
 * button writes the name with savePageName, refills the list with loadPages and calls
 * notifyDataSetChanged. All names live in the default SharedPreferences.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansator.sublauncher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PageNameChangeActivity extends ListActivity {
	// pageAdapter
	PageAdapter pageAdapter = null;
	/**
	 * Created in onCreate and shared with pageAdapter; loadPages only clears and refills this
	 * instance and never replaces it, so the adapter keeps seeing current data.
	 */
	List<PageEntry> entries = null;
	
	/**
	 * save
	 * @param pageno
	 */
	private void savePageName(int pageno, String name) {
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Pages 1 to 20 map to fixed keys, and page 2 is stored under sidelauncher_page_name_0.
		// loadPages reads that same key for page 2, so both switches must change together. A page
		// number outside 1 to 20 matches no case and nothing is written, though commit still runs.
		switch( pageno ) {
		case 1:
			editor.putString("sidelauncher_page_name_1", name);
			break;
		case 2:
			editor.putString("sidelauncher_page_name_0", name);
			break;
		case 3:
			editor.putString("sidelauncher_page_name_3", name);
			break;
		case 4:
			editor.putString("sidelauncher_page_name_4", name);
			break;
		case 5:
			editor.putString("sidelauncher_page_name_5", name);
			break;
		case 6:
			editor.putString("sidelauncher_page_name_6", name);
			break;
		case 7:
			editor.putString("sidelauncher_page_name_7", name);
			break;
		case 8:
			editor.putString("sidelauncher_page_name_8", name);
			break;
		case 9:
			editor.putString("sidelauncher_page_name_9", name);
			break;
		case 10:
			editor.putString("sidelauncher_page_name_10", name);
			break;
		case 11:
			editor.putString("sidelauncher_page_name_11", name);
			break;
		case 12:
			editor.putString("sidelauncher_page_name_12", name);
			break;
		case 13:
			editor.putString("sidelauncher_page_name_13", name);
			break;
		case 14:
			editor.putString("sidelauncher_page_name_14", name);
			break;
		case 15:
			editor.putString("sidelauncher_page_name_15", name);
			break;
		case 16:
			editor.putString("sidelauncher_page_name_16", name);
			break;
		case 17:
			editor.putString("sidelauncher_page_name_17", name);
			break;
		case 18:
			editor.putString("sidelauncher_page_name_18", name);
			break;
		case 19:
			editor.putString("sidelauncher_page_name_19", name);
			break;
		case 20:
			editor.putString("sidelauncher_page_name_20", name);
			break;
		}
		editor.commit();
	}
	
	/**
	 * load page entries.
	 */
	private void loadPages() {
		// Does nothing until onCreate has created the list, so a call before that leaves the
		// adapter data untouched.
		if( entries != null ) {
			entries.clear();
		}
		else {
			return;
		}
		
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The count is stored as a string: a missing value gives 2 pages, a value below 1 is
		// raised to 1, and a non-numeric value makes parseInt throw NumberFormatException.
		int max_page_count = Integer.parseInt(prefs.getString("sidelauncher_max_page_count", "2"));
		if( max_page_count < 1 ) max_page_count = 1;
		
		// Only cases 1 to 20 add an entry, so a count of 25 still lists 20 pages; each default
		// name is "Page n" for the page's own number.
		for(int i = 0; i < max_page_count; i++) {
			switch( i+1 ) {
			case 1:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_1,
						prefs.getString("sidelauncher_page_name_1", "Page 1")));
				break;
			case 2:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_2,
						prefs.getString("sidelauncher_page_name_0", "Page 2")));
				break;
			case 3:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_3,
						prefs.getString("sidelauncher_page_name_3", "Page 3")));
				break;
			case 4:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_4,
						prefs.getString("sidelauncher_page_name_4", "Page 4")));
				break;
			case 5:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_5,
						prefs.getString("sidelauncher_page_name_5", "Page 5")));
				break;
			case 6:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_6,
						prefs.getString("sidelauncher_page_name_6", "Page 6")));
				break;
			case 7:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_7,
						prefs.getString("sidelauncher_page_name_7", "Page 7")));
				break;
			case 8:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_8,
						prefs.getString("sidelauncher_page_name_8", "Page 8")));
				break;
			case 9:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_9,
						prefs.getString("sidelauncher_page_name_9", "Page 9")));
				break;
			case 10:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_10,
						prefs.getString("sidelauncher_page_name_10", "Page 10")));
				break;
			case 11:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_11,
						prefs.getString("sidelauncher_page_name_11", "Page 11")));
				break;
			case 12:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_12,
						prefs.getString("sidelauncher_page_name_12", "Page 12")));
				break;
			case 13:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_13,
						prefs.getString("sidelauncher_page_name_13", "Page 13")));
				break;
			case 14:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_14,
						prefs.getString("sidelauncher_page_name_14", "Page 14")));
				break;
			case 15:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_15,
						prefs.getString("sidelauncher_page_name_15", "Page 15")));
				break;
			case 16:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_16,
						prefs.getString("sidelauncher_page_name_16", "Page 16")));
				break;
			case 17:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_17,
						prefs.getString("sidelauncher_page_name_17", "Page 17")));
				break;
			case 18:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_18,
						prefs.getString("sidelauncher_page_name_18", "Page 18")));
				break;
			case 19:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_19,
						prefs.getString("sidelauncher_page_name_19", "Page 19")));
				break;
			case 20:
				entries.add(new PageEntry(R.drawable.ic_dialog_page_20,
						prefs.getString("sidelauncher_page_name_20", "Page 20")));
				break;
			}
		}
	}
	
	/**
	 * show rename dialog.
	 * @param pageno ... start 1
	 * @param name
	 * @param iconRes
	 */
	private void showRenameDialog(final int pageno, final String name, final int iconRes) {
		final Activity self = this;
		final EditText editText = new EditText(self);
		editText.setText(name);
		editText.setSingleLine();
		// The whole current name is selected so that the first keystroke replaces it rather than
		// appending to it.
		editText.setSelection(0, editText.getText().length());
        // Names are cut to at most 30 characters as they are typed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(self);
		dlg.setTitle( getString(R.string.Settings_PageNameChange));
		dlg.setIcon(iconRes);
        
		dlg.setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener()
				{
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	final String name = editText.getText().toString();
		                savePageName(pageno, name);
		                
		                // The list is rebuilt from preferences instead of editing one entry, so
		                // the row shows exactly what was saved.
		                loadPages();
		                if( pageAdapter != null ) {
		                	pageAdapter.notifyDataSetChanged();
		                }
		                
		            	dialog.dismiss();
		            }
		        });

        dlg.setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	dialog.dismiss();
		            }
		        });

        dlg.setView(editText); // EditText
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
        
        // The dialog is created before the focus listener is attached because the listener needs
        // the dialog's window.
        final AlertDialog dialog = dlg.create();
        
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the edit field gains focus, the dialog window asks for the soft keyboard to
				// be shown, so the user can type without another tap.
				if( hasFocus ) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
        
        dialog.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Change language
		if( prefs.getBoolean("change_to_english", false) ) {
			// When change_to_english is set, the default locale and this context's resource
			// configuration switch to English before the title and rows load their strings.
			Locale locale = Locale.ENGLISH;
			Locale.setDefault( locale );
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration( config,
					getBaseContext().getResources().getDisplayMetrics() );
		}
		
		setTitle(R.string.Settings_PageNameChange);
		setTitleColor(Color.BLUE);
		
		// The list must exist before loadPages runs, or it returns early and the screen stays
		// empty.
		entries = new ArrayList<PageEntry>();
		loadPages();

		pageAdapter = new PageAdapter(this, entries);
		setListAdapter(pageAdapter);
    }
        
    static class ViewHolder {
    	TextView title;
    	ImageView icon;
    }
    
    /**
     * Holds one row's drawable resource id and display name; rows are rebuilt from preferences
     * rather than edited.
     */
    private static class PageEntry {
    	private int iconRes;
    	private String name;
    	public PageEntry(int icon, String name) {
    		this.iconRes = icon;
    		this.name = name;
    	}
    }
    
    public class PageAdapter extends ArrayAdapter<PageEntry> {
    	private List<PageEntry> entries;    	

    	public PageAdapter(Context context, List<PageEntry> entries) {
    		super(context, 0, entries);
    		this.entries = entries;
    	}        
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		View view = convertView;
    		// A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
    		// new row is inflated.
    		if (view == null) {
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
    			view = inflater.inflate(R.layout.pages_list, null);
    			holder = new ViewHolder();
    			holder.title = (TextView)view.findViewById(R.id.txtPageName);
    			holder.icon = (ImageView)view.findViewById(R.id.imgPage);
    			view.setTag(holder);
    		} else {
    			holder = (ViewHolder)view.getTag();
    		}

    		// A position past the end of the list leaves the row unfilled and gives it no click
    		// listener.
    		if (position < entries.size()) {
    			final PageEntry entry = entries.get(position);
    			if (entry != null) {
    				holder.title.setText(entry.name);
    				holder.icon.setImageResource(entry.iconRes);
    				// The click listener is set on every bind because recycled rows move between
    				// positions.
    				view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Position 0 becomes page 1, and position 1 becomes page 2, which
							// savePageName stores under sidelauncher_page_name_0.
							int pageno = position + 1;
							showRenameDialog(pageno, entry.name, entry.iconRes);
						}
					});
    			}
    		}

    		return view;            
    	}
    }           
}
