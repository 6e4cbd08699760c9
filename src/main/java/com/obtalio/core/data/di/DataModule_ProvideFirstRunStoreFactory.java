/*
 * Supplies a FirstRunStore to Dagger: get() takes a Context from the injected provider and passes
 * it to the static provideFirstRunStore, which calls DataModule and rejects a null result.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.FirstRunStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideFirstRunStoreFactory implements Factory<FirstRunStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideFirstRunStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirstRunStore get() {
    // Nothing is cached here, so every get() asks the provider afresh and calls the module method
    // again.
    return provideFirstRunStore(contextProvider.get());
  }

  public static DataModule_ProvideFirstRunStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideFirstRunStoreFactory(contextProvider);
  }

  public static FirstRunStore provideFirstRunStore(Context context) {
    // Throws if the module method returns null, so injection fails at once instead of handing out
    // a null store.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideFirstRunStore(context));
  }
}
