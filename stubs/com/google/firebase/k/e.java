/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.k;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers when heartbeats were last sent; one a day per SDK and one a day in all. */
class e {
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final String GLOBAL = "fire-global";
  private static e instance;
  private final SharedPreferences prefs;

  private e(Context context) {
    prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
  }

  static synchronized e a(Context context) {
    if (instance == null) {
      instance = new e(context);
    }
    return instance;
  }

  synchronized boolean c(String name, long millis) {
    if (millis - prefs.getLong(name, -1L) < DAY) {
      return false;
    }
    prefs.edit().putLong(name, millis).apply();
    return true;
  }

  synchronized boolean b(long millis) {
    return c(GLOBAL, millis);
  }
}
