/*
 * Lets the user pick a shortcut for one launcher slot and stores it in the "registered_app" table
 * under that slot's number, taken from the launching intent's "index" extra. onCreate collects the
 * activities that answer ACTION_CREATE_SHORTCUT and the shortcuts already stored through
 * ShortcutDatabase, works out an icon size and sorts both lists. onResume shows a managed dialog
 * whose ShortcutAdapter lists the creators first and the stored shortcuts after them, so a clicked
 * position maps back to one of the two lists. Picking a creator launches it for a result, which
 * onActivityResult passes to saveShortcutFromIntent. Picking a stored entry offers to register it
 * again under this slot or to delete its row. The shortcutPending flag keeps onPause from
 * finishing the activity while a creator is open.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * ショートカットを作成するクラス
 *  ・ショートカット作成に対応したアプリを選択し、作成されたショートカットをDBに登録する。
 *  ・登録済みのショートカットを選び直したり、削除したりすることもできる。
 */
public class ShortCutDialogActivity extends Activity {

    /**
     * One row read from the shortcut database in onCreate. icon is null when the blob is missing
     * or cannot be decoded, intent is null when the stored URI cannot be parsed, and rowId holds
     * the _id column; the delete handler skips any entry still at the default -1.
     */
    public class RegisteredApp {
        public CharSequence label;
        public Intent intent;
        public BitmapDrawable icon;
        public int rowId = -1;

    }

    // ショートカット作成に対応したアクティビティ
    List<ResolveInfo> resolvers;

    // ロード済みのショートカット
    private ArrayList<RegisteredApp> registeredApps;

    /**
     * Set to the activity itself in onCreate, so the dialogs, toasts and database helpers built
     * from it get an activity context.
     */
    private Context appContext;

    /**
     * Created in createAppDialog each time the picker dialog is built.
     */
    private ShortcutAdapter adapter;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private final static int SHORTCUT_RESOLVER = 0x200;
    /**
     * Id of the managed picker dialog, shared by showDialog, onCreateDialog and
     * dismissDialogSafely.
     */
    private final static int DIALOG_PICK_SHORTCUT = 1;

    /**
     * Slot number from the "index" extra, or -1 if it is absent; it is both the local_index key of
     * the saved row and the "db_register_index" extra added to the saved intent.
     */
    private int localIndex = -1;
    /**
     * True from the moment a creator activity is launched until onActivityResult runs; while it is
     * true, onPause does not finish the activity.
     */
    private boolean shortcutPending = false;
    /**
     * Fallback icon for a save: the picked creator's app icon, or the stored entry's icon when an
     * entry is registered again.
     */
    private BitmapDrawable selectedIcon = null;
    /**
     * Fallback label for a save; only the re-register button sets it, so for a new shortcut it
     * stays null.
     */
    private String selectedLabel = null;
    /**
     * From the "isFromTile" extra; when it is true, onDestroy restarts the tile service.
     */
    private boolean fromTile = false;

    /**
     * Target icon size in pixels, worked out in onCreate before the dialog and its adapter exist;
     * the adapter only scales when both values are above zero.
     */
    int iconWidth, iconHeight;


    /**
     * ショートカットリストのアダプタ
     */
    public class ShortcutAdapter extends BaseAdapter {

        // ListView のアイテムのデータクラス
        public class ListItem {
            /**
             * May be null for a stored entry whose icon failed to decode; the row then shows its
             * text with no drawable.
             */
            public final Drawable icon; // アイコン
            public final CharSequence label; // ラベル

            public ListItem(String label, BitmapDrawable icon, int index) {
                this.label = label;
                if (icon != null) {
                    this.icon = icon;
                } else {
                    this.icon = null;
                }
            }
        }

        private final LayoutInflater inflater;
        /**
         * Creator rows come first, in resolver order, then stored rows; a position in this list is
         * the which value that itemClickListener receives.
         */
        private final ArrayList<ListItem> items = new ArrayList<ListItem>();

