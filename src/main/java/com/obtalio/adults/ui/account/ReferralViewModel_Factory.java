/*
 * Builds a ReferralViewModel from one AdultsApi Provider. create stores the provider, and get
 * resolves it and passes the result to newInstance, which calls the constructor.
 */
package com.obtalio.adults.ui.account;

import com.obtalio.adults.network.AdultsApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ReferralViewModel_Factory implements Factory<ReferralViewModel> {
  private final Provider<AdultsApi> apiProvider;

  private ReferralViewModel_Factory(Provider<AdultsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReferralViewModel get() {
    // Each call constructs a new ReferralViewModel, and the API instance it gets is whatever the
    // provider returns.
    return newInstance(apiProvider.get());
  }

  public static ReferralViewModel_Factory create(Provider<AdultsApi> apiProvider) {
    return new ReferralViewModel_Factory(apiProvider);
  }

  public static ReferralViewModel newInstance(AdultsApi api) {
    return new ReferralViewModel(api);
  }
}
