/*
 * Builds SetupShare objects for Dagger by holding one provider per constructor argument, eight in
 * all, spanning rule and mode repositories, a kotlinx Json serializer and a Context. get reads
 * every provider in constructor order and passes the values to the static newInstance, while
 * create wraps a set of providers into a factory. Nothing is cached, so each get yields a new
 * SetupShare.
 */
package com.obtalio.adults.share;

import android.content.Context;

import com.obtalio.adults.data.FactorTermsRepository;
import com.obtalio.adults.data.ModeTermsRepository;
import com.obtalio.adults.ui.model.RulesFeed;
import com.obtalio.core.data.repo.CustomModesRepository;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.RulesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class SetupShare_Factory implements Factory<SetupShare> {
  /**
   * Providers are stored rather than their values, so each dependency is resolved only when get
   * runs.
   */
  private final Provider<RulesRepository> rulesProvider;

  private final Provider<RulesFeed> rulesFeedProvider;

  private final Provider<CustomModesRepository> customModesProvider;

  private final Provider<ModeSettingsRepository> modeSettingsProvider;

  /**
   * The factories in the adults data package build these two repositories over an AdultsDatabase.
   */
  private final Provider<ModeTermsRepository> modeTermsProvider;

  private final Provider<FactorTermsRepository> factorTermsProvider;

  /**
   * The kotlinx.serialization Json value is handed to SetupShare as the provider returns it.
   */
  private final Provider<Json> jsonProvider;

  private final Provider<Context> contextProvider;

  private SetupShare_Factory(Provider<RulesRepository> rulesProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<CustomModesRepository> customModesProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<ModeTermsRepository> modeTermsProvider,
      Provider<FactorTermsRepository> factorTermsProvider, Provider<Json> jsonProvider,
      Provider<Context> contextProvider) {
    this.rulesProvider = rulesProvider;
    this.rulesFeedProvider = rulesFeedProvider;
    this.customModesProvider = customModesProvider;
    this.modeSettingsProvider = modeSettingsProvider;
    this.modeTermsProvider = modeTermsProvider;
    this.factorTermsProvider = factorTermsProvider;
    this.jsonProvider = jsonProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SetupShare get() {
    // Each provider is read once per call, in constructor order; since all eight types differ, a
    // misordered argument fails to compile rather than passing the wrong dependency.
    return newInstance(rulesProvider.get(), rulesFeedProvider.get(), customModesProvider.get(), modeSettingsProvider.get(), modeTermsProvider.get(), factorTermsProvider.get(), jsonProvider.get(), contextProvider.get());
  }

  public static SetupShare_Factory create(Provider<RulesRepository> rulesProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<CustomModesRepository> customModesProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<ModeTermsRepository> modeTermsProvider,
      Provider<FactorTermsRepository> factorTermsProvider, Provider<Json> jsonProvider,
      Provider<Context> contextProvider) {
    return new SetupShare_Factory(rulesProvider, rulesFeedProvider, customModesProvider, modeSettingsProvider, modeTermsProvider, factorTermsProvider, jsonProvider, contextProvider);
  }

  /**
   * Static path for building a SetupShare from values already in hand, with the same argument
   * order as the constructor.
   */
  public static SetupShare newInstance(RulesRepository rules, RulesFeed rulesFeed,
      CustomModesRepository customModes, ModeSettingsRepository modeSettings,
      ModeTermsRepository modeTerms, FactorTermsRepository factorTerms, Json json, Context context) {
    return new SetupShare(rules, rulesFeed, customModes, modeSettings, modeTerms, factorTerms, json, context);
  }
}