        //
        // コンストラクタ
        //
        public ShortcutAdapter(Context context) {
            // Builds every row at once on the calling thread, loading, flattening and scaling each
            // creator's icon, so the cost grows with the number of installed shortcut creators.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Resources r = context.getResources();
            PackageManager manager = getPackageManager();
            ListItem item;
            {
                BitmapDrawable icon = null;

                // packageName, label, icon 取得
                int count = 0;
                if (resolvers != null) {
                    for (ResolveInfo resolve : resolvers) {
                        ActivityInfo activityInfo = resolve.activityInfo;

                        String label = null;
                        String packageName = null;
                        if (activityInfo != null) {
                            label = activityInfo.loadLabel(manager).toString();
                            packageName = activityInfo.packageName;
                        }

                        Drawable d = null;

                        // On API 26 and later the icon is the whole application's icon, looked up
                        // by package, not the creator activity's own icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
                            try {
                                d = manager.getApplicationIcon(packageName);

                                // アダプティブアイコンの場合はビットマップを生成
                                if (d instanceof AdaptiveIconDrawable) {

                                    // The background goes first in the layer array so the
                                    // foreground is drawn over it when the two layers are
                                    // flattened.
                                    Drawable[] layers = {((AdaptiveIconDrawable) d).getBackground(), ((AdaptiveIconDrawable) d).getForeground() };

                                    d = new LayerDrawable(layers);
                                    // The canvas is sized to the layered drawable's intrinsic
                                    // size; the bitmap is then cropped by ImageCropper, and the
                                    // uncropped source bitmap is recycled.
                                    Bitmap mutableBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(mutableBitmap);
                                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    d.draw(canvas);
                                    Bitmap croppedBitmap = ImageCropper.cropBitmap(mutableBitmap);
                                    mutableBitmap.recycle();
                                    d = new BitmapDrawable(appContext.getResources(), croppedBitmap);
                                }
                            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                                d = null;
                            }
                        } else {
                            // Before API 26 the activity's own icon is used, and running out of
                            // memory while loading it also counts as having no icon.
                            try {
                                if (activityInfo != null) {
                                    d = activityInfo.loadIcon(manager);
                                }
                            } catch (OutOfMemoryError e) {
                                d = null;
                            }
                        }

                        // Any drawable that is not a BitmapDrawable is treated as having no icon
                        // and gets the blank icon.
                        if (d instanceof BitmapDrawable) {
                            icon = (BitmapDrawable) d;
                        } else {
                            icon = null;
                        }

                        // アイコンが無い場合はブランク画像を設定しておく。
                        if (icon == null) {
                            Bitmap blank_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_empty);
                            icon = new BitmapDrawable(blank_icon);
                        }

                        // スケーリング
                        if (icon != null) {
                            int width = icon.getIntrinsicWidth();
                            int height = icon.getIntrinsicHeight();

                            int scaledWidth = ShortCutDialogActivity.this.iconWidth;
                            int scaledHeight = ShortCutDialogActivity.this.iconHeight;

                            // Keeps the aspect ratio: the longer side takes the target size and
                            // the other side is scaled down. With a 100x100 target and a 200x100
                            // icon, ratio is 2.0, so scaledHeight becomes 50 and the bitmap is
                            // 100x50; a square icon keeps 100x100.
                            if (scaledWidth > 0 && scaledHeight > 0) {
                                float ratio = width / (float) height;
                                if (width > height) {
                                    scaledHeight = (int) (scaledWidth / ratio);
                                } else if (height > width) {
                                    scaledWidth = (int) (scaledHeight * ratio);
                                }

                                // An opaque icon can use RGB_565, which has no alpha; any other
                                // icon keeps alpha with ARGB_8888.
                                final Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
                                        icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                                : Bitmap.Config.RGB_565);
                                final Canvas canvas = new Canvas(bitmap);
                                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                                // The icon's bounds are saved and put back after drawing, so the
                                // drawable is left as it was found, even though it was stretched
                                // to the target size for the draw.
                                final Rect outRect = new Rect();
                                outRect.set(icon.getBounds());
                                icon.setBounds(0, 0, scaledWidth, scaledHeight);
                                icon.draw(canvas);
                                icon.setBounds(outRect);
                                icon = new BitmapDrawable(bitmap);
                            }
                        }

                        item = new ListItem(label, icon, count);
                        items.add(item);
                        ++count;
                    }
                }

