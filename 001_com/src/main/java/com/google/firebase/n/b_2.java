/*
 * Stateless singleton factory for the component builder; its a() builds a c from a container
 * through c.access$000.
 */
package com.google.firebase.n;

final class b_2 implements com.google.firebase.components.g {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    return c.access$000(container);
  }
}
