/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.components;

import com.google.firebase.l.a_2;

/** A provider that asks its delegate once and keeps the value. */
public class s<T> implements a_2<T> {
  private a_2<T> provider;
  private volatile T value;

  public s(a_2<T> provider) {
    this.provider = provider;
  }

  @Override
  public T get() {
    if (provider != null) {
      synchronized (this) {
        if (provider != null) {
          value = provider.get();
          provider = null;
        }
      }
    }
    return value;
  }
}
