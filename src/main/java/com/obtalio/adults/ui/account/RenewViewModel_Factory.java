/*
 * Builds RenewViewModel instances from seven Providers covering the API, subscriptions,
 * redemption, sync coordination, connectivity, tokens and a Context. create captures the
 * providers. get resolves one value from each and passes them to newInstance, which calls the
 * RenewViewModel constructor. newInstance can also be called with concrete dependencies directly.
 */
package com.obtalio.adults.ui.account;

import android.content.Context;

import com.obtalio.adults.data.AdultsRedemption;
import com.obtalio.adults.network.AdultsApi;
import com.obtalio.adults.sync.SyncCoordinator;
import com.obtalio.adults.ui.model.Connectivity;
import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.repo.SubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RenewViewModel_Factory implements Factory<RenewViewModel> {
  // Providers stay unresolved until get runs, so constructing the factory obtains none of the
  // seven dependencies.
  private final Provider<AdultsApi> apiProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<AdultsRedemption> redemptionProvider;

  private final Provider<SyncCoordinator> coordinatorProvider;

  private final Provider<Connectivity> connectivityProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<Context> contextProvider;

  // Private, so instances come only through create, which forwards the providers in this same
  // order.
  private RenewViewModel_Factory(Provider<AdultsApi> apiProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<AdultsRedemption> redemptionProvider,
      Provider<SyncCoordinator> coordinatorProvider, Provider<Connectivity> connectivityProvider,
      Provider<TokenStore> tokensProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.redemptionProvider = redemptionProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.connectivityProvider = connectivityProvider;
    this.tokensProvider = tokensProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RenewViewModel get() {
    // Arguments are evaluated left to right, so the providers resolve in the order api,
    // subscriptions, redemption, coordinator, connectivity, tokens, context, matching
    // newInstance's parameters. Every call builds a new RenewViewModel.
    return newInstance(apiProvider.get(), subscriptionsProvider.get(), redemptionProvider.get(), coordinatorProvider.get(), connectivityProvider.get(), tokensProvider.get(), contextProvider.get());
  }

  // Static entry point; it stores the providers and invokes none of them.
  public static RenewViewModel_Factory create(Provider<AdultsApi> apiProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<AdultsRedemption> redemptionProvider,
      Provider<SyncCoordinator> coordinatorProvider, Provider<Connectivity> connectivityProvider,
      Provider<TokenStore> tokensProvider, Provider<Context> contextProvider) {
    return new RenewViewModel_Factory(apiProvider, subscriptionsProvider, redemptionProvider, coordinatorProvider, connectivityProvider, tokensProvider, contextProvider);
  }

  // Static and free of Providers, so a RenewViewModel can be built from dependencies already in
  // hand.
  public static RenewViewModel newInstance(AdultsApi api, SubscriptionRepository subscriptions,
      AdultsRedemption redemption, SyncCoordinator coordinator, Connectivity connectivity,
      TokenStore tokens, Context context) {
    return new RenewViewModel(api, subscriptions, redemption, coordinator, connectivity, tokens, context);
  }
}
