package com.lansator.sublauncher.sidelauncher.cropimage;

import android.app.Activity;

/**
 * Base of the crop screen.
 */
public class BaseActivity extends Activity {
}
