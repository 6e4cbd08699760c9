/*
 * Supplies StoreInfoCache instances to Dagger from a held Context provider; get reads the provider
 * and passes the Context to newInstance.
 */
package com.obtalio.adults.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StoreInfoCache_Factory implements Factory<StoreInfoCache> {
  private final Provider<Context> contextProvider;

  private StoreInfoCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StoreInfoCache get() {
    return newInstance(contextProvider.get());
  }

  public static StoreInfoCache_Factory create(Provider<Context> contextProvider) {
    return new StoreInfoCache_Factory(contextProvider);
  }

  /**
   * Static path for building a StoreInfoCache from a Context already in hand, without going
   * through a provider.
   */
  public static StoreInfoCache newInstance(Context context) {
    return new StoreInfoCache(context);
  }
}
