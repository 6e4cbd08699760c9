/*
 * Builds RulesFeed objects from seven inputs: rules, mode-settings and usage repositories, an
 * InstalledAppsSource, a RememberedAppNames, a StoreInfoCache and a Context. create stores the
 * seven providers; get calls each once, in constructor order, and hands the values to newInstance,
 * which calls the RulesFeed constructor. Two inputs are types that have their own factories in
 * this package, so a RulesFeed can sit on top of a chain of factories, each building its own
 * dependencies on demand. Every get returns a new RulesFeed.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import com.obtalio.adults.data.StoreInfoCache;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.RulesRepository;
import com.obtalio.core.data.repo.UsageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RulesFeed_Factory implements Factory<RulesFeed> {
  private final Provider<RulesRepository> rulesProvider;

  /**
   * Yields the same InstalledAppsSource type that HomeViewModel also receives; the two share one
   * instance only if the providers given to both factories return the same object.
   */
  private final Provider<InstalledAppsSource> appsProvider;

  private final Provider<ModeSettingsRepository> modesProvider;

  private final Provider<UsageRepository> usageProvider;

  private final Provider<RememberedAppNames> namesProvider;

  private final Provider<StoreInfoCache> storeProvider;

  private final Provider<Context> contextProvider;

  private RulesFeed_Factory(Provider<RulesRepository> rulesProvider,
      Provider<InstalledAppsSource> appsProvider, Provider<ModeSettingsRepository> modesProvider,
      Provider<UsageRepository> usageProvider, Provider<RememberedAppNames> namesProvider,
      Provider<StoreInfoCache> storeProvider, Provider<Context> contextProvider) {
    this.rulesProvider = rulesProvider;
    this.appsProvider = appsProvider;
    this.modesProvider = modesProvider;
    this.usageProvider = usageProvider;
    this.namesProvider = namesProvider;
    this.storeProvider = storeProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RulesFeed get() {
    // Calling get here also triggers whatever the seven providers do on each call; if appsProvider
    // or namesProvider is one of the factories above, each get builds a new InstalledAppsSource or
    // RememberedAppNames as well.
    return newInstance(rulesProvider.get(), appsProvider.get(), modesProvider.get(), usageProvider.get(), namesProvider.get(), storeProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point taking the seven providers; none is checked or called here, so a null
   * provider fails only when get runs.
   */
  public static RulesFeed_Factory create(Provider<RulesRepository> rulesProvider,
      Provider<InstalledAppsSource> appsProvider, Provider<ModeSettingsRepository> modesProvider,
      Provider<UsageRepository> usageProvider, Provider<RememberedAppNames> namesProvider,
      Provider<StoreInfoCache> storeProvider, Provider<Context> contextProvider) {
    return new RulesFeed_Factory(rulesProvider, appsProvider, modesProvider, usageProvider, namesProvider, storeProvider, contextProvider);
  }

  /**
   * Static path for callers holding all seven objects; the argument order must match the RulesFeed
   * constructor.
   */
  public static RulesFeed newInstance(RulesRepository rules, InstalledAppsSource apps,
      ModeSettingsRepository modes, UsageRepository usage, RememberedAppNames names,
      StoreInfoCache store, Context context) {
    return new RulesFeed(rules, apps, modes, usage, names, store, context);
  }
}
