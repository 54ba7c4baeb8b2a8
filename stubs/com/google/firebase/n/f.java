/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.n;

/** A library name and its version. */
abstract class f {
  static f a(String name, String version) {
    return new a_2(name, version);
  }

  abstract String b();

  abstract String c();
}
