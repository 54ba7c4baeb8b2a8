/*
 * Declares a by-name lookup that returns one of four levels, with int codes 0 to 3.
 */
package com.google.firebase.k;

public interface d {

  enum a_2 {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int b;

    a_2(int value) {
      this.b = value;
    }

    public int e() {
      return b;
    }
  }

  a_2 a(String name);
}