                // Registered packages from database
                String tmp_label = null;
                BitmapDrawable tmp_icon = null;
                // Numbering carries on after the creator rows, so stored entry k sits at position
                // resolvers.size() + k, which is how the click handler finds it again.
                int registerdPageIndex = resolvers.size();
                if (registeredApps != null) {
                    for (RegisteredApp app : registeredApps) {
                        if (app != null) {
                            tmp_label = app.label != null ? app.label.toString() : null;
                            tmp_icon = app.icon;
                            item = new ListItem(tmp_label, tmp_icon, registerdPageIndex);
                            items.add(item);
                            ++registerdPageIndex;
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, since rows have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            View v = convertView;
            if (v == null) {
                // A recycled row view is reused, and sl_menu_item_shortcut is inflated only when
                // there is none.
                v = inflater.inflate(R.layout.sl_menu_item_shortcut, parent,
                        false);
            }

            TextView textView = (TextView) v.findViewById(R.id.list_item_name);

            textView.setTag(item);
            textView.setText(item.label);

            // The icon sits to the left of the label at its intrinsic size; for scaled icons this
            // is the target size worked out in onCreate.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null,
                    null, null);
            TextView text2View = (TextView) v.findViewById(R.id.display_count);
            // Every row is drawn with black text, and the second text view in the layout is always
            // hidden.
            textView.setTextColor(Color.BLACK); // overrides text color to black
            text2View.setVisibility(View.GONE);
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Defers to BaseAdapter, which reports every row as enabled, so creator rows and
            // stored rows can all be clicked.
            return super.isEnabled(position);
        }
    }

    //

    /**
     * ダイアログキャンセル時のリスナ
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // The activity exists only to host this dialog, so cancelling the dialog also ends the
        // activity.
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissDialogSafely();
            finish();
        }
    };

    /**
     * ダイアログ dismiss 時のリスナ
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        // Does nothing; finishing is left to the cancel listener and the button handlers.
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * リスト項目選択（クリック）時のリスナ
     */
    public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        // which is an adapter position. Positions below resolvers.size() launch a creator; the
        // others open the options for a stored shortcut.
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // ダイアログの消去
            dismissDialogSafely();

