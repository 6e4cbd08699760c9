/*
 * Builds RulesViewModel instances for Dagger out of nine dependency providers: rule and mode
 * repositories, the rules feed, the installed-apps source, factor terms, manual refresh, app
 * removal, JSON and a Context. create() stores the providers in a new factory. get() pulls one
 * value from each provider and passes them to newInstance, which calls the RulesViewModel
 * constructor. Every get() asks all nine providers again, so sharing depends on how each
 * dependency is bound. The only state is the final provider references.
 */
package com.obtalio.adults.ui.rules;

import android.content.Context;

import com.obtalio.adults.data.FactorTermsRepository;
import com.obtalio.adults.ui.model.InstalledAppsSource;
import com.obtalio.adults.ui.model.ManualRefresh;
import com.obtalio.adults.ui.model.RulesFeed;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.RulesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class RulesViewModel_Factory implements Factory<RulesViewModel> {
  /**
   * Held as providers, so no dependency is resolved until get() runs.
   */
  private final Provider<RulesRepository> rulesProvider;

  private final Provider<RulesFeed> rulesFeedProvider;

  private final Provider<InstalledAppsSource> appsSourceProvider;

  private final Provider<ModeSettingsRepository> modeSettingsProvider;

  private final Provider<FactorTermsRepository> factorTermsProvider;

  private final Provider<ManualRefresh> manualRefreshProvider;

  /**
   * Supplied to Dagger by AppRemoval's own factory, which builds a new AppRemoval per call.
   */
  private final Provider<AppRemoval> appRemovalProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private so that instances come only from create(); the parameter order must match newInstance
   * and the constructor.
   */
  private RulesViewModel_Factory(Provider<RulesRepository> rulesProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<InstalledAppsSource> appsSourceProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<FactorTermsRepository> factorTermsProvider,
      Provider<ManualRefresh> manualRefreshProvider, Provider<AppRemoval> appRemovalProvider,
      Provider<Json> jsonProvider, Provider<Context> contextProvider) {
    this.rulesProvider = rulesProvider;
    this.rulesFeedProvider = rulesFeedProvider;
    this.appsSourceProvider = appsSourceProvider;
    this.modeSettingsProvider = modeSettingsProvider;
    this.factorTermsProvider = factorTermsProvider;
    this.manualRefreshProvider = manualRefreshProvider;
    this.appRemovalProvider = appRemovalProvider;
    this.jsonProvider = jsonProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RulesViewModel get() {
    // Builds a new view model on every call, fetching the nine dependencies in constructor
    // parameter order; nothing is cached.
    return newInstance(rulesProvider.get(), rulesFeedProvider.get(), appsSourceProvider.get(), modeSettingsProvider.get(), factorTermsProvider.get(), manualRefreshProvider.get(), appRemovalProvider.get(), jsonProvider.get(), contextProvider.get());
  }

  public static RulesViewModel_Factory create(Provider<RulesRepository> rulesProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<InstalledAppsSource> appsSourceProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<FactorTermsRepository> factorTermsProvider,
      Provider<ManualRefresh> manualRefreshProvider, Provider<AppRemoval> appRemovalProvider,
      Provider<Json> jsonProvider, Provider<Context> contextProvider) {
    return new RulesViewModel_Factory(rulesProvider, rulesFeedProvider, appsSourceProvider, modeSettingsProvider, factorTermsProvider, manualRefreshProvider, appRemovalProvider, jsonProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds all nine dependencies build the view model directly, without
   * going through providers.
   */
  public static RulesViewModel newInstance(RulesRepository rules, RulesFeed rulesFeed,
      InstalledAppsSource appsSource, ModeSettingsRepository modeSettings,
      FactorTermsRepository factorTerms, ManualRefresh manualRefresh, AppRemoval appRemoval,
      Json json, Context context) {
    return new RulesViewModel(rules, rulesFeed, appsSource, modeSettings, factorTerms, manualRefresh, appRemoval, json, context);
  }
}
