package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

//
// SideLauncher 設定クラス.
//
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  Context context;
  
  // アプリリストダイアログ用Items, CheckedState.
  List<Boolean> checkedStates;
  ArrayList items = null;


  /////////////////////////////////////////////////////////////////////////////
  // OnPreferenceClickListener
  /////////////////////////////////////////////////////////////////////////////
  // ブラックリストの設定(イグニッションバー用).
  private class BlacklistIgnitionBarClickListener implements Preference.OnPreferenceClickListener {
    private WeakReference<SettingsTabSideLauncherActivity> activityRef;

    BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity activity) {
      activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // 0 selects the ignition bar blacklist. The activity comes from a weak reference, so it can
      // be null by the time of the click.
      updateBlacklist(activityRef.get(), 0);
      return true;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // NewShortcutDeleteClickListener
  /////////////////////////////////////////////////////////////////////////////
  // 登録済みショートカットの削除(Deleteメニュー).
  private class NewShortcutDeleteClickListener implements Preference.OnPreferenceClickListener {
    NewShortcutDeleteClickListener(PreferenceActivity activity) {
      new WeakReference<PreferenceActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      showAppListDialog();
      return true;
    }
  }
  
  /**
   * Application Entry
   */
  public class AppEntry {
    public String packageName;
    public CharSequence label;
    public Drawable icon;
  }
  
  /**
   * ブラックリスト選択ダイアログ用アプリ一覧, 選択状態.
   */
  private List<AppEntry> appEntries;
  /**
   * One flag per element of appEntries, read by the OK handler to build the stored list.
   */
  private List<Boolean> blacklistFlags;


/////////////////////////////////////////////////////////////////////////////
// Blacklist処理
/////////////////////////////////////////////////////////////////////////////

  // 登録済みショートカット項目.
  public class BlacklistEntry {
    public int appId;
    public BitmapDrawable icon;
    public CharSequence label;

    /**
     * An entry starts with no database id (-1), no icon and no label until a shortcut row fills
     * it.
     */
    BlacklistEntry() {
      appId  = -1;
      icon   = null;
      label  = null;
    }
  }

  // アプリリスト更新要求フラグ.
  private boolean autoStopRequested = false;

  // ブラックリスト設定ダイアログ表示.
  private void showBlacklistDialog(final Activity activity, final int target) {
    // アプリ一覧取得.
    appEntries = loadBlacklistedApps(target);

    // 全アプリリスト.
    ListView filteredAppLv = new ListView(context);
    AppListAdapter appAdapter = new AppListAdapter(context, appEntries);
    filteredAppLv.setAdapter(appAdapter);
    filteredAppLv.setItemsCanFocus(false);

    // ダイアログCreate.
    final AlertDialog dialog = new AlertDialog.Builder(context).create();

    // Title(アプリ選択更新ボタン配置).
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View titleView = inflater.inflate(R.layout.blacklist_applist_updatebtn_title, null);
    TextView title = (TextView) titleView.findViewById(R.id.ks_dialog_title);
    title.setText(R.string.blacklist_app_select);
    ImageView icon = (ImageView) titleView.findViewById(R.id.ks_dialog_title_icon);
    icon.setImageResource(R.drawable.arr_down_bluebk);
    icon.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The refresh icon closes this dialog and clears the app list update flag to 0. It then
        // marks a refresh request and rebuilds the list through updateBlacklist.
        dialog.dismiss();
        // アプリリスト更新フラグをクリア.
        SharedPreferences prefs = PreferenceManager.
            getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sidelauncher_blacklist_applist_db_update_flag", 0L);
        editor.commit();
        // Marks that the user asked for the app list to be rebuilt.
        autoStopRequested = true;
        updateBlacklist(activity, target);
      }
    });

    // OKリスナ.
    DialogInterface.OnClickListener okListener = new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        List<String> selectedBlackListApps = new ArrayList<String>();

        if (blacklistFlags != null) {
          // OKが押された時にPreferenceに書き込むべき文字列
          // (ブラックリストアプリ一覧, 表示用文字列)を生成.
          String settingValueString = "";
          String settingShowValueString = "";
          // blacklistFlags is indexed in step with appEntries, so flag i always refers to entry i.
          // Each checked entry appends a trailing comma: checking "a.b" and "c.d" stores
          // "a.b,c.d," and shows "A:a.b,B:c.d,".
          for (int clickedIndex=0; clickedIndex<blacklistFlags.size(); clickedIndex++) {

            boolean checkedValue = blacklistFlags.get(clickedIndex);
            if (checkedValue == true) {
              final String appName = appEntries.
                  get(clickedIndex) == null ? null : (String) appEntries.get(clickedIndex).label;
              final String packageName = appEntries.
                  get(clickedIndex) == null ? null : appEntries.get(clickedIndex).packageName;

              settingValueString += packageName + ",";
              settingShowValueString += appName + ":" + packageName + ",";
            }
          }

          SharedPreferences prefs = PreferenceManager.
              getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = prefs.edit();

          // Target 0 is the ignition bar and target 1 is the floating icon. Any other value writes
          // no list, but the enable and stop logic below still runs.
          if (target == 0) {
            editor.putString("sidelauncher_blacklist_ignition_bar_settings", settingValueString);
          } else if (target == 1) {
            editor.putString("sidelauncher_blacklist_floating_icon_settings", settingValueString);
          }
          editor.commit();

          // An empty value means no app was checked. The toast turns each comma into a line break,
          // so every chosen app gets its own line.
          if (!settingValueString.equals("")) {
            Toast.makeText(getApplicationContext(), settingShowValueString.replace(",", "\n"), Toast.LENGTH_SHORT).show();
            // ブラックリストアプリリストが選択された場合は、監視を起動.
            if (target == 0) {
              // The monitor is only started when the flag goes from off to on. If the flag was
              // already on, the change_blacklist intent below is what makes the monitor pick up
              // the new list.
              if (prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) == false) {
                editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", true);
                editor.commit();
                Intent intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                startService(intent);
              }
            } else if (target == 1) {
              if (prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false) == false) {
                editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", true);
                editor.commit();
                Intent intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                startService(intent);
              }
            }
          // ブラックリストアプリリストが選択されなかった場合は、
          // 監視が起動していたら停止.
          } else {
            if (target == 0) {
              editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
              editor.commit();
            } else if (target == 1) {
              editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
              editor.commit();
            }
            // 各ポップアップ起動系がどちらもONになっていなければ、ブラックリスト監視を停止させる.
            if (prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) == false
                && prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false) == false) {
              Intent intent = new Intent(context, MainService.class);
              intent.setAction("com.lansator.sublauncher.controller.MainService.stop_blacklist_monitor");
              startService(intent);
            }
          }
          // ブラックリスト監視アプリを変更.
          Intent intent = new Intent(context, MainService.class);
          intent.setAction("com.lansator.sublauncher.controller.MainService.change_blacklist");
          startService(intent);
        }
        dialog.cancel();
      }
    };
    // CANCELリスナ.
    DialogInterface.OnClickListener cancelListener =  new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface di, int which) {
        di.cancel();
      }
    };

    // Only the OK and CANCEL buttons can close this dialog.
    dialog.setCancelable(false);
    dialog.setView(filteredAppLv);
    dialog.setCustomTitle(titleView);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), okListener);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
    dialog.show();
  }

  // 登録済みショートカット削除ダイアログ表示.
  private void showAppListDialog() {
    // Both lists are recreated on every call, so checks from an earlier dialog are not carried
    // over.
    items = new ArrayList();
    checkedStates = new ArrayList();
    ShortcutDatabase db = new ShortcutDatabase(context);
    db.open();
    Cursor cursor = db.queryShortcuts();
    try {
      // A null or empty cursor skips the loop, leaving both lists empty.
      if (cursor != null && cursor.moveToFirst()) {
        int count = cursor.getCount();
        for (int i=0; i<count; i++) {
          int order = cursor.getInt(cursor.getColumnIndex("_id"));
          String name = cursor.getString(cursor.getColumnIndex("app_name"));
          String intent = cursor.getString(cursor.getColumnIndex("intent"));
          byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon"));

          BitmapDrawable icon = null;
          if (blob != null) {
            BitmapFactory.Options options 
              = new BitmapFactory.Options();
            // Bitmap変換.
            Bitmap bitmap = null;
            try {
              // An OutOfMemoryError while decoding is swallowed after a gc hint. The row is still
              // listed, just without an icon.
              bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
            } catch(OutOfMemoryError e) {
              System.gc();
              bitmap = null;
            }
            if(bitmap != null) {
              icon = new BitmapDrawable(bitmap);
              int width = icon.getBitmap().getWidth();
              int height = icon.getBitmap().getHeight();
              // The bounds are set to the bitmap's own size, so the icon draws at its decoded
              // dimensions.
              icon.setBounds(0, 0, width, height);
            }
          }

          try {
            if (intent != null) {
              // This only checks that the stored intent parses. A malformed URI is logged and the
              // row is still listed.
              Intent.parseUri(intent, 0);
            }
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }

          BlacklistEntry item = new BlacklistEntry();
          item.appId = order;
          item.label = name;
          item.icon = icon;
          items.add(item);
          // items and checkedStates grow together, one element per cursor row. The select-all,
          // unselect-all and delete handlers rely on the indexes matching.
          checkedStates.add(false);

          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    db.close();


    ListView listView = new ListView(context);

    // Before Honeycomb the list gets a white background and a transparent cache color hint, so it
    // stays white while scrolling.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      listView.setBackgroundColor(0xffffffff);
      listView.setCacheColorHint(0x00000000);
    }

    AppEntryAdapter appAdapter = new AppEntryAdapter(context, items);

    LinearLayout selectBtn = new LinearLayout(getApplicationContext());
    LayoutInflater inflater2 = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View header = inflater2.inflate(R.layout.desktop_applist_header, listView, false);
    Button selectAllBtn = (Button)header.findViewById(R.id.desktop_applist_header_selectall);
    Button unselectAllBtn = (Button)header.findViewById(R.id.desktop_applist_header_unselectall);

    TextView scTextView = (TextView)header.findViewById(R.id.desktop_applist_header_text);    
    scTextView.setText(R.string.existing_shortcut_select_msg);
    scTextView.setTextColor(Color.GRAY);
    selectAllBtn.setText(R.string.desktop_select_all);
    selectAllBtn.setTextColor(Color.BLACK);
    unselectAllBtn.setText(R.string.desktop_unselect_all);
    unselectAllBtn.setTextColor(Color.BLACK);

    unselectAllBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (checkedStates != null) {
          int stateCount = checkedStates.size();
          for (int i=0; i<stateCount; i++) {
            checkedStates.set(i, false);
          }
          if(appAdapter != null)
            appAdapter.notifyDataSetChanged();
        }
      }
    });
    selectAllBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (checkedStates != null) {
          int stateCount = checkedStates.size();
          for (int i=0; i<stateCount; i++) {
            checkedStates.set(i, true);
          }
          if(appAdapter != null)
            appAdapter.notifyDataSetChanged();
        }
      }
    });

    // The header is added before setAdapter, which older ListView versions require. Select-all and
    // unselect-all live in this header, not in the adapter.
    listView.addHeaderView(header);
    listView.setAdapter(appAdapter);
    listView.setItemsCanFocus(false);

    // CANCELリスナ.
    DialogInterface.OnClickListener cancelListener =  new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(false);
    builder.setView(listView);
    // The listener is left null here and replaced after show(), because getButton only returns the
    // button once the dialog is shown. With its own listener, a click with nothing checked leaves
    // the dialog open.
    builder.setPositiveButton(R.string.delete, null);
    builder.setNegativeButton(R.string.cancel, cancelListener);

    final AlertDialog dialog = builder.show();
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // With no registered shortcuts there is nothing to delete, so the Delete button is hidden.
    if (items.size() == 0) {
      button.setVisibility(View.GONE);
    }
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        boolean isCheckAny = false;
        if (checkedStates != null) {
          for (int i=0; i<checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
              isCheckAny = true;
            }
          }
        }
        // Nothing is checked, so the dialog stays open and no confirmation is asked.
        if (!isCheckAny) {
          return;
        }

        DialogInterface.OnClickListener positiveListener =  new  DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog2, int which) {
            // Both the list dialog and the confirmation are closed before the rows are deleted.
            dialog.dismiss();
            dialog2.dismiss();

            if (checkedStates != null) {
              ShortcutDatabase db = new ShortcutDatabase(context);
              db.open();
              // All checked rows are deleted in one transaction. Index i in checkedStates matches
              // index i in items.
              db.beginTransaction();
              for (int i=0; i<checkedStates.size(); i++) {
                if (checkedStates.get(i)) {
                  BlacklistEntry item = (BlacklistEntry)items.get(i);
                  // -1 is the BlacklistEntry default and stands for no database row, so it is
                  // skipped.
                  if (item.appId != -1) {
                    db.deleteShortcut(item.appId);
                  }
                }
              }
              db.setTransactionSuccessful();
              db.endTransaction();
              db.close();
              Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
            }
          }
        };

        DialogInterface.OnClickListener negativeListener =  new  DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog2, int which) {
            dialog2.dismiss();
          }
        };

        DialogInterface.OnCancelListener cancelListener =  new  DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog2) {
            dialog2.dismiss();
          }
        };

        AlertDialog deleteDialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.delete)+"?")
                .setPositiveButton(getString(2131558970), positiveListener)
                .setNegativeButton(getString(2131558583), negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
      }
    });
  }

  // アイコン取得元の選択.
  private void showIconSourceDialog(final int target) {
    AlertDialog.Builder source_dlg = new AlertDialog.Builder(this);
    source_dlg.setTitle(getString(R.string.select_icon_source));
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    adapter.add(getString(R.string.browse_image));
    adapter.add(getString(R.string.edit_icon_by_cropper));
    adapter.add(getString(R.string.pick_up_installed_icon_img));
    adapter.add(getString(R.string.pick_up_applications_apk_icon_img));
    adapter.add(getString(R.string.pick_up_shortcut_icon_img));
    ListView listView = new ListView(getApplicationContext());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      listView.setBackgroundColor(0xffffffff);
      listView.setCacheColorHint(0x00000000);
    }
    listView.setAdapter(adapter);
    source_dlg.setPositiveButton(getString(R.string.cancel), new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int whichButton){
        dialog.dismiss();
      } 
    } ); 
    source_dlg.setCancelable(true);
    source_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    final AlertDialog dlg = source_dlg.create();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(final AdapterView<?> parent,final View view,final int position,final long id) { 
        // The positions follow the order of adapter.add above, from 0 (browse) to 4 (shortcut
        // icon).
        switch (position) {
          case 0: 
            Intent browse = new Intent();
            browse.setType("image/*"); 
            browse.setAction(Intent.ACTION_GET_CONTENT); 
            // Browse and crop pass target unchanged, 501 to 504. The three pickers below use
            // target + 10, so their results come back under different request codes.
            startActivityForResult(browse, target); 
            break;
          case 1:
            Intent crop = new Intent();
            crop.setClass(context, CropImagePickerActivity.class);
            startActivityForResult(crop, target); 
            break;
          case 2:
            Intent pickup = new Intent();
            pickup.setClass(context, ApplicationIconPickerActivity.class);
            // 501 to 504 map to 511 to 514. Any other target leaves -1, and a negative request
            // code returns no result.
            int requestCode2 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode2 = 511;
            } else if (target == 502) {
              requestCode2 = 512;
            } else if (target == 503) {
              requestCode2 = 513;
            } else if (target == 504) {
              requestCode2 = 514;
            }
            startActivityForResult(pickup, requestCode2);
            break;
          case 3:
            Intent extract = new Intent();
            extract.setClass(context, ApplicationExtractImagePickerActivity.class);
            int requestCode3 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode3 = 511;
            } else if (target == 502) {
              requestCode3 = 512;
            } else if (target == 503) {
              requestCode3 = 513;
            } else if (target == 504) {
              requestCode3 = 514;
            }
            startActivityForResult(extract, requestCode3);
            break;
          case 4:
            Intent shortcut = new Intent();
            shortcut.setClass(context, ShortcutIconPickerActivity.class);
            int requestCode4 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode4 = 511;
            } else if (target == 502) {
              requestCode4 = 512;
            } else if (target == 503) {
              requestCode4 = 513;
            } else if (target == 504) {
              requestCode4 = 514;
            }
            startActivityForResult(shortcut, requestCode4);
            break;
        }
        // The source dialog closes after any choice, once the chosen activity has been started.
        dlg.dismiss();
      }
    });
    dlg.setView(listView);
    dlg.show();      
  }
}
