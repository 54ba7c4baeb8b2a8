/*
 * Reports which of two time-based checks pass for a given name, as one of d.a_2's four values. b()
 * registers it as a component that needs a Context and is built by b_2 through access$000. That
 * path uses the private constructor, which wraps a k.a_2 provider in s.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.s;

public class c implements d {

  private com.google.firebase.l.a_2<e> a;

  private c(Context context) {
    this(new s(com.google.firebase.k.a_2.a(context)));
  }

  c(com.google.firebase.l.a_2<e> provider) {
    a = provider;
  }

  public static com.google.firebase.components.d<d> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(d.class);
    builder.b(n.g(Context.class));
    builder.f(b_2.b());
    return builder.d();
  }

  static d access$000(com.google.firebase.components.e container) {
    return new c(container.a(Context.class));
  }

  static e access$100(Context context) {
    return e.a(context);
  }

  @Override
  public d.a_2 a(String name) {
    // One timestamp feeds both checks, so they judge the same instant.
    long currentTimeMillis = System.currentTimeMillis();

    boolean sdk = a.get().c(name, currentTimeMillis);
    boolean global = a.get().b(currentTimeMillis);

    if (sdk && global) {
      return d.a_2.COMBINED;
    }
    if (global) {
      return d.a_2.GLOBAL;
    }
    if (sdk) {
      return d.a_2.SDK;
    }

    return d.a_2.NONE;
  }
}
