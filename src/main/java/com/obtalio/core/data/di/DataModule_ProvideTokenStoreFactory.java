/*
 * Supplies a TokenStore to Dagger: get() resolves the Context provider and delegates to DataModule
 * through the static provideTokenStore, which rejects a null result.
 */
package com.obtalio.core.data.di;

import android.content.Context;

import com.obtalio.core.data.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideTokenStoreFactory implements Factory<TokenStore> {
  private final Provider<Context> contextProvider;

  private DataModule_ProvideTokenStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TokenStore get() {
    // Holds nothing between calls, so the Context and the module are asked afresh each time.
    return provideTokenStore(contextProvider.get());
  }

  public static DataModule_ProvideTokenStoreFactory create(Provider<Context> contextProvider) {
    return new DataModule_ProvideTokenStoreFactory(contextProvider);
  }

  public static TokenStore provideTokenStore(Context context) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideTokenStore(context));
  }
}
