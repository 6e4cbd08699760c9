/*
 * Supplies a SessionStore to Dagger by resolving the Context provider on each get() and passing
 * the Context to DataModule through provideSessionStore.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.prefs.SessionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideSessionStoreFactory implements Factory<SessionStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideSessionStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SessionStore get() {
    return provideSessionStore(contextProvider.get());
  }

  public static DataModule_ProvideSessionStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideSessionStoreFactory(contextProvider);
  }

  public static SessionStore provideSessionStore(Context context) {
    // Throws if the module method returns null, so injection fails instead of yielding a null
    // store.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideSessionStore(context));
  }
}
