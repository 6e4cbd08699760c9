/*
 * Supplies a ProtectionStore to Dagger by taking a Context from the provider on each get() and
 * handing it to DataModule through the static provideProtectionStore.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.ProtectionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideProtectionStoreFactory implements Factory<ProtectionStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideProtectionStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProtectionStore get() {
    return provideProtectionStore(contextProvider.get());
  }

  public static DataModule_ProvideProtectionStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideProtectionStoreFactory(contextProvider);
  }

  public static ProtectionStore provideProtectionStore(Context context) {
    // checkNotNullFromProvides throws if DataModule returns null, so consumers never see a null
    // store.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideProtectionStore(context));
  }
}
