/* Stand-in (stubs/) for a piece of firebase-common, which no served registry has; written from its callers in com.google.firebase.k and n. */
package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/** A component: the type it provides, what it needs, and the factory that makes it. */
public final class d<T> {
  final Class<T> type;
  final Set<n> dependencies;
  final g<T> factory;
  final boolean intoSet;

  private d(Class<T> type, Set<n> dependencies, g<T> factory, boolean intoSet) {
    this.type = type;
    this.dependencies = dependencies;
    this.factory = factory;
    this.intoSet = intoSet;
  }

  public static <T> b_2<T> a(Class<T> type) {
    return new b_2<T>(type, false);
  }

  public static <T> b_2<T> h(Class<T> type) {
    return new b_2<T>(type, true);
  }

  public static <T> d<T> g(final T value, Class<T> type) {
    return new d<T>(type, new HashSet<n>(), new g<T>() {
      @Override
      public T a(e container) {
        return value;
      }
    }, true);
  }

  public static final class b_2<T> {
    private final Class<T> type;
    private final boolean intoSet;
    private final Set<n> dependencies = new HashSet<n>();
    private g<T> factory;

    b_2(Class<T> type, boolean intoSet) {
      this.type = type;
      this.intoSet = intoSet;
    }

    public b_2<T> b(n dependency) {
      dependencies.add(dependency);
      return this;
    }

    public b_2<T> f(g<T> factory) {
      this.factory = factory;
      return this;
    }

    public d<T> d() {
      if (factory == null) {
        throw new IllegalStateException("Missing factory");
      }
      return new d<T>(type, dependencies, factory, intoSet);
    }
  }
}
