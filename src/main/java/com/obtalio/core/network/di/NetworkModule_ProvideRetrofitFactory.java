/*
 * Produces the Retrofit instance from the OkHttpClient, the kotlinx Json and the ApiProduct, each
 * taken from its own provider. get() resolves all three and hands them to
 * NetworkModule.provideRetrofit through the static provideRetrofit, which throws when the module
 * returns null. The static method can also be called directly with ready values.
 */
package com.obtalio.core.network.di;

import com.obtalio.core.network.ApiProduct;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<ApiProduct> productProvider;

  private NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider, Provider<ApiProduct> productProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
    this.productProvider = productProvider;
  }

  @Override
  public Retrofit get() {
    // All three providers are asked on every call, in the parameter order of provideRetrofit, and
    // the module method runs again each time.
    return provideRetrofit(clientProvider.get(), jsonProvider.get(), productProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider, Provider<ApiProduct> productProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, jsonProvider, productProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, Json json, ApiProduct product) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, json, product));
  }
}
