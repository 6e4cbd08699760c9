/*
 * Builds InternetFilterViewModel instances for Dagger from a Context provider and an AdultsApi
 * provider. create() stores both providers. get() fetches one value from each and passes them to
 * newInstance, which calls the view model constructor. Nothing is cached, so every get() yields a
 * new view model.
 */
package com.obtalio.adults.ui.rules;

import android.content.Context;

import com.obtalio.adults.network.AdultsApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InternetFilterViewModel_Factory implements Factory<InternetFilterViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AdultsApi> apiProvider;

  private InternetFilterViewModel_Factory(Provider<Context> contextProvider,
      Provider<AdultsApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public InternetFilterViewModel get() {
    // Context is fetched before api to match the constructor parameter order.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static InternetFilterViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AdultsApi> apiProvider) {
    return new InternetFilterViewModel_Factory(contextProvider, apiProvider);
  }

  public static InternetFilterViewModel newInstance(Context context, AdultsApi api) {
    return new InternetFilterViewModel(context, api);
  }
}
