/*
 * Turns a start command whose action is go_back or go_back2 into the system Back action.
 * Accessibility events and interrupts are ignored, so the service acts only when it is started
 * with one of those actions.
 */
package com.lansator.sublauncher.controller;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Presses Back for the Back action ("go_back"; "go_back2" when sent from a tile).
 */
public class KeyAccessibilityService extends AccessibilityService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ("go_back".equals(intent.getAction()) || "go_back2".equals(intent.getAction()))) {
			performGlobalAction(GLOBAL_ACTION_BACK);
		}
		// START_NOT_STICKY means a killed service is not recreated with a null intent, so each
		// Back needs its own fresh command.
		return START_NOT_STICKY;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}
}
