/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.components;

/** A dependency of a component: one required instance, or the set of all of a type. */
public final class n {
  final Class<?> type;
  final boolean set;

  private n(Class<?> type, boolean set) {
    this.type = type;
    this.set = set;
  }

  public static n g(Class<?> type) {
    return new n(type, false);
  }

  public static n h(Class<?> type) {
    return new n(type, true);
  }
}
