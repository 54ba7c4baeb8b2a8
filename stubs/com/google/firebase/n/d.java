/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.n;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The library versions registered for the whole process. */
class d {
  private static final d INSTANCE = new d();
  private final Set<f> versions = new HashSet<f>();

  static d a() {
    return INSTANCE;
  }

  Set<f> b() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new HashSet<f>(versions));
    }
  }
}
