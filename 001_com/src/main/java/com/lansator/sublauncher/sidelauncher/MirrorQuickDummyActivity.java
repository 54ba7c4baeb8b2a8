/*
 * An activity whose onCreate does only what the base class does.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.os.Bundle;

public class MirrorQuickDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
