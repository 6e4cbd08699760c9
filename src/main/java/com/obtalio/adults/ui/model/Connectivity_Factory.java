/*
 * Supplies Connectivity objects built from a Context: get fetches a Context from its provider on
 * every call and passes it to newInstance, which calls the Connectivity constructor, so every get
 * returns a new instance.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Connectivity_Factory implements Factory<Connectivity> {
  private final Provider<Context> contextProvider;

  private Connectivity_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Connectivity get() {
    return newInstance(contextProvider.get());
  }

  public static Connectivity_Factory create(Provider<Context> contextProvider) {
    return new Connectivity_Factory(contextProvider);
  }

  /**
   * Static path for a caller that already has a Context; get routes through here as well.
   */
  public static Connectivity newInstance(Context context) {
    return new Connectivity(context);
  }
}
