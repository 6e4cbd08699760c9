/*
 * Exposes the AdultsApi binding from AdultsBindingsModule to Dagger: get takes a Retrofit from the
 * stored provider and hands it to the static provideAdultsApi, which asks the module's single
 * INSTANCE for the API.
 */
package com.obtalio.adults.di;

import com.obtalio.adults.network.AdultsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class AdultsBindingsModule_ProvideAdultsApiFactory implements Factory<AdultsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AdultsBindingsModule_ProvideAdultsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AdultsApi get() {
    return provideAdultsApi(retrofitProvider.get());
  }

  public static AdultsBindingsModule_ProvideAdultsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AdultsBindingsModule_ProvideAdultsApiFactory(retrofitProvider);
  }

  public static AdultsApi provideAdultsApi(Retrofit retrofit) {
    // A null from the module method throws here, so callers never receive a null AdultsApi.
    return Preconditions.checkNotNullFromProvides(AdultsBindingsModule.INSTANCE.provideAdultsApi(retrofit));
  }
}
