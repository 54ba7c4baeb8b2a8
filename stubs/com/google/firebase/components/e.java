/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.components;

import java.util.Set;

/** The container that hands components their dependencies. */
public interface e {
  <T> T a(Class<T> type);

  <T> Set<T> c(Class<T> type);
}
