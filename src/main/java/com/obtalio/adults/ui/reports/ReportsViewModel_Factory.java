/*
 * Builds ReportsViewModel instances for Dagger out of six dependency providers. create() stores
 * the providers in a new factory. get() pulls one value from each provider and hands them to
 * newInstance, which calls the ReportsViewModel constructor. Each get() call asks every provider
 * again, so whether the api, token store, repositories and app source are shared or new depends on
 * how those providers are bound. The factory keeps no state beyond the six final provider
 * references.
 */
package com.obtalio.adults.ui.reports;

import com.obtalio.adults.network.AdultsApi;
import com.obtalio.adults.ui.model.InstalledAppsSource;
import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.SessionsRepository;
import com.obtalio.core.data.repo.UsageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportsViewModel_Factory implements Factory<ReportsViewModel> {
  /**
   * Providers are held instead of resolved values, so no dependency is created until get() runs.
   */
  private final Provider<AdultsApi> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<UsageRepository> usageProvider;

  private final Provider<ModeSettingsRepository> modeSettingsProvider;

  private final Provider<InstalledAppsSource> appsSourceProvider;

  private final Provider<SessionsRepository> sessionsProvider;

  /**
   * Private so that instances come only from create(); the parameter order matches newInstance and
   * the ReportsViewModel constructor.
   */
  private ReportsViewModel_Factory(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<UsageRepository> usageProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<InstalledAppsSource> appsSourceProvider,
      Provider<SessionsRepository> sessionsProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.usageProvider = usageProvider;
    this.modeSettingsProvider = modeSettingsProvider;
    this.appsSourceProvider = appsSourceProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public ReportsViewModel get() {
    // Builds a new view model on every call and caches nothing, fetching the six dependencies in
    // constructor parameter order.
    return newInstance(apiProvider.get(), tokensProvider.get(), usageProvider.get(), modeSettingsProvider.get(), appsSourceProvider.get(), sessionsProvider.get());
  }

  public static ReportsViewModel_Factory create(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<UsageRepository> usageProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<InstalledAppsSource> appsSourceProvider,
      Provider<SessionsRepository> sessionsProvider) {
    return new ReportsViewModel_Factory(apiProvider, tokensProvider, usageProvider, modeSettingsProvider, appsSourceProvider, sessionsProvider);
  }

  /**
   * Lets a caller that already holds all six dependencies build the view model directly, without
   * going through providers.
   */
  public static ReportsViewModel newInstance(AdultsApi api, TokenStore tokens,
      UsageRepository usage, ModeSettingsRepository modeSettings,
      InstalledAppsSource appsSource, SessionsRepository sessions) {
    return new ReportsViewModel(api, tokens, usage, modeSettings, appsSource, sessions);
  }
}
