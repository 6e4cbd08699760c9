/*
 * Builds a RenewalScreenStore for Dagger: the factory keeps only the Context provider, and get()
 * resolves it and delegates to DataModule via provideRenewalScreenStore.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.RenewalScreenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideRenewalScreenStoreFactory implements Factory<RenewalScreenStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideRenewalScreenStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RenewalScreenStore get() {
    // No instance is held here; each call resolves the Context and asks the module again.
    return provideRenewalScreenStore(contextProvider.get());
  }

  public static DataModule_ProvideRenewalScreenStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideRenewalScreenStoreFactory(contextProvider);
  }

  public static RenewalScreenStore provideRenewalScreenStore(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRenewalScreenStore(context));
  }
}
