/*
 * Helpers that register f values as components. a() supplies a fixed name and version. b()
 * declares a Context dependency and works out the version at resolution time, passing the Context
 * to the given extractor through g and access$000.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.n;

public class h {

  public interface a_2<T> {

    String a(T value);
  }

  public static com.google.firebase.components.d<?> a(String libraryName, String version) {
    return com.google.firebase.components.d.g(f.a(libraryName, version), f.class);
  }

  public static com.google.firebase.components.d<?> b(
          String libraryName, a_2<Context> extractor) {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.h(f.class);
    builder.b(n.g(Context.class));
    builder.f(g.b(libraryName, extractor));
    return builder.d();
  }

  static f access$000(String libraryName, a_2 extractor, com.google.firebase.components.e container) {
    return f.a(libraryName, extractor.a((Context) container.a(Context.class)));
  }
}
