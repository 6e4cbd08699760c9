/*
 * Builds AccountViewModel instances from eight Providers that the factory holds for its whole
 * lifetime. create stores the providers. get pulls one value from each and passes them to
 * newInstance, which calls the AccountViewModel constructor. newInstance can also be called
 * directly with dependencies already in hand, which skips the providers.
 */
package com.obtalio.adults.ui.account;

import android.content.Context;

import com.obtalio.adults.network.AdultsApi;
import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.prefs.RenewalScreenStore;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.OutboxRepository;
import com.obtalio.core.data.repo.SubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  // Each provider stays unresolved until get runs, so building the factory does not yet obtain the
  // API, stores, repositories, Json or Context.
  private final Provider<AdultsApi> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<OutboxRepository> outboxProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<ModeSettingsRepository> modeSettingsProvider;

  private final Provider<RenewalScreenStore> renewalScreenProvider;

  private final Provider<Context> contextProvider;

  // Private, so instances come only from create, which forwards its eight providers in this same
  // order.
  private AccountViewModel_Factory(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<OutboxRepository> outboxProvider,
      Provider<Json> jsonProvider, Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<RenewalScreenStore> renewalScreenProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.outboxProvider = outboxProvider;
    this.jsonProvider = jsonProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.modeSettingsProvider = modeSettingsProvider;
    this.renewalScreenProvider = renewalScreenProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountViewModel get() {
    // Java evaluates these arguments left to right, so the providers are resolved in the order
    // api, tokens, outbox, json, subscriptions, modeSettings, renewalScreen, context. Each call
    // constructs a new AccountViewModel, and any dependency is fresh when its provider is
    // unscoped.
    return newInstance(apiProvider.get(), tokensProvider.get(), outboxProvider.get(), jsonProvider.get(), subscriptionsProvider.get(), modeSettingsProvider.get(), renewalScreenProvider.get(), contextProvider.get());
  }

  // Static entry point for the factory; it captures the providers without invoking any of them.
  public static AccountViewModel_Factory create(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<OutboxRepository> outboxProvider,
      Provider<Json> jsonProvider, Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<RenewalScreenStore> renewalScreenProvider, Provider<Context> contextProvider) {
    return new AccountViewModel_Factory(apiProvider, tokensProvider, outboxProvider, jsonProvider, subscriptionsProvider, modeSettingsProvider, renewalScreenProvider, contextProvider);
  }

  // Static and free of Providers, so a caller holding concrete dependencies can build the view
  // model in one call.
  public static AccountViewModel newInstance(AdultsApi api, TokenStore tokens,
      OutboxRepository outbox, Json json, SubscriptionRepository subscriptions,
      ModeSettingsRepository modeSettings, RenewalScreenStore renewalScreen, Context context) {
    return new AccountViewModel(api, tokens, outbox, json, subscriptions, modeSettings, renewalScreen, context);
  }
}