            // 新しいショートカットを選択した場合
            if (which < resolvers.size()) {
                // resolvers has the same sorted order the adapter used to build its rows, so the
                // index picks the creator whose row was tapped.
                ResolveInfo info = resolvers.get(which);
                if (info != null) {
                    // ショートカットの生成
                    ActivityInfo activityInfo = info.activityInfo;

                    String packageName = null;
                    String activityName = null;

                    PackageManager p = getPackageManager();

                    if (activityInfo != null) {
                        packageName = activityInfo.packageName;
                        activityName = activityInfo.name;
                    }

                    // The intent is made explicit for the chosen creator; if either name is
                    // missing it stays implicit, and the system resolves it.
                    Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    if (packageName != null && activityName != null)
                    {
                        intent.setClassName(packageName, activityName);
                    }

                    // A failed launch only shows a toast; the icon lookup and the pending flag
                    // below still run.
                    try {
                        startActivityForResult(intent, SHORTCUT_RESOLVER);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(appContext, "ActivityNotFound", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        Toast.makeText(appContext, "SecurityException", Toast.LENGTH_SHORT).show();
                    }

                    // The icon is loaded the same way as in the adapter, but without scaling, and
                    // is kept in selectedIcon as the fallback in case the creator's result carries
                    // no icon bitmap.
                    Drawable d = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
                        try {
                            d = p.getApplicationIcon(packageName);

                            // アダプティブアイコンの場合はビットマップを生成
                            if (d instanceof AdaptiveIconDrawable) {

                                Drawable[] layers = {((AdaptiveIconDrawable) d).getBackground(), ((AdaptiveIconDrawable) d).getForeground() };

                                d = new LayerDrawable(layers);
                                Bitmap mutableBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(mutableBitmap);
                                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                d.draw(canvas);
                                Bitmap croppedBitmap = ImageCropper.cropBitmap(mutableBitmap);
                                mutableBitmap.recycle();
                                d = new BitmapDrawable(appContext.getResources(), croppedBitmap);
                            }
                        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                            d = null;
                        }
                    } else {
                        try {
                            if (activityInfo != null) {
                                d = activityInfo.loadIcon(p);
                            }
                        } catch (OutOfMemoryError e) {
                            d = null;
                        }
                    }

                    if (d instanceof BitmapDrawable)
                        selectedIcon = (BitmapDrawable) d;
                    else
                        selectedIcon = null;
                    // Without activity info there is nothing to tie an icon to, so no fallback
                    // icon is kept.
                    if (activityInfo == null) selectedIcon = null;

                    // 結果待ちの間は onPause で終了しないようにフラグを立てる
                    shortcutPending = true;


                }
            }
            //登録済みのショートカットを選択した場合
            else if (which >= resolvers.size()) {
                // 登録済みページのインデックス
                final int registerdPageIndex = which - resolvers.size();
                // Relies on registeredApps keeping the sort order it had when the adapter built
                // its rows.
                final RegisteredApp registeredApp = registeredApps.get(registerdPageIndex);

                if (registeredApp != null) {

                    // Opens a three-button dialog: the positive button saves this stored shortcut
                    // under the current slot, the negative button finishes, and the neutral button
                    // asks for confirmation before deleting the row.
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    AlertDialog alertDialog;

                    builder
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(getString(R.string.alert_delete_registered_facilities))
                            .setPositiveButton(getString(R.string.alert_delete_index),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                            // saveShortcut reads selectedLabel and selectedIcon,
                                            // so both must be set before it is called.
                                            selectedLabel = registeredApp.label != null ? registeredApp.label.toString() : null;
                                            selectedIcon = registeredApp.icon;
                                            // The stored intent object gets the current slot's
                                            // "db_register_index" extra before it is written; if
                                            // the stored URI could not be parsed, the intent is
                                            // null, nothing is saved and the activity just
                                            // finishes.
                                            saveShortcut(registeredApp.intent);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setNeutralButton(getString(R.string.alert_delete),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A second dialog confirms the delete, so one tap on
                                            // the small neutral button cannot remove a row.
                                            AlertDialog.Builder builder2nd = new AlertDialog.Builder(appContext);

                                            builder2nd
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(getString(R.string.alert_delete) + "?")
                                                .setPositiveButton(getString(R.string.alert_delete_index_2nd),
                                                new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();


                                                    // Only an entry read with a real _id is deleted. The
                                                    // delete runs inside a transaction on its own
                                                    // ShortcutDatabase connection, and the activity
                                                    // finishes only after the connection is closed.
                                                    int rowId = registeredApp.rowId;
                                                    if (rowId != -1) {
                                                        ShortcutDatabase shortcutDatabase = new ShortcutDatabase(appContext);
                                                        shortcutDatabase.open();
                                                        shortcutDatabase.beginTransaction();
                                                        shortcutDatabase.deleteShortcut(rowId);
                                                        shortcutDatabase.setTransactionSuccessful();
                                                        shortcutDatabase.endTransaction();
                                                        shortcutDatabase.close();

                                                        finish();
                                                    }
                                                }
                                                })
                                                .setNegativeButton(getString(R.string.no),
                                                new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                }
                                                })
                                            .show();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Backing out of the options dialog ends the activity, the
                                    // same as the picker's cancel.
                                    finish();
                                }
                            });

                    alertDialog = builder.create();
                    alertDialog.show();

                    // button3 is the AlertDialog's neutral button; it can only be looked up after
                    // show(), and its text is shrunk to 8 so the three labels fit.
                    Button middleButton = (Button) alertDialog.findViewById(android.R.id.button3);
                    middleButton.setTextSize(8.0f);

                }
            }
        }
    };

    /**
     * Starts MainService with the "start_tile" action and fixed extras: mode 0, launcher_page -2
     * and touch_index -2.
     */
    private void startTileService() {

        // サービスの開始
        Intent srvIntent = new Intent(getApplicationContext(), MainService.class);
        srvIntent.setAction("start_tile");
        srvIntent.putExtra("mode", 0);
        srvIntent.putExtra("launcher_page", -2);
        srvIntent.putExtra("touch_index", -2);
        startService(srvIntent);
    }


    /**
     * dismissDialog throws if the managed dialog was never shown, so errors are ignored and
     * callers can call this at any time.
     */
    private void dismissDialogSafely()
    {
        try {
            dismissDialog(DIALOG_PICK_SHORTCUT);
        }catch(Exception e)
        { /* do nothing */ }
    }

    // DBへの保存
    //
    @SuppressLint("ApplySharedPref")
    private void saveShortcut(Intent intent)
    {
        // Saves the intent of a stored entry again under localIndex, taking the label and icon
        // from selectedLabel and selectedIcon; the blank icon is used when no icon was picked.
        BitmapDrawable b = selectedIcon;
        Bitmap bitmap;

        if (b != null)
            bitmap = b.getBitmap();
        else
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_empty);
        String label = selectedLabel;
        // With a null intent nothing is written; the method skips straight to finish().
        if (intent != null) {
            // sideLauncherのインデックスを付け加える
            intent.putExtra("db_register_index", localIndex);

            // The slot extra is added before serializing, so the stored URI carries it; onCreate
            // reads it back with Intent.parseUri(..., 0).
            String tmpIntent = intent.toUri(0);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // アイコンのストリーム化
            byte[] icon = null;
            if (bitmap != null) {
                // PNG is lossless, so the quality value has no effect; the bytes are stored as the
                // icon blob.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                icon = bos.toByteArray();
            }

            ContentValues cv = new ContentValues();
            // 保存するフィールド:
            //   AppName
            //   Intent
            //   Icon
            //   visibleType: 0
            //   itemType: 0
            //   needConfirmation: 0 (no)
            //   needRelaunchTile: 0 (no)
            cv.put("app_name", label);
            cv.put("intent", tmpIntent);
            cv.put("icon", icon);
            cv.put("visible_type", 0);
            cv.put("item_type", 0);
            cv.put("needConfirmation", 0);
            cv.put("needRelaunchTile", 0);
            // local_index is the key for the update-or-insert below.
            cv.put("local_index", localIndex);


            RegisteredAppDbHelper helper = new RegisteredAppDbHelper(appContext);
            SQLiteDatabase db = null;

            try {
                try {
                    // If the database cannot be opened for writing, the method returns at once and
                    // skips the save, the toast, the flag and finish().
                    db = helper.getWritableDatabase();
                }
                catch (SQLiteException e1) {
                    return;
                }

                // 既にそのインデックスページのデータがあるかを検索
                String trackDate = String.valueOf(localIndex);
                Cursor c = null;
                try {
                    c = db.query(
                            "registered_app",
                            null,
                            "local_index = ?",
                            new String[] { trackDate }, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        // 既にデータがあれば、そのレコードを更新する。
                        db.update("registered_app", cv,
                                "local_index = ?", new String[] { trackDate });
                    } else {
                        // データが無ければ新規にインサートする。
                        db.insert("registered_app", null, cv);
                    }
                    // The saved label is put into the shortcut_saved message; a null label is
                    // formatted as "null".
                    Toast.makeText(appContext, appContext.getString(R.string.shortcut_saved, label), Toast.LENGTH_SHORT).show();
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = pref.edit();
                    // Sets a preference flag that the rows in registered_app have changed;
                    // commit() writes it synchronously, as the ApplySharedPref suppression allows,
                    // so it is on disk before the activity finishes.
                    editor.putBoolean("sidelauncher_db_updated_flag", true);
                    editor.commit();
                } finally {
                    // The cursor is closed even if the update or insert throws, and the outer
                    // finally then closes the helper and the database it opened.
                    if (c != null)
                        c.close();
                }

            } finally {
                if (helper != null)
                    helper.close();
            }

        }
        // ダイアログを閉じる。
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // The flag is cleared first, so any later pause will finish the activity again.
        super.onActivityResult(requestCode, resultCode, data);


        // 結果を受け取ったのでフラグを降ろす
        shortcutPending = false;

        // ショートカットの作成が成功したとき
        if (resultCode == RESULT_OK) {
            // Only the creator request is handled here; a RESULT_OK carrying any other request
            // code does nothing and does not finish.
            switch (requestCode) {
                case SHORTCUT_RESOLVER:
                    // resolve the intent
                    saveShortcutFromIntent(data, null);
                    break;
            }
        } else {
            // Any non-OK result, such as a creator the user backed out of, ends the activity
            // without saving.
            finish();
        }
    }

    // DBへの保存
    //
    @SuppressLint("ApplySharedPref")
    private void saveShortcutFromIntent(Intent data, Intent intent)
    {
        // Works in two modes. With intent null, the label, target intent and icon come from the
        // creator's result extras. With intent given, data is ignored and the label is the label
        // of the activity named in the intent's component. onActivityResult uses the first mode.
        String label = null;
        Bitmap bitmap = null;
        if (intent == null) {

            if (data != null) {
                label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // A creator that supplies only an icon resource leaves this bitmap null, so the
                // fallbacks below apply.
                bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            }
        } else {
            PackageManager manager = getPackageManager();
            ActivityInfo activityInfo = null;
            try {
                if (intent != null) {
                    ComponentName component = intent.getComponent();
                    if (component != null) {
                        activityInfo = manager.getActivityInfo(component, 0);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure is only logged; the label stays null and falls back to
                // selectedLabel.
                e.printStackTrace();
            }
            if (activityInfo != null) {
                label = activityInfo.loadLabel(manager).toString();
            }
        }

        // Icon fallback order: the result's bitmap, then the picked creator's icon, then the blank
        // resource icon.
        if (bitmap == null) {
            BitmapDrawable b = selectedIcon;

            if (b != null)
                bitmap = b.getBitmap();
            else
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_empty);
        }

        // selectedLabel can itself be null here, and in that case app_name is stored as null.
        if (label == null) {
            label = selectedLabel;
        }

        // A result with no EXTRA_SHORTCUT_INTENT is not saved; the activity just finishes.
        if (intent != null) {
            // sideLauncherのインデックスを付け加える
            intent.putExtra("db_register_index", localIndex);

            // From here on the storage steps match saveShortcut: the slot extra is added, the
            // intent is serialized to a URI and the icon is stored as a PNG blob.
            String tmpIntent = intent.toUri(0);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // アイコンのストリーム化
            byte[] icon = null;
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                icon = bos.toByteArray();
            }

            ContentValues cv = new ContentValues();
            // 保存するフィールド:
            //   AppName
            //   Intent
            //   Icon
            //   visibleType: 0
            //   itemType: 0
            //   needConfirmation: 0 (no)
            //   needRelaunchTile: 0 (no)
            cv.put("app_name", label);
            cv.put("intent", tmpIntent);
            cv.put("icon", icon);
            cv.put("visible_type", 0);
            cv.put("item_type", 0);
            cv.put("needConfirmation", 0);
            cv.put("needRelaunchTile", 0);
            cv.put("local_index", localIndex);


            RegisteredAppDbHelper helper = new RegisteredAppDbHelper(appContext);
            SQLiteDatabase db = null;

            try {
                try {
                    db = helper.getWritableDatabase();
                }
                catch (SQLiteException e1) {
                    // An unwritable database returns without saving and without calling finish(),
                    // the same as in saveShortcut.
                    return;
                }

                // 既にそのインデックスページのデータがあるかを検索
                String trackDate = String.valueOf(localIndex);
                Cursor c = null;
                try {
                    c = db.query(
                            "registered_app",
                            null,
                            "local_index = ?",
                            new String[] { trackDate }, null, null, null);
                    // This is the same update-or-insert on local_index as in saveShortcut, so each
                    // save replaces whatever the slot held before.
                    if (c != null && c.moveToFirst()) {
                        // 既にデータがあれば、そのレコードを更新する。
                        db.update("registered_app", cv,
                                "local_index = ?", new String[] { trackDate });
                    } else {
                        // データが無ければ新規にインサートする。
                        db.insert("registered_app", null, cv);
                    }
                    Toast.makeText(appContext, appContext.getString(R.string.shortcut_saved, label), Toast.LENGTH_SHORT).show();
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("sidelauncher_db_updated_flag", true);
                    // Same synchronous change flag as in saveShortcut.
                    editor.commit();
                } finally {
                    if (c != null)
                        c.close();
                }

            } finally {
                if (helper != null)
                    helper.close();
            }

        }
        // ダイアログを閉じる。
        finish();
    }

    //

    /**
     * ショートカット選択ダイアログの生成処理
     */
    Dialog createAppDialog() {
        // The adapter reads resolvers, registeredApps and the icon size, so onCreate must have
        // filled them before this runs.
        adapter = new ShortcutAdapter(appContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.shortcut_select_title));
        builder.setAdapter(adapter, itemClickListener);

        builder.setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();
        // Back or an outside tap goes through cancelListener, which finishes the activity.
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        // The Cancel button dismisses the dialog and ends the activity directly.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                finish();
            }
        });
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // When screen rotation changed
        super.onConfigurationChanged(config);
    }

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        Intent intent = getIntent();
        // getExtras() is expected to be non-null; the slot defaults to -1 when only the "index"
        // key is missing.
        localIndex = intent.getExtras().getInt("index", -1);
        fromTile = intent.getExtras().getBoolean("isFromTile", false);

        // PackageManager からショートカット作成に対応したアクティビティのリスト取得
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        // Lists every installed activity that can create a shortcut; both the adapter and the
        // click handler index into this list.
        resolvers = packageManager.queryIntentActivities(mainIntent, 0);
        registeredApps = null;

        // Get Registered packages from database
        registeredApps = new ArrayList<RegisteredApp>();

        ShortcutDatabase shortcutDatabase = new ShortcutDatabase(appContext);
        shortcutDatabase.open();

        // Reads every stored shortcut; the rows become the stored section of the picker.
        Cursor c = shortcutDatabase.queryShortcuts();

        if (c != null && c.moveToFirst()) {
            try {
                int recordCount = c.getCount();
                BitmapDrawable bitmap;
                // Walks recordCount rows with moveToNext, starting from the row moveToFirst
                // selected.
                for (int i = 0; i < recordCount; ++i) {
                    int rowId = c.getInt(c.getColumnIndex("_id"));
                    String label = c.getString(c.getColumnIndex("app_name"));
                    String intentString = c.getString(c.getColumnIndex("intent"));
                    byte[] icon = c.getBlob(c.getColumnIndex("icon"));
                    if (icon != null) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        Bitmap b = null;
                        // Out of memory check
                        try {
                            // An icon too large to decode asks for garbage collection and leaves
                            // the entry with no icon, so the entry is still listed.
                            b = BitmapFactory.decodeByteArray(icon, 0, icon.length, opt);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            b = null;
                        }
                        if (b != null) {
                            bitmap = new BitmapDrawable(b);
                            // Bounds are set to the decoded bitmap's pixel size; stored icons are
                            // not scaled to iconWidth or iconHeight.
                            bitmap.setBounds(0, 0, bitmap.getBitmap().getWidth(),
                                    bitmap.getBitmap().getHeight());
                        } else {
                            bitmap = null;
                        }
                    } else {
                        bitmap = null;
                    }

                    Intent tmpIntent = null;
                    if (intentString != null) {
                        try {
                            // A URI that cannot be parsed is logged and leaves the entry's intent
                            // null.
                            tmpIntent = Intent.parseUri(intentString, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    RegisteredApp registeredApp = new RegisteredApp();
                    registeredApp.rowId = rowId;
                    registeredApp.label = label;
                    registeredApp.intent = tmpIntent;
                    registeredApp.icon = bitmap;

                    registeredApps.add(registeredApp);

                    c.moveToNext();
                }
            } catch (IllegalStateException e) {
                // A cursor error while reading calls clearShortcuts on the database; entries
                // already read stay in registeredApps and are still listed.
                shortcutDatabase.clearShortcuts();
            } catch (CursorIndexOutOfBoundsException e) {
                shortcutDatabase.clearShortcuts();
            } finally {
                // The cursor is closed on every path, including after an error.
                if (c != null) c.close();
            }
        } else if (c != null) {
            c.close();
        }

        shortcutDatabase.close();



        // アイコンサイズの算出
        {
            Resources resources = getResources();
            // The platform launcher icon size in pixels, times 1.85. For example, 48dp at density
            // 3.0 is 144 px, and 144 * 1.85 = 266.4, which truncates to 266.
            iconWidth = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));
            iconHeight = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));

            // 画面幅に5個並ばない場合は、画面幅の1/5に収める
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            float minSize = Math.min(iconWidth, iconHeight);
            int sw = metrics.widthPixels;
            // Integer division: on a 1080 px wide screen, 1080 / 266 = 4, which is fewer than 5,
            // so size is 216 and both sides are capped at 216.
            if ((sw / (int) minSize) < 5) {
                int size = (int) (sw / 5);

                iconWidth = iconWidth < size ? iconWidth : size; // size;
                iconHeight = iconHeight < size ? iconHeight : size; // size;
            }
        }

        // アプリリストをソート
        Collections.sort(resolvers, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                PackageManager packageManager = getPackageManager();
                String label1 = null;
                String label2 = null;

                ActivityInfo activityInfo1 = lhs.activityInfo;
                if (activityInfo1 != null) label1 = activityInfo1.loadLabel(packageManager).toString();
                ActivityInfo activityInfo2 = rhs.activityInfo;
                if (activityInfo2 != null) label2 = activityInfo2.loadLabel(packageManager).toString();

                // null をゆるす
                if (label1 != null && label2 != null) {
                    // This sort happens after the resolvers are queried and before the adapter is
                    // built, so the click index and the row index refer to the same order.
                    return label1.compareToIgnoreCase(label2.toString());
                } else {
                    return 0;
                }
            }
        });

        // 登録済みのアプリリストをソート
        Collections.sort(registeredApps, new Comparator<RegisteredApp>() {
            @Override
            public int compare(RegisteredApp lhs, RegisteredApp rhs) {
                String label1 = null;
                String label2 = null;

                if (lhs.label != null) label1 = lhs.label.toString();
                if (rhs.label != null) label2 = rhs.label.toString();

                // null をゆるす
                if (label1 != null && label2 != null) {
                    return label1.compareToIgnoreCase(label2.toString());
                } else {
                    return 0;
                }
            }
        });
    }

    /** ショートカット選択ダイアログを生成する */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is managed: onCreateDialog builds it on the first showDialog and reuses it
        // later, so the adapter is built once per activity instance.
        if (id != DIALOG_PICK_SHORTCUT) return super.onCreateDialog(id);

        return createAppDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // タイルから起動された場合はタイルのサービスを再開する
        if (fromTile) {
            // Runs on every destroy of an activity started from the tile, whether or not a
            // shortcut was saved.
            startTileService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving for anything other than a creator ends the picker. The click handler sets the
        // flag before the pause callback can run on the main thread, so launching a creator does
        // not finish the activity.
        if (!shortcutPending) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the English preference is on, the process default locale and the base resources are
        // switched before the dialog is shown, so a dialog built after this point uses English
        // strings.
        if (pref.getBoolean("change_to_english", false))
        {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // Called on every resume; the first call builds the dialog through onCreateDialog, and
        // later calls show the cached dialog again.
        showDialog(DIALOG_PICK_SHORTCUT);
    }
    //
}
