/*
 * Shows a dialog grid of recently used apps; tapping one relaunches it, and long-pressing one
 * offers app details, uninstall or a market page. onResume calls showDialog(1), which reaches
 * createTaskDialog through onCreateDialog; that builds the grid and calls loadRecentTasks.
 * loadRecentTasks fills the shared recentTasks list, which TaskAdapter and both click handlers
 * index by grid position. Below API 21 the list comes from ActivityManager.getRecentTasks; from
 * API 21 it is rebuilt from the last three hours of UsageStatsManager events and needs usage
 * access. The activity finishes in onPause, so each visit builds the list again.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.settings.SettingsTabControllerActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class CurrentTasksListDialogActivity extends Activity implements
		OnItemClickListener, OnItemLongClickListener {
	/**
	 * The activity itself, assigned first thing in onCreate; used as the context for the grid, its
	 * adapter and the title inflater.
	 */
	private Context hostContext;
	/**
	 * Replaced on every loadRecentTasks call; its order is the grid order, so click handlers use
	 * the clicked position as an index into it.
	 */
	private ArrayList<ActivityManager.RecentTaskInfo> recentTasks;
	/**
	 * Created empty in onCreate, filled from the default display in createTaskDialog, and read by
	 * getView for icon sizing.
	 */
	DisplayMetrics displayMetrics;
	private GridView taskGrid;
	/**
	 * Both start at 1.85 times the system app icon size and may be shrunk to a quarter of the
	 * screen width in createTaskDialog.
	 */
	private int columnWidth;
	private int itemHeight;
	/**
	 * Set in createTaskDialog before any adapter exists; TaskAdapter.getView relies on it being
	 * non-null.
	 */
	private PackageManager packageManager;
	/**
	 * Runs on back press and, because of setCanceledOnTouchOutside(true), on a touch outside the
	 * dialog; it closes the dialog and ends the activity.
	 */
	public OnCancelListener cancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dismissTaskDialog();
			finish();
		}

	};
	public OnDismissListener dismissListener = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {

		}

	};

	/**
	 * Reads the GET_USAGE_STATS app-op for this app. When the op is MODE_DEFAULT the answer falls
	 * back to the PACKAGE_USAGE_STATS permission check; any other mode counts as granted only if
	 * it is MODE_ALLOWED. Below API 21 it returns false without asking.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasUsageAccess(Context context)
	{
		if (Build.VERSION.SDK_INT < 21) {
			return false;
		}

		android.app.AppOpsManager appOps = (android.app.AppOpsManager) context
				.getSystemService(android.content.Context.APP_OPS_SERVICE);
		int mode = 0;
		mode = appOps.checkOp(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), context.getPackageName());
		boolean granted = false;
		if (mode == android.app.AppOpsManager.MODE_DEFAULT) {
			granted = (context.checkPermission(
					android.Manifest.permission.PACKAGE_USAGE_STATS, 
					android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);

		} else {
			granted = (mode == android.app.AppOpsManager.MODE_ALLOWED);
		}
		return granted;
	}


	/**
	 * dismissDialog throws when dialog 1 was never shown, so the exception is swallowed to let
	 * every close path call this unconditionally.
	 */
	private void dismissTaskDialog() {
		try {
			dismissDialog(1);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds recentTasks from the platform source for this API level, removes later entries that
	 * repeat a package, and then installs a new TaskAdapter on taskGrid. taskGrid must already
	 * exist.
	 */
	private void loadRecentTasks() {
		recentTasks = new ArrayList<ActivityManager.RecentTaskInfo>();

		if (Build.VERSION.SDK_INT < 21) {
			ArrayList<ActivityManager.RecentTaskInfo> recentTasksTmp = new ArrayList<ActivityManager.RecentTaskInfo>();
			final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for up to 100 recent tasks with no flags.
			recentTasksTmp = (ArrayList<ActivityManager.RecentTaskInfo>) am
					.getRecentTasks(100, 0);
			ArrayList<ActivityManager.RecentTaskInfo> priorityTasks = new ArrayList<ActivityManager.RecentTaskInfo>();

			if (recentTasksTmp != null) {
				int size = recentTasksTmp.size();
				// 優先するアイテムを配列の前に詰めなおす
				for (int i = 0; i < size; i++) {
					ActivityManager.RecentTaskInfo foregroundTask = recentTasksTmp
							.get(i);
					Intent ti = foregroundTask.baseIntent;
					String fpackageName = ti.getComponent().getPackageName();
					boolean isLauncher = true;
					Intent isLi = getPackageManager()
							.getLaunchIntentForPackage(fpackageName);
					if (isLi == null) {
						isLauncher = false;
					} else {
						if (foregroundTask.id == -1) {
							isLauncher = true;
						} else {
							if (ti.getComponent().getClassName()
									.equals("com.android.settings.applications.InstalledAppDetails")) {
								isLauncher = false;
							} else if (ti.getComponent().getClassName()
									.equals(SettingsTabControllerActivity.class.getName())) {
								isLauncher = false;
							} else if (ti.getComponent().getClassName()
									.equals(CurrentTasksListDialogActivity.class
											.getName())) {
								isLauncher = false;
							} else {
								priorityTasks.add(foregroundTask);
								isLauncher = false;
							}
						}
					}
					// Removing at i shifts the next task into slot i, so i is stepped back and
					// size is re-read to avoid skipping that task.
					if (!isLauncher) {
						recentTasksTmp.remove(i);
						size = recentTasksTmp != null ? recentTasksTmp.size()
								: 0;
						i--;
					}
				}
			}
			// Running tasks come first, followed by the non-running ones that were left in
			// recentTasksTmp.
			priorityTasks.addAll(recentTasksTmp);
			recentTasksTmp = priorityTasks;
			recentTasks.addAll(recentTasksTmp);
		} else {
			// Without usage access the user is sent to the usage-access settings screen. The early
			// return skips setAdapter, so the grid shows nothing this time.
			if(!hasUsageAccess(getApplicationContext())){
				Toast.makeText(getApplicationContext(),R.string.mes_warning_for_appusagetracking_permission, Toast.LENGTH_LONG).show();
				Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return;
			}
			String lastActivityName = "";
			final long endTime = System.currentTimeMillis();
			// Looks back three hours from now.
			final long sttTime = endTime - 
				DateUtils.HOUR_IN_MILLIS * 3;

			UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

			UsageEvents usageEvents = usm
					.queryEvents(sttTime, endTime);
			// Each accepted event is inserted at index 0, so events returned later end up nearer
			// the front of the list.
			while (usageEvents.hasNextEvent()) {
				UsageEvents.Event event = new UsageEvents.Event();

				// 利用イベントの取得
				boolean isHit = usageEvents.getNextEvent(event);
				if (!isHit) {
					continue;
				}
				String packageName = event.getPackageName();
				// lastActivityName holds the package of the last accepted event, so a run of
				// consecutive events from one package adds only one entry. It starts empty and is
				// only ever set from a non-null name.
				if (packageName == null
					|| lastActivityName == null
					|| lastActivityName.equals(packageName)) {
					continue;
				}

				// Only packages with a launch intent are listed. The checks that follow drop the
				// app-details screen, this app's own package, the widget sheet activity and the
				// system chooser.
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(packageName);
				if (intent == null) {
					continue;
				}
				if (intent.getComponent().getClassName()
						.equals("com.android.settings.applications.InstalledAppDetails")) {
					continue;
				}
				if (intent.getComponent().getPackageName()
						.equals(getPackageName())) {
					continue;
				}
				if (intent.getComponent().getClassName()
						.equals(AppWidgetSheetActivity.class.getName())) {
					continue;
				}
				if (intent.getComponent().getClassName()
						.equals("com.android.internal.app.ResolverActivity")) {
					continue;
				}

				String activityName = event.getClassName();
				if (activityName == null) {
					continue;
				}
				lastActivityName = packageName;

				// Builds a RecentTaskInfo whose baseIntent names the event's activity class, so
				// the adapter and click handlers can treat both API paths alike.
				ActivityManager.RecentTaskInfo foregroundTask = new ActivityManager.RecentTaskInfo();
				Intent intent1 = new Intent();
				intent1.setClassName(packageName, activityName);
				foregroundTask.baseIntent = intent1;
				recentTasks.add(0,foregroundTask);
			}
		}

		// Keeps the first occurrence of each package and drops later ones; jj is stepped back
		// after a removal so the shifted entry is checked too. Example: [A, B, A, C, B] becomes
		// [A, B, C].
		if (recentTasks != null) {
			int count = recentTasks.size();
			for (int ii = 0; ii < count; ii++) {
				String pName = recentTasks.get(ii).baseIntent
						.getComponent().getPackageName();
				for ( int jj = ii + 1; jj < count; jj++){
					if(recentTasks.get(jj).baseIntent.getComponent()
						.getPackageName().equals(pName)){
						recentTasks.remove(jj);
						if (recentTasks != null) {
							count = recentTasks.size();
						} else {
							count = 0;
						}
						jj--;
					}
				}
		     }
		}

		if (recentTasks.size() > 0) {
			ActivityManager.RecentTaskInfo recentInfoFirst = recentTasks.get(0);
			String pName = recentInfoFirst.baseIntent.getComponent()
					.getPackageName();
		}
		taskGrid.setAdapter(new TaskAdapter(this));
	}

	/**
	 * Uses LinearLayout.LayoutParams with the given width and height.
	 */
	private static void setViewSize(View aView, int aWidth, int aHeight) {
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				aWidth, aHeight);
		aView.setLayoutParams(linearParams);
	}

	/**
	 * Builds the task dialog: sizes the grid from the screen and icon size, loads the tasks, then
	 * wraps the grid in an AlertDialog with a custom title and a close button.
	 */
	Dialog createTaskDialog() {
		packageManager = getPackageManager();
		TaskAdapter tadapter = new TaskAdapter(hostContext);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the width of the current display
		WindowManager mw = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mw.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;

		Resources resources = getResources();
		// Example: a 48dp icon at density 2 is 96px, and 1.85 × 96 gives 177px per cell.
		columnWidth = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));
		itemHeight = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));
		// On a 720px-wide screen, 720 / 177 = 4 columns. On a 600px screen the result would be 3,
		// so the fallback sets 4 columns of 150px with square cells.
		int numcol = screenWidth / Math.min(columnWidth, itemHeight);
		if (numcol < 4) {
			columnWidth = screenWidth / 4;
			itemHeight = columnWidth;
			numcol = 4;
		}

		// Create the grid view for the dialog
		taskGrid = new TaskGridView(hostContext);
		((TaskGridView)taskGrid).setItemHeight(itemHeight);
		taskGrid.setNumColumns(numcol);
		taskGrid.setVerticalSpacing(30);
		taskGrid.setHorizontalSpacing(10);
		taskGrid.setGravity(Gravity.CENTER);
		taskGrid.setPadding(10, 50, 10, 10);
		if (Build.VERSION.SDK_INT < 11) {
			taskGrid.setBackgroundColor(Color.DKGRAY);
		} else {
			taskGrid.setBackgroundColor(Color.WHITE);
		}

		taskGrid.setOnItemClickListener(this);

		// Long-clicking an item opens a menu of app actions
		taskGrid.setOnItemLongClickListener(this);

		setViewSize(taskGrid, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Set the adapter and update the view
		loadRecentTasks();

		builder.setView(taskGrid);
		builder.setInverseBackgroundForced(true);
		AlertDialog ad = builder.create();
		LayoutInflater inflater = (LayoutInflater) hostContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customTitleView = inflater.inflate(R.layout.dialog_custom_title,
				null);
		ad.setCustomTitle(customTitleView);
		TextView titleTextView = (TextView) customTitleView
				.findViewById(R.id.customTitleText);
		titleTextView.setText(R.string.menu_select_manytask_activity);

		TextView todoTextView = (TextView) customTitleView
				.findViewById(R.id.customTitleTodo);
		todoTextView
				.setText(R.string.mes_select_manytask_activity_todo);

		ImageView titleImageView = (ImageView) customTitleView
				.findViewById(R.id.customTitleButton);
		titleImageView.setImageResource(R.drawable.ic_cancel_grad);

		titleImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissTaskDialog();
				finish();
			}
		});

		ad.setOnCancelListener(cancelListener);
		ad.setOnDismissListener(dismissListener);
		ad.setCanceledOnTouchOutside(true);
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {

			}
		});

		return ad;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// hostContext is assigned before super.onCreate so that it is ready for any later
		// callback.
		hostContext = this;
		super.onCreate(savedInstanceState);
		// Removes the activity's own title bar; this has to be requested before any content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get metrics about the display resolution
		displayMetrics = new DisplayMetrics();

		Intent intent = getIntent();
		boolean isDefaultRecentApps = false;
		if (intent != null) {
			isDefaultRecentApps = intent.getBooleanExtra(
					"isDefaultRecentApps", false);
		}
		// When the launching intent sets isDefaultRecentApps, tries to open the system's own
		// recents screen. It gets the "statusbar" binder from ServiceManager, loads the interface
		// named by the binder's descriptor, converts the binder with asInterface from that
		// interface's first public nested class, and calls toggleRecentApps. On success the
		// activity finishes. On any caught exception it only logs, and onCreate returns normally.
		if (isDefaultRecentApps && Build.VERSION.SDK_INT >= 14) {
			// Let the system status bar show its own recent apps screen
			try {
				Class<?> secSmClass = Class.forName("android.os.ServiceManager");
				Method boundMethod = secSmClass.getMethod("getService",

				String.class);
				Object serviceManagerObject = boundMethod.invoke(secSmClass,
				"statusbar");

				IBinder serviceManager_binder = (IBinder) serviceManagerObject;
				Class<?> iStatusClass = Class.forName(
				serviceManager_binder.getInterfaceDescriptor());
				Method boundMethoda = iStatusClass.getClasses()[0].getMethod(
				"asInterface",

				IBinder.class);
				Object statusbarService = boundMethoda.invoke(null,
				serviceManager_binder);
				Method method = iStatusClass.getMethod(
				"toggleRecentApps");
				method
				.setAccessible(true);
				method.invoke(statusbarService);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException ie) {
				ie.printStackTrace();
			} catch (InvocationTargetException iv) {
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only id 1 is handled. As a managed dialog it is built once for each activity instance, and
	 * onPause finishes the instance, so each visit gets a new dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return createTaskDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	// アクティビティが破棄されるときの処理
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Works out which intent to start: the task's baseIntent, replaced by a launcher intent for
	 * origActivity when one is set, and then by the package's own launch intent unless that
	 * resolves to the system chooser. The activity finishes whether or not the launch succeeds.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ActivityManager.RecentTaskInfo info = recentTasks.get(position);
		Intent intent = info.baseIntent;

		// Add our own flags to the intent
		ComponentName origActivity = info.origActivity;
		if (origActivity != null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(origActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		String pName = intent.getComponent().getPackageName();
		Intent intent1 = getPackageManager().getLaunchIntentForPackage(pName);
		// An empty string means the launch succeeded; otherwise the exception's name is shown as a
		// toast.
		String error = "";
		if (intent1 != null) {
			ComponentName cn = intent1.getComponent();
			if (cn != null
				&& !cn.getClassName().equals(
						"com.android.internal.app.ResolverActivity")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		try {
			startActivity(intent);

		} catch (ActivityNotFoundException noFound) {
			error = "ActivityNotFound";
		} catch (SecurityException notAllow) {
			error = "SecurityException";
		} finally {
			if (!error.equals("")) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

	/**
	 * Opens a menu titled with the activity's label, or a fallback label when the activity cannot
	 * be found. Returning true consumes the long press, so onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Intent intent = recentTasks.get(position).baseIntent;
		final PackageManager packageManager = getPackageManager();
		final ComponentName componentName = intent.getComponent();
		if (componentName != null) {
			ActivityInfo info = null;

			// Get the activity info so we can get the attached label for it
			try {
				info = packageManager.getActivityInfo(componentName, 0);
			} catch (NameNotFoundException e) {
				// Empty statement
			}

			// Create our own labels for the list
			final String packageName = componentName.getPackageName();
			String label = null;

			if (info == null) {
				label = getString(R.string.menu_app_no_activity_label);
			} else {
				label = info.loadLabel(packageManager).toString();
			}

			// Create a list of strings to get placed in the list view
			String[] labels = new String[menuLabelIds.length];

			for (int i = 0; i < menuLabelIds.length; i++) {
				labels[i] = getResources().getString(menuLabelIds[i]);
			}

			// Create an alert dialog for the menu
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(label);
			// Items 0 and 1 both open the system app-details screen. Item 2 asks to uninstall the
			// package, and item 3 opens its market details page. Any other index does nothing.
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlog, int item) {
					Intent intent = null;
					switch (item) {
					case 0:
					case 1: {
						intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", packageName, null));
						break;
					}
					case 2:
						intent = new Intent(Intent.ACTION_DELETE,Uri.fromParts("package", packageName, null));
						break;
					case 3:
						Uri uri = Uri.parse("market://details?id=" + packageName);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						break;
					default:
						return;
					}

					startActivity(intent);
					finish();
				}
			});

			builder.show();
		}

		return true;
	}

	// 一時停止処理
	@Override
	protected void onPause() {
		super.onPause();
		finish();
		System.gc();
	}

	// 再開処理
	@Override
	protected void onResume() {
		// Applies the optional forced-English setting to the base resources before the dialog is
		// shown, so the dialog's strings load in English.
		super.onResume();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean force_changelanguage_to_english = pref.getBoolean(
				"change_to_english", false);
		if (force_changelanguage_to_english) {
			Locale loc = Locale.ENGLISH;
			Locale.setDefault(loc);
			Configuration config = new Configuration();
			config.locale = loc;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		showDialog(1);
	}

	/**
	 * The order of these labels matches switch cases 0 to 3 in onItemLongClick.
	 */
	final int[] menuLabelIds = new int[] { R.string.menu_app_info_label,
			R.string.menu_app_android_appset_label, R.string.menu_app_uninstall_label,
			R.string.menu_app_market_label };

	/**
	 * Reads the outer recentTasks directly, so its count and items follow whatever list
	 * loadRecentTasks last built.
	 */
	public class TaskAdapter extends BaseAdapter {
		private Context context;
		private final LayoutInflater inflater;

		public TaskAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public int getCount() {
			return recentTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return recentTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates or reuses a cell, then fills it with the package's icon and label. Entries for
		 * tasks with id -1 are dimmed. If the package cannot be found, the label is cleared and no
		 * icon is set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// "ViewHolder" pattern that avoids calling findViewById on recycled views.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.applications_list_item_pairs, parent,false);
				viewHolder = new ViewHolder();

				viewHolder.label = (TextView) convertView.findViewById(R.id.label);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.labelColors = viewHolder.label.getTextColors();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}


			// Caps the icon at 50 scaled pixels; at scaledDensity 2 that is 100px on each side.
			int iconSize = (int)(50 * displayMetrics.scaledDensity);
			viewHolder.icon.setAdjustViewBounds(true);
			viewHolder.icon.setMaxWidth(iconSize);
			viewHolder.icon.setMaxHeight(iconSize);
			viewHolder.icon.setScaleType(ScaleType.FIT_XY);
			// bindView
			ActivityManager.RecentTaskInfo info = recentTasks.get(position);
			Intent intent = info.baseIntent;
			String packageName = intent.getComponent().getPackageName();

			ApplicationInfo appInfo = null;
			if (packageName != null) {
				try {
					appInfo = packageManager.getApplicationInfo(packageName, 0);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			Drawable bmIcon = null;
			if (appInfo != null) {
				if (appInfo != null) {
					try {
						// From API 26, an adaptive icon is flattened: its background and
						// foreground are layered, drawn onto a bitmap of their intrinsic size,
						// cropped by ImageCropper, and wrapped again as a drawable. The
						// intermediate bitmap is recycled once it has been cropped.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && packageName != null) {
							try {
								bmIcon = packageManager.getApplicationIcon(packageName);
								if(bmIcon instanceof AdaptiveIconDrawable){
									Drawable [] children = new Drawable [] {
											((AdaptiveIconDrawable)bmIcon).getBackground(),
											((AdaptiveIconDrawable)bmIcon).getForeground()
									};
									LayerDrawable wrappingDrawable = new LayerDrawable(children);
									Bitmap bitmap = Bitmap.createBitmap(wrappingDrawable.getIntrinsicWidth(), wrappingDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bitmap);
									wrappingDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									wrappingDrawable.draw(canvas);
									Bitmap srcBitmap = bitmap;
									Bitmap newBitmap = ImageCropper.crop(srcBitmap);
									srcBitmap.recycle();
									bmIcon = new BitmapDrawable(hostContext.getResources(), newBitmap);
								}
							} catch (PackageManager.NameNotFoundException | NullPointerException e) {

							}
						} else{
							if(appInfo != null) {
								bmIcon = appInfo.loadIcon(packageManager);
							}
						}
					} catch(OutOfMemoryError e){

					}
				}
				String tlabel = (String)appInfo.loadLabel(packageManager);

				viewHolder.label.setText(tlabel);
				int alphaNum = 255;
				// Restores the colors saved from the inflated layout first, because a recycled
				// view may still carry the dimmed color of an earlier item.
				viewHolder.label.setTextColor(viewHolder.labelColors);
				// A task that is not running is drawn faded: icon alpha 120 and label alpha 130
				// out of 255.
				if(info.id == -1) {
					alphaNum = 120;
					int color;
					if (Build.VERSION.SDK_INT < 11) {
						color = Color.GRAY;
					} else {
						color = viewHolder.label.getTextColors().getDefaultColor();
					}

					color = Color.argb(130, Color.red(color), Color.green(color), Color.blue(color));
					viewHolder.label.setTextColor(color);
				}
				bmIcon.setAlpha(alphaNum);
			} else {
				viewHolder.label.setText(null);
			}
			viewHolder.icon.setImageDrawable(bmIcon);
			return convertView;

		}

	}

	/**
	 * labelColors holds the label's original colors from inflation, so dimmed text can be reset
	 * when the view is reused.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
		ColorStateList labelColors;
	}

	/**
	 * Limits the grid to at most five rows of cells; createTaskDialog sets itemHeight before the
	 * grid is measured.
	 */
	public class TaskGridView extends GridView {
		  int itemHeight = 0;
		  public TaskGridView(Context context) {
		    super(context);
		  }


		  // Caps the height of the grid at five item heights
		  @Override
		  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		    // Example: with itemHeight 177 the cap is 885px. A larger available height is reduced
		    // to that value, and the measure mode is kept.
		    int maxHeight = 5 * itemHeight;
		    if(heightSize > maxHeight) {
		      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
		          MeasureSpec.getMode(heightMeasureSpec));

		    }

		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		  }

		  public void setItemHeight(int i) {
		    itemHeight = i;
		  }
		}

}
