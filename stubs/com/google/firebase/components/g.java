/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.components;

/** Makes a component's instance from the container. */
public interface g<T> {
  T a(e container);
}
