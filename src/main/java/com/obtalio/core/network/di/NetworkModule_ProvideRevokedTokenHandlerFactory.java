/*
 * Produces the RevokedTokenHandler, which the OkHttp client factory takes as one of its inputs,
 * from the TeardownStore and the ApiProduct. get() resolves both providers and passes them to
 * NetworkModule.provideRevokedTokenHandler through the static method, which throws on a null
 * result.
 */
package com.obtalio.core.network.di;

import com.obtalio.core.data.prefs.TeardownStore;
import com.obtalio.core.network.ApiProduct;
import com.obtalio.core.network.interceptor.RevokedTokenHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideRevokedTokenHandlerFactory implements Factory<RevokedTokenHandler> {
  private final Provider<TeardownStore> teardownProvider;

  private final Provider<ApiProduct> productProvider;

  private NetworkModule_ProvideRevokedTokenHandlerFactory(Provider<TeardownStore> teardownProvider,
      Provider<ApiProduct> productProvider) {
    this.teardownProvider = teardownProvider;
    this.productProvider = productProvider;
  }

  @Override
  public RevokedTokenHandler get() {
    // The handler keeps its revoked flag in instance memory, so the client that sets it and any
    // code that reads or clears it must share one instance. Each get() returns whatever the module
    // method returns.
    return provideRevokedTokenHandler(teardownProvider.get(), productProvider.get());
  }

  public static NetworkModule_ProvideRevokedTokenHandlerFactory create(
      Provider<TeardownStore> teardownProvider, Provider<ApiProduct> productProvider) {
    return new NetworkModule_ProvideRevokedTokenHandlerFactory(teardownProvider, productProvider);
  }

  public static RevokedTokenHandler provideRevokedTokenHandler(TeardownStore teardown,
      ApiProduct product) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRevokedTokenHandler(teardown, product));
  }
}
