/*
 * Supplies RememberedAppNames objects built from a Context: each get fetches a Context and calls
 * the constructor through newInstance, so nothing is cached and every call returns a new object.
 * RulesFeed_Factory takes a provider of this type as one of its inputs.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RememberedAppNames_Factory implements Factory<RememberedAppNames> {
  private final Provider<Context> contextProvider;

  private RememberedAppNames_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RememberedAppNames get() {
    return newInstance(contextProvider.get());
  }

  public static RememberedAppNames_Factory create(Provider<Context> contextProvider) {
    return new RememberedAppNames_Factory(contextProvider);
  }

  /**
   * Static path for a caller that already has a Context.
   */
  public static RememberedAppNames newInstance(Context context) {
    return new RememberedAppNames(context);
  }
}
