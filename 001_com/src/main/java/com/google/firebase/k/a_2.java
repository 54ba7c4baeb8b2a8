/*
 * Wraps a Context so that each get() call builds an e from it through c.access$100.
 */
package com.google.firebase.k;

import android.content.Context;

final class a_2 implements com.google.firebase.l.a_2 {

  private final Context a;

  private a_2(Context context) {
    this.a = context;
  }

  public static com.google.firebase.l.a_2 a(Context context) {
    return new a_2(context);
  }

  @Override
  public Object get() {
    return c.access$100(a);
  }
}
