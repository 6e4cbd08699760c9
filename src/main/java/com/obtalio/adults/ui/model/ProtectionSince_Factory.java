/*
 * Builds ProtectionSince objects from an AdultsApi, a TokenStore and a Context. create stores the
 * three providers untouched; get asks each for one value, in the order api, tokens, context, and
 * passes them to newInstance, which calls the ProtectionSince constructor. Every get therefore
 * yields a new ProtectionSince, and whether the API client and token store behind it are shared
 * depends only on the providers given to create.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import com.obtalio.adults.network.AdultsApi;
import com.obtalio.core.data.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProtectionSince_Factory implements Factory<ProtectionSince> {
  private final Provider<AdultsApi> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<Context> contextProvider;

  private ProtectionSince_Factory(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProtectionSince get() {
    return newInstance(apiProvider.get(), tokensProvider.get(), contextProvider.get());
  }

  public static ProtectionSince_Factory create(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<Context> contextProvider) {
    return new ProtectionSince_Factory(apiProvider, tokensProvider, contextProvider);
  }

  /**
   * Static path for a caller holding the three objects directly; get uses it too, so both paths
   * build the object identically.
   */
  public static ProtectionSince newInstance(AdultsApi api, TokenStore tokens, Context context) {
    return new ProtectionSince(api, tokens, context);
  }
}
