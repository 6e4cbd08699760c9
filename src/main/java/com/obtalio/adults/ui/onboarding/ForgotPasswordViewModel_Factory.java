/*
 * Builds ForgotPasswordViewModel from a single AdultsApi provider. The create method stores the
 * provider. Each get() resolves it and constructs a new view model through newInstance.
 */
package com.obtalio.adults.ui.onboarding;

import com.obtalio.adults.network.AdultsApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ForgotPasswordViewModel_Factory implements Factory<ForgotPasswordViewModel> {
  private final Provider<AdultsApi> apiProvider;

  private ForgotPasswordViewModel_Factory(Provider<AdultsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ForgotPasswordViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static ForgotPasswordViewModel_Factory create(Provider<AdultsApi> apiProvider) {
    return new ForgotPasswordViewModel_Factory(apiProvider);
  }

  /**
   * Direct construction path for callers that already hold an AdultsApi, with no provider lookup.
   */
  public static ForgotPasswordViewModel newInstance(AdultsApi api) {
    return new ForgotPasswordViewModel(api);
  }
}
