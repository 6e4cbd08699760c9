/*
 * Supplies AdultsRedemption instances to Dagger by pairing a held AdultsApi provider with a static
 * constructor helper, newInstance.
 */
package com.obtalio.adults.data;

import com.obtalio.adults.network.AdultsApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AdultsRedemption_Factory implements Factory<AdultsRedemption> {
  private final Provider<AdultsApi> apiProvider;

  private AdultsRedemption_Factory(Provider<AdultsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AdultsRedemption get() {
    // The provider is asked again on every call and a fresh AdultsRedemption is built, so nothing
    // is cached here.
    return newInstance(apiProvider.get());
  }

  public static AdultsRedemption_Factory create(Provider<AdultsApi> apiProvider) {
    return new AdultsRedemption_Factory(apiProvider);
  }

  public static AdultsRedemption newInstance(AdultsApi api) {
    return new AdultsRedemption(api);
  }
}
