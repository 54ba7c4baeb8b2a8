/*
 * Builds one space-separated string of name/version pairs from every f in the container, followed
 * by those from b.b(). The container's set is formatted once, in the constructor, while b.b() is
 * re-read and re-formatted on each a() call.
 */
package com.google.firebase.n;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c implements i {

  private final String a;
  private final d b;

  c(Set<f> libraryVersions, d registrar) {
    this.a = d(libraryVersions);
    this.b = registrar;
  }

  public static com.google.firebase.components.d<i> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(i.class);
    builder.b(n.h(f.class));
    builder.f(b_2.b());
    return builder.d();
  }

  static i access$000(com.google.firebase.components.e container) {
    return new c(container.c(f.class), d.a());
  }

  private static String d(Set<f> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<f> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      f libraryVersion = iterator.next();
      // Pairs appear in the set's iteration order; for example, x with 1.0 and y with 2 give
      // "x/1.0 y/2", with no trailing space.
      builder.append(libraryVersion.b()).append('/').append(libraryVersion.c());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  @Override
  public String a() {
    // With an empty second set, the cached string is returned alone, so no stray space is
    // appended.
    if (b.b().isEmpty()) {
      return a;
    } else {
      return a + " " + d(b.b());
    }
  }
}
