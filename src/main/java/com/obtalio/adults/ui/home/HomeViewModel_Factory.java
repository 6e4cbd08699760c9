/*
 * Builds HomeViewModel objects from ten dependencies, each held behind its own Provider. create
 * stores the providers without calling any of them; get then asks every provider for one value, in
 * constructor order, and passes the results to newInstance, which calls the HomeViewModel
 * constructor. Nothing is cached here, so every get call returns a new view model, while whether
 * the dependencies inside it are shared or fresh is decided by the providers passed in. The field
 * names do not match their types: sessionRowsProvider yields a SessionsRepository, and
 * sessionsProvider yields a SessionEngine.
 */
package com.obtalio.adults.ui.home;

import android.content.Context;

import com.obtalio.adults.sync.SnapshotHolder;
import com.obtalio.adults.ui.model.Connectivity;
import com.obtalio.adults.ui.model.InstalledAppsSource;
import com.obtalio.adults.ui.model.ManualRefresh;
import com.obtalio.adults.ui.model.ProtectionSince;
import com.obtalio.adults.ui.model.RulesFeed;
import com.obtalio.core.data.repo.SessionsRepository;
import com.obtalio.core.data.repo.SubscriptionRepository;
import com.obtalio.core.engine.session.SessionEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * A maintainer adding a constructor parameter to HomeViewModel must add a field, a constructor
 * argument, a create argument, a newInstance argument and a get call here, all in the same
 * position.
 */
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<SnapshotHolder> snapshotsProvider;

  private final Provider<SessionsRepository> sessionRowsProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<RulesFeed> rulesFeedProvider;

  private final Provider<InstalledAppsSource> appsSourceProvider;

  private final Provider<SessionEngine> sessionsProvider;

  private final Provider<Connectivity> connectivityProvider;

  private final Provider<ProtectionSince> protectionSinceProvider;

  private final Provider<ManualRefresh> manualRefreshProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only through create; it only keeps the references, so no dependency
   * is built until get runs.
   */
  private HomeViewModel_Factory(Provider<SnapshotHolder> snapshotsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<InstalledAppsSource> appsSourceProvider,
      Provider<SessionEngine> sessionsProvider, Provider<Connectivity> connectivityProvider,
      Provider<ProtectionSince> protectionSinceProvider,
      Provider<ManualRefresh> manualRefreshProvider, Provider<Context> contextProvider) {
    this.snapshotsProvider = snapshotsProvider;
    this.sessionRowsProvider = sessionRowsProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.rulesFeedProvider = rulesFeedProvider;
    this.appsSourceProvider = appsSourceProvider;
    this.sessionsProvider = sessionsProvider;
    this.connectivityProvider = connectivityProvider;
    this.protectionSinceProvider = protectionSinceProvider;
    this.manualRefreshProvider = manualRefreshProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each of the ten providers is called once per get, in parameter order; because all ten types
    // differ, putting a value in the wrong slot fails to compile rather than silently swapping
    // dependencies.
    return newInstance(snapshotsProvider.get(), sessionRowsProvider.get(), subscriptionsProvider.get(), rulesFeedProvider.get(), appsSourceProvider.get(), sessionsProvider.get(), connectivityProvider.get(), protectionSinceProvider.get(), manualRefreshProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that wraps ten ready providers in a factory; it does not check them for
   * null, so a missing provider shows up only when get calls it.
   */
  public static HomeViewModel_Factory create(Provider<SnapshotHolder> snapshotsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<RulesFeed> rulesFeedProvider, Provider<InstalledAppsSource> appsSourceProvider,
      Provider<SessionEngine> sessionsProvider, Provider<Connectivity> connectivityProvider,
      Provider<ProtectionSince> protectionSinceProvider,
      Provider<ManualRefresh> manualRefreshProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(snapshotsProvider, sessionRowsProvider, subscriptionsProvider, rulesFeedProvider, appsSourceProvider, sessionsProvider, connectivityProvider, protectionSinceProvider, manualRefreshProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds the ten objects build the view model without providers, and
   * get goes through here too, so both paths construct it the same way.
   */
  public static HomeViewModel newInstance(SnapshotHolder snapshots,
      SessionsRepository sessionRows, SubscriptionRepository subscriptions, RulesFeed rulesFeed,
      InstalledAppsSource appsSource, SessionEngine sessions, Connectivity connectivity,
      ProtectionSince protectionSince, ManualRefresh manualRefresh, Context context) {
    return new HomeViewModel(snapshots, sessionRows, subscriptions, rulesFeed, appsSource, sessions, connectivity, protectionSince, manualRefresh, context);
  }
}
