/*
 * Builds the OkHttpClient from four inputs: the Android Context, the TokenStore, the
 * ClockAnchorStore and the RevokedTokenHandler. A factory is made only through create(), which
 * stores the four providers. Each get() asks every provider for a value and passes them to
 * NetworkModule.provideOkHttpClient through the static provideOkHttpClient, which throws if the
 * module returns null. The static method also lets a caller build a client from values it already
 * holds, with no providers involved.
 */
package com.obtalio.core.network.di;

import android.content.Context;

import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.prefs.ClockAnchorStore;
import com.obtalio.core.network.interceptor.RevokedTokenHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<ClockAnchorStore> clockAnchorsProvider;

  private final Provider<RevokedTokenHandler> revokedTokenHandlerProvider;

  private NetworkModule_ProvideOkHttpClientFactory(Provider<Context> contextProvider,
      Provider<TokenStore> tokensProvider, Provider<ClockAnchorStore> clockAnchorsProvider,
      Provider<RevokedTokenHandler> revokedTokenHandlerProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.clockAnchorsProvider = clockAnchorsProvider;
    this.revokedTokenHandlerProvider = revokedTokenHandlerProvider;
  }

  @Override
  public OkHttpClient get() {
    // The providers are read in the module method's parameter order. Every get() calls the module
    // method again, so keeping one client for the app is up to whatever holds this factory.
    return provideOkHttpClient(contextProvider.get(), tokensProvider.get(), clockAnchorsProvider.get(), revokedTokenHandlerProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<Context> contextProvider,
      Provider<TokenStore> tokensProvider, Provider<ClockAnchorStore> clockAnchorsProvider,
      Provider<RevokedTokenHandler> revokedTokenHandlerProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(contextProvider, tokensProvider, clockAnchorsProvider, revokedTokenHandlerProvider);
  }

  public static OkHttpClient provideOkHttpClient(Context context, TokenStore tokens,
      ClockAnchorStore clockAnchors, RevokedTokenHandler revokedTokenHandler) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(context, tokens, clockAnchors, revokedTokenHandler));
  }
}
