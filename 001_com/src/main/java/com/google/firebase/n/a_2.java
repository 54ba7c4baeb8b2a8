/*
 * Immutable pair of a library name and a version string; the constructor rejects a null for either
 * with a NullPointerException. equals() accepts any f whose b() and c() match, not only this
 * class. hashCode() mixes both fields with the multiplier 1000003 in a fixed order, so equal pairs
 * hash alike.
 */
package com.google.firebase.n;

import javax.annotation.Nonnull;

final class a_2 extends f {
  private final String a;
  private final String b;

  a_2(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.a = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.b = version;
  }

  @Nonnull
  @Override
  public String b() {
    return a;
  }

  @Nonnull
  @Override
  public String c() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof f) {
      f that = (f) o;
      return this.a.equals(that.b()) && this.b.equals(that.c());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= a.hashCode();
    h *= 1000003;
    h ^= b.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{" + "libraryName=" + a + ", " + "version=" + b + "}";
  }
}
