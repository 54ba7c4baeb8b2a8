/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.e;

/** The factory of a library version read from the Context. */
final class g implements com.google.firebase.components.g {
  private final String name;
  private final h.a_2<Context> extractor;

  private g(String name, h.a_2<Context> extractor) {
    this.name = name;
    this.extractor = extractor;
  }

  static com.google.firebase.components.g b(String name, h.a_2<Context> extractor) {
    return new g(name, extractor);
  }

  @Override
  public Object a(e container) {
    return h.access$000(name, extractor, container);
  }
}
