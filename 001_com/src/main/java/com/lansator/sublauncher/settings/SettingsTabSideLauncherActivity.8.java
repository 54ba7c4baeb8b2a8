package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import com.lansator.sublauncher.sidelauncher.RestartActivity;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * Preference screen for the side launcher; it registers as a shared-preference listener, which the
 * restore path turns off before writing preferences.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private class NewShortcutDeleteClickListener implements Preference.OnPreferenceClickListener {

        NewShortcutDeleteClickListener(PreferenceActivity activity) {
            new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference pref) {
            showAppListDialog();
            return true;
        }
    }

    /**
     * Passes the weakly held activity and mode 1 to updateBlacklist on the enclosing instance.
     */
    private class ActivityPromptClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;
        ActivityPromptClickListener(SettingsTabSideLauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference pref) {
            SettingsTabSideLauncherActivity.this.updateBlacklist(activityRef.get(), 1);
            return true;
        }
    }

    /**
     * Static with a weak reference, so a preference keeping this listener does not keep the
     * activity reachable.
     */
    private static class PageNameChangeClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        PageNameChangeClickListener(SettingsTabSideLauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(activityRef.get().getApplicationContext(), PageNameChangeActivity.class);
            activityRef.get().startActivity(intent);
            return true;
        }
    }

    /**
     * Indexed by adapter position in step with items; the checkbox listener overwrites entries in
     * place, so the list is never grown here.
     */
    List<Boolean> checkedStates;
    public class AppEntry {
        public CharSequence label;
        public Drawable icon;
        public String packageName;
    }

    static class ViewHolder2 {
        TextView labelView;
        ImageView iconView;
        CheckBox checkBox;
    }

    Context context;
    /**
     * Tapping anywhere on the row toggles the checkbox, which in turn fires the listener set in
     * getView.
     */
    class CheckableItemView extends LinearLayout {
        private CheckBox checkBox;

        public CheckableItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater
                    .inflate(R.layout.list_item, this, false);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            view.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    checkBox.setChecked(!checkBox.isChecked());
                }});
            addView(view);
        }
    }
    public class AppEntryAdapter extends ArrayAdapter<AppEntry> {

        public AppEntryAdapter(Context context, List<AppEntry> objects) {
            super(context, 0, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder2 holder;
            View view = null;

            if (convertView == null) {
                // Built from the activity's context field, not the context passed to the adapter,
                // so that field must be set before the list is shown.
                view = new CheckableItemView(context);

                // Creates a ViewHolder and stores references to the child views
                // we want to bind data to.
                holder = new ViewHolder2();
                holder.labelView = (TextView) view.findViewById(R.id.label);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

                view.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                view = convertView;
                holder = (ViewHolder2) view.getTag();
            }

            // Icon edge is 50 × scaledDensity pixels, truncated, e.g. 2.625 × 50 = 131.25 gives
            // 131; scaledDensity also follows the user's font scale.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            float dipValue = (float) (metrics.scaledDensity * 50);
            int iconSize = (int) dipValue;

            holder.iconView.setAdjustViewBounds(true);
            holder.iconView.setMaxWidth(iconSize);
            holder.iconView.setMaxHeight(iconSize);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Defaults for a null entry: an empty label and, further down, the launcher icon.
            String label = "";
            Drawable icon = null;

            // Bind the data efficiently with the holder.
            if ( position < items.size()) {
                BlacklistEntry item = null;
                // Rows are bound from items, not from the list given to the constructor; every
                // element must be a BlacklistEntry or this cast throws.
                item = (BlacklistEntry)items.get(position);
                if( item != null) {
                    label = item.label.toString();
                    icon = item.icon;
                }
                // Falls back to the launcher icon when the entry is null or has no icon.
                if( icon == null){
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    icon = new BitmapDrawable(b);
                }
                holder.labelView.setText(label);
                holder.iconView.setImageDrawable(scaleIcon(icon, 1.85f));
                // The position travels on the checkbox tag because a recycled row's listener must
                // read the position it is bound to now, not one captured earlier.
                holder.checkBox.setTag(Integer.valueOf(position));
                // The listener is replaced before setChecked below, so the state written back goes
                // to this row's position and not to the one the recycled view showed before.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        CheckBox cb = (CheckBox) buttonView;
                        int position = ((Integer) cb.getTag()).intValue();
                        checkedStates.set(position, Boolean.valueOf(isChecked));

                    }
                });

                // Checkbox
                boolean checked = (checkedStates.get(position)).booleanValue();
                // checkedStates must hold an entry for every position in items, or get throws.
                holder.checkBox.setChecked(checked);
            }
            return view;
        }
    }
    /**
     * appId stays -1 until an id is assigned.
     */
    public class BlacklistEntry {
        public CharSequence label;
        public BitmapDrawable icon;
        public int appId = -1;
    }


    /**
     * Raw list; getView expects every element to be a BlacklistEntry.
     */
    ArrayList items = null;

    /**
     * Shows the backup folder path, creating the folder first if it is missing.
     */
    private static class StoragePathClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<PreferenceActivity> activityRef;
        StoragePathClickListener(PreferenceActivity internalPreferGeneral) {
            this.activityRef = new WeakReference<>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // From API 23 on, without the grant the user is sent to
            // RequestStoragePermissionActivity and nothing else happens on this click.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.a_2.a(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    // NEW_TASK plus REORDER_TO_FRONT brings an existing instance forward instead
                    // of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            // The shown path is the external storage root plus the package name, e.g. root
            // /storage/emulated/0 gives /storage/emulated/0/<package name>.
            String dbPath = Environment.getExternalStorageDirectory().getPath();
            dbPath = dbPath + "/" + activityRef.get().getPackageName();
            File file = new File(dbPath);
            // An existing directory is shown as-is; if mkdirs fails, the error text replaces the
            // path in the same dialog.
            if (!file.exists()) {
                if(file.mkdirs()) {
                }
                else{
                    dbPath = "Error... Check/ensure storage permission enabled.";
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setMessage(dbPath)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return true;
        }
    }

    /**
     * Restores database, images, shortcuts and preferences from external storage after a
     * confirmation, then restarts through RestartActivity.
     */
    private static class ResetDatabaseClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<PreferenceActivity> activityRef;
        ResetDatabaseClickListener(PreferenceActivity internalPreferGeneral) {
            this.activityRef = new WeakReference<>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.a_2.a(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setMessage( R.string.sidelauncher_revert_db_confirm)
                    .setCancelable(false)
                    .setPositiveButton( R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The confirmation closes before the restore starts, so the
                                    // toast is the only result shown.
                                    dialog.cancel();
                                    boolean database_restored = false;
                                    boolean images_restored = false;
                                    boolean prefs_restored = false;
                                    // Steps run in this order and the first exception skips all
                                    // later ones; a step that already returned true still reports
                                    // success, and the rest keep their false defaults.
                                    try {
                                        database_restored = RegisteredAppDbHelper.copySdToDb(activityRef.get());
                                        images_restored = restoreImagesFromSd(activityRef.get());
                                        // The shortcut restore result is not captured, so it never
                                        // shows up in the message.
                                        ShortcutDatabase.restoreDbFromSd(activityRef.get());
                                        // The listener is removed before preferences are restored
                                        // so the restored keys do not fire this activity's
                                        // onSharedPreferenceChanged; the cast needs the held
                                        // activity to implement the listener interface.
                                        activityRef.get().getPreferenceScreen().getSharedPreferences().
                                                unregisterOnSharedPreferenceChangeListener(
                                                        (SharedPreferences.OnSharedPreferenceChangeListener) activityRef.get());
                                        prefs_restored = PrefsBackup.restorePreferences(activityRef.get());
                                    } catch (IOException e) {
                                    } catch (InvalidKeyException e) {
                                    } catch (NoSuchAlgorithmException e) {
                                    } catch (NoSuchPaddingException e) {
                                    } catch (ClassNotFoundException e) {
                                    }

                                    StringBuilder message = new StringBuilder();
                                    message.append((database_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_db_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_db_error));
                                    message.append("\n\n");
                                    message.append((images_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_image_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_image_error));
                                    message.append("\n\n");
                                    message.append((prefs_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_restore_shared_prefs_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_shared_prefs_error));

                                    message.append("\n\n");
                                    message.append(activityRef.get().getResources().getString( R.string.sidelauncher_revert_require_restart));

                                    Toast.makeText(activityRef.get(), message.toString(),
                                            Toast.LENGTH_LONG).show();

                                    Context ctx = activityRef.get();
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

                                    SharedPreferences.Editor editor = sp.edit();
                                    // Zeroing the update counters and raising the updated flags
                                    // makes the launcher reread app lists, database and background
                                    // after the restore.
                                    editor.putLong("sidelauncher_applist_db_update_flag", 0);
                                    editor.putLong("sidelauncher_blacklist_applist_db_update_flag",
                                            0);
                                    editor.putBoolean("sidelauncher_db_updated_flag", true);
                                    editor.putBoolean("sidelauncher_background_image_update_flag", true);
                                    editor.putBoolean("start_settings_page_at_service_restart",
                                            true);

                                    // commit() writes synchronously, so the reset flags are stored
                                    // before the reloads and the delayed restart below run.
                                    editor.commit();
                                    MainService.loadIgnitionBarItems(activityRef.get());
                                    MainService.loadFloatingIconConfig(activityRef.get());
                                    MainService.loadPreviousAppItem(activityRef.get());
                                    loadBackgroundImages(activityRef.get());
                                    // The Handler binds to the thread running the dialog click;
                                    // the restart fires 3000 ms after the summary toast is shown.
                                    Handler handler=new Handler();
                                    Runnable runnable =new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(activityRef.get(), RestartActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activityRef.get().startActivity(intent);
                                        };
                                    };
                                    handler.postDelayed(runnable, 3000);
                                }
                            })
                    .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }

    /**
     * Backs up database, images, shortcuts and preferences to external storage after a
     * confirmation.
     */
    private static class CheckDatabaseClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<Activity> activityRef;
        CheckDatabaseClickListener(Activity internalPreferGeneral) {
            this.activityRef = new WeakReference<Activity>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.a_2.a(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());

            builder.setMessage( R.string.sidelauncher_backup_db_confirm)
                    .setCancelable(false)
                    .setPositiveButton( R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    boolean database_backedup = false;
                                    boolean images_backedup = false;
                                    boolean shortcuts_backedup = false;
                                    boolean prefs_backedup = false;
                                    try {

                                        // Same all-or-stop order as the restore: an exception
                                        // skips the remaining backups and leaves their flags
                                        // false.
                                        database_backedup = RegisteredAppDbHelper.copyDbToSd(activityRef.get());
                                        images_backedup = backupImagesToSd(activityRef.get());
                                        // Unlike the other three results, the shortcut result is
                                        // left out of the toast, but it still counts toward
                                        // refreshing the revert preference below.
                                        shortcuts_backedup = ShortcutDatabase.backupDbToSd(activityRef.get());
                                        prefs_backedup = PrefsBackup.backupPreferences(activityRef.get());

                                    } catch (IOException e) {
                                    } catch (NoSuchAlgorithmException e) {
                                    } catch (NoSuchPaddingException e) {
                                    } catch (InvalidKeyException e) {
                                    }

                                    StringBuilder message = new StringBuilder();
                                    message.append((database_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_db_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_db_error));
                                    message.append("\n\n");
                                    message.append((images_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_image_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_image_error));
                                    message.append("\n\n");
                                    message.append((prefs_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_shared_prefs_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_shared_prefs_error));

                                    Toast.makeText(activityRef.get(), message.toString(),
                                            Toast.LENGTH_LONG).show();
                                    // The revert preference is refreshed only if at least one
                                    // backup step succeeded; the cast requires the held activity
                                    // to be a PreferenceActivity.
                                    if (( database_backedup) || (images_backedup) || (prefs_backedup) || (shortcuts_backedup)) {
                                        ((PreferenceActivity)activityRef.get()).findPreference( "sidelauncher_revert_db_from_sd").setEnabled(
                                                RegisteredAppDbHelper.hasBackupOnSd(activityRef.get()));
                                    }
                                }
                            })
                    .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Opens the gesture editor for the clicked preference, identified only by its key.
     */
    private static class GestureSettingsClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<Activity> activityRef;
        GestureSettingsClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The index tells the bar (or launcher tile) and the gesture, and is also the request code
            int index = -1;
            // The index encodes bar and gesture: 1000 + 100 × (bar − 1) + gesture (1 scroll
            // horizontal through 6 long press), e.g. bar 3 double tap is 1000 + 200 + 5 = 1205;
            // launcher tile flicks use 2001 and 2002. The extra key is spelled "igniation_bar" and
            // has to match what the receiving activity reads.
            if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_scroll_horizontal")) {
                index = 1001;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar_gesture_scroll_down")) {
                index = 1002;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_scroll_up")) {
                index = 1003;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_single_tap")) {
                index = 1004;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar_gesture_double_tap")) {
                index = 1005;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_long_press")) {
                index = 1006;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_scroll_horizontal")) {
                index = 1101;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar2_gesture_scroll_down")) {
                index = 1102;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_scroll_up")) {
                index = 1103;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_single_tap")) {
                index = 1104;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar2_gesture_double_tap")) {
                index = 1105;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_long_press")) {
                index = 1106;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_scroll_horizontal")) {
                index = 1201;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar3_gesture_scroll_down")) {
                index = 1202;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_scroll_up")) {
                index = 1203;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_single_tap")) {
                index = 1204;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar3_gesture_double_tap")) {
                index = 1205;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_long_press")) {
                index = 1206;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_scroll_horizontal")) {
                index = 1301;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar4_gesture_scroll_down")) {
                index = 1302;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_scroll_up")) {
                index = 1303;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_single_tap")) {
                index = 1304;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar4_gesture_double_tap")) {
                index = 1305;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_long_press")) {
                index = 1306;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_launcher_tile_gesture_flick_down")) {
                index = 2001;
                intent.putExtra("igniation_bar", false);
                // Launcher tile entries pass false for both floating_icon and igniation_bar.
                intent.putExtra("floating_icon", false);
            } else if (preference.getKey().equals("sidelauncher_launcher_tile_gesture_flick_up")) {
                index = 2002;
                intent.putExtra("igniation_bar", false);
                intent.putExtra("floating_icon", false);
            }
            // A key not listed above starts nothing, yet the click is still reported as handled.
            if (index != -1) {
                intent.putExtra("index", index);
                // The index doubles as the request code, so the result comes back tagged with the
                // gesture that was edited.
                activityRef.get().startActivityForResult(intent, index);
            }
            return true;
        }
    }
}
