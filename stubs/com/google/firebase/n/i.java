/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.n;

/** Publishes the user agent built from the library versions. */
public interface i {
  String a();
}
