/*
 * Supplies a LifecycleStore to Dagger: get() takes a Context from the provider and hands it to the
 * static provideLifecycleStore, which calls DataModule and rejects null.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.LifecycleStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideLifecycleStoreFactory implements Factory<LifecycleStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideLifecycleStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LifecycleStore get() {
    // This factory holds no instance of its own; each call resolves the provider and calls the
    // module method again.
    return provideLifecycleStore(contextProvider.get());
  }

  public static DataModule_ProvideLifecycleStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideLifecycleStoreFactory(contextProvider);
  }

  public static LifecycleStore provideLifecycleStore(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideLifecycleStore(context));
  }
}
