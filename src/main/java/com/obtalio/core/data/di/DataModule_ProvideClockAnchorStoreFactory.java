/*
 * Supplies ClockAnchorStore to Hilt by resolving the Context provider inside get() and delegating
 * to DataModule.provideClockAnchorStore. The factory holds no instance, so reuse across calls
 * depends on the surrounding scope.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.ClockAnchorStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideClockAnchorStoreFactory implements Factory<ClockAnchorStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideClockAnchorStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClockAnchorStore get() {
    return provideClockAnchorStore(contextProvider.get());
  }

  /**
   * The constructor is private, so create is the only way to get a factory; it stores the provider
   * without calling it.
   */
  public static DataModule_ProvideClockAnchorStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideClockAnchorStoreFactory(contextProvider);
  }

  public static ClockAnchorStore provideClockAnchorStore(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideClockAnchorStore(context));
  }
}
