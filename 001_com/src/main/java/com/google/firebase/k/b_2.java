/*
 * Stateless singleton factory for the component builder; its a() turns a container into a new c
 * through c.access$000.
 */
package com.google.firebase.k;

import com.google.firebase.components.g;

final class b_2 implements g {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    return c.access$000(container);
  }
}
