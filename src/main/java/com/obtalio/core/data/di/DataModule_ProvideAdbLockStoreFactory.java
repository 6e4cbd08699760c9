/*
 * Hands Hilt an AdbLockStore: get() pulls the Context from its provider at call time and passes it
 * to DataModule.provideAdbLockStore. Each call builds a new store, because the factory caches
 * nothing itself.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.AdbLockStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideAdbLockStoreFactory implements Factory<AdbLockStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideAdbLockStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AdbLockStore get() {
    return provideAdbLockStore(contextProvider.get());
  }

  public static DataModule_ProvideAdbLockStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideAdbLockStoreFactory(contextProvider);
  }

  public static AdbLockStore provideAdbLockStore(Context context) {
    // Throws if the module returns null, so no null reaches an injection site.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideAdbLockStore(context));
  }
}
