package com.lansator.sublauncher.locknow;

/**
 * The name under which tiles, actions and the default fling row start the screen lock.
 */
public class LockNowPrepareActivity extends LockNowActivity {
}
