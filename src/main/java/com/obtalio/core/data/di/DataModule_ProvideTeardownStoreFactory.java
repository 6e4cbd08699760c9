/*
 * Supplies a TeardownStore to Dagger: get() takes a Context from the provider and passes it to the
 * static provideTeardownStore, which calls DataModule and rejects null.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.TeardownStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideTeardownStoreFactory implements Factory<TeardownStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideTeardownStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TeardownStore get() {
    // No instance is kept here; each call resolves the provider and calls the module again.
    return provideTeardownStore(contextProvider.get());
  }

  public static DataModule_ProvideTeardownStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideTeardownStoreFactory(contextProvider);
  }

  public static TeardownStore provideTeardownStore(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideTeardownStore(context));
  }
}
