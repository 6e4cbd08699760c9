/*
 * Builds a DevicesViewModel from one AdultsApi Provider. create stores the provider, and get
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
public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<AdultsApi> apiProvider;

  private DevicesViewModel_Factory(Provider<AdultsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public DevicesViewModel get() {
    // Each call constructs a new DevicesViewModel, and the API instance it gets is whatever the
    // provider returns.
    return newInstance(apiProvider.get());
  }

  public static DevicesViewModel_Factory create(Provider<AdultsApi> apiProvider) {
    return new DevicesViewModel_Factory(apiProvider);
  }

  public static DevicesViewModel newInstance(AdultsApi api) {
    return new DevicesViewModel(api);
  }
}
