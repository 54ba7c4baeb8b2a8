/*
 * Shows a three-page tutorial in a full-screen AlertDialog whose WebView loads bundled HTML pages.
 * The static currentPage and englishLocale are shared by all the listeners and reset by each
 * createTutorialDialog call, so their state belongs to the most recently created dialog. Next,
 * Back and the hardware back key move currentPage and reload through loadTutorialPage, which picks
 * the asset copy when englishLocale is true and the raw-resource copy otherwise; the locale button
 * flips that flag. canDismiss decides whether back on the first page closes the dialog and whether
 * finishing shows a goodbye toast.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.lansator.sublauncher.R;

import java.util.Locale;

public class TutorialDialog {
	/**
	 * 1..3 while a page is shown; Next on page 3 raises it to 4, which finishes the tutorial.
	 */
	static private int currentPage;
	static private boolean englishLocale = true; 

	/**
	 * Page numbers outside 1..3 load nothing.
	 */
	private static void loadTutorialPage(WebView view, int page) {
		if (!englishLocale) {
			switch (page) {
			case 1:
				view.loadUrl("file:///android_res/raw/tutorial_1.html");
				break;
			case 2:
				view.loadUrl("file:///android_res/raw/tutorial_2.html");
				break;
			case 3:
				view.loadUrl("file:///android_res/raw/tutorial_3.html");
				break;
			default:
				break;
			}
		} else {
			switch (page) {
			case 1:
				view.loadUrl("file:///android_asset/tutorial/tutorial_1.html");
				break;
			case 2:
				view.loadUrl("file:///android_asset/tutorial/tutorial_2.html");
				break;
			case 3:
				view.loadUrl("file:///android_asset/tutorial/tutorial_3.html");
				break;
			default:
				break;
			}
		}
	}
	
	public static AlertDialog createTutorialDialog(final Activity activity, 
			final boolean canDismiss) {
		
		currentPage = 1; 
				
		View view = LayoutInflater.from(activity)
				.inflate(R.layout.dialog_tutorial, null);
		final Button backButton = (Button) view
				.findViewById(R.id.dialog_tutorial_back_button);
		final Button nextButton = (Button) view
				.findViewById(R.id.dialog_tutorial_next_button);
		final Button localeButton = (Button) view
				.findViewById(R.id.dialog_tutorial_locale_select_button);
		final WebView webView = (WebView) view
				.findViewById(R.id.dialog_tutorial_webView);
		backButton.setVisibility(View.INVISIBLE);

		Locale deviceLocale = Locale.getDefault();
		// Only an English device language hides the locale button and starts with the asset pages;
		// any other language starts with the raw-resource pages.
		englishLocale = false; 
		if(Locale.ENGLISH.getLanguage().equals(deviceLocale.getLanguage())) {
			localeButton.setVisibility(View.GONE);
			englishLocale = true; 
		} else {
			localeButton.setVisibility(View.VISIBLE);
		}

		loadTutorialPage(webView, 1);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
		builder1.setView(view);
		// Not cancelable, so the key listener alone handles back; it returns true for every key,
		// consuming them all.
		builder1.setCancelable(false);
		builder1.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// On page 1 back closes the dialog only when canDismiss is true, otherwise it
					// is ignored.
					if (currentPage < 2) {
						if (canDismiss) {
							dialog.dismiss();
						} else {
							// do nothing
						}
					} else {
						currentPage--;
						switch (currentPage) {
						case 1:
							backButton.setVisibility(View.VISIBLE);
							loadTutorialPage(webView, 1);
							backButton.setVisibility(View.INVISIBLE);
							break;
						case 2:
							loadTutorialPage(webView, 2);
							nextButton.setText(R.string.tutorial_next_button);
							break;
						default:
							break;
						}
					}
				}
				return true;
			}
		});

		final AlertDialog dialog = builder1.create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface shownDialog) {
				// Copies the current window attributes and widens them to MATCH_PARENT once the
				// dialog is shown, so it fills the screen.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				dialog.getWindow().setAttributes(lp);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Change WebView size to full screen
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				view.setLayoutParams(params);
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// On an SSL error the user is asked; yes proceeds, while no or the back key
				// cancels the load.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
				builder1.setMessage("Is it OK to open this page?");
				builder1.setPositiveButton("yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								handler.proceed();
							}
						});
				builder1.setNegativeButton("no",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								handler.cancel();
							}
						});
				builder1.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							handler.cancel();
							dialog.dismiss();
							return true;
						} else {
							return false;
						}
					}
				});
				final AlertDialog alert = builder1.create();
				alert.show();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// From 1 going to 2 shows the back button; reaching 3 relabels Next as the OK
				// text; reaching 4 closes the dialog.
				currentPage++;
				switch (currentPage) {
				case 1:
					// Actually, we don't have to consider if it comes here.
					break;
				case 2:
					backButton.setVisibility(View.VISIBLE);
					loadTutorialPage(webView, 2);
					break;
				case 3:
					loadTutorialPage(webView, 3);
					nextButton.setText(R.string.tutorial_ok_button);
					break;
				default:
					if (canDismiss) {
						dialog.dismiss();
					} else {
						Toast.makeText(
								activity.getApplicationContext(),
								activity.getString(R.string.tutorial_goodbye_message),
								Toast.LENGTH_SHORT).show();
						// Without canDismiss a toast is shown and the dismissal is posted to this
						// thread's looper, so it runs after this click handler returns.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
							}
						});
					}
					break;
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back button is visible only on pages 2 and 3, so currentPage falls to 1 or 2
				// here.
				currentPage--;
				switch (currentPage) {
				case 1:
					backButton.setVisibility(View.VISIBLE);
					loadTutorialPage(webView, 1);
					backButton.setVisibility(View.INVISIBLE);
					break;
				case 2:
					loadTutorialPage(webView, 2);
					nextButton.setText(R.string.tutorial_next_button);
					break;
				default:
					// Actually, we don't have to consider if it comes here.
					break;
				}
			}
		});

		localeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The label names the choice the next tap switches to: the English pages shown in
				// the device language label, or the other pages under an "English" label; either
				// way the current page reloads.
				if(englishLocale) {
					localeButton.setText("English");
					englishLocale = false;
					loadTutorialPage(webView, currentPage);
				} else {
					Locale deviceLocale = Locale.getDefault();
					localeButton.setText(deviceLocale.getDisplayName());
					englishLocale = true;
					loadTutorialPage(webView, currentPage);
					Toast.makeText(
							activity, 
							"If you want to totally change the language of this app to English, check the English option on the settings page of this app.", 
							Toast.LENGTH_LONG).show();
				}
			}
		});

		return dialog;
	}
}
