/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.l;

/** Provides an instance on demand. */
public interface a_2<T> {
  T get();
}
