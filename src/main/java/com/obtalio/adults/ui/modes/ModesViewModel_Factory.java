/*
 * Builds ModesViewModel objects for the dependency graph from nine providers, one for each
 * constructor argument. The create method wraps the providers in a factory. Each get() call asks
 * every provider for a value and passes the values to newInstance, which calls the constructor.
 * The factory holds only the providers. Whether two view models share a dependency therefore
 * depends on how that dependency's provider scopes its value, not on this class.
 */
package com.obtalio.adults.ui.modes;

import android.content.Context;

import com.obtalio.adults.data.ModeTermsRepository;
import com.obtalio.adults.sync.SnapshotHolder;
import com.obtalio.adults.ui.model.InstalledAppsSource;
import com.obtalio.core.data.repo.CustomModesRepository;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.SessionsRepository;
import com.obtalio.core.engine.session.SessionEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class ModesViewModel_Factory implements Factory<ModesViewModel> {
  /**
   * Providers are kept unresolved, so no dependency is built until get() runs. Each field feeds
   * the constructor argument at the same position.
   */
  private final Provider<SnapshotHolder> snapshotsProvider;

  private final Provider<SessionsRepository> sessionRowsProvider;

  private final Provider<ModeSettingsRepository> modeSettingsProvider;

  private final Provider<CustomModesRepository> customModesProvider;

  private final Provider<ModeTermsRepository> modeTermsProvider;

  private final Provider<InstalledAppsSource> appsSourceProvider;

  private final Provider<SessionEngine> sessionsProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only through create, which takes the providers in the same order as
   * the fields.
   */
  private ModesViewModel_Factory(Provider<SnapshotHolder> snapshotsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<CustomModesRepository> customModesProvider,
      Provider<ModeTermsRepository> modeTermsProvider,
      Provider<InstalledAppsSource> appsSourceProvider, Provider<SessionEngine> sessionsProvider,
      Provider<Json> jsonProvider, Provider<Context> contextProvider) {
    this.snapshotsProvider = snapshotsProvider;
    this.sessionRowsProvider = sessionRowsProvider;
    this.modeSettingsProvider = modeSettingsProvider;
    this.customModesProvider = customModesProvider;
    this.modeTermsProvider = modeTermsProvider;
    this.appsSourceProvider = appsSourceProvider;
    this.sessionsProvider = sessionsProvider;
    this.jsonProvider = jsonProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ModesViewModel get() {
    // Every call resolves all nine providers again and builds a new ModesViewModel with new.
    // Nothing is cached here, so two get() calls return two distinct view models.
    return newInstance(snapshotsProvider.get(), sessionRowsProvider.get(), modeSettingsProvider.get(), customModesProvider.get(), modeTermsProvider.get(), appsSourceProvider.get(), sessionsProvider.get(), jsonProvider.get(), contextProvider.get());
  }

  public static ModesViewModel_Factory create(Provider<SnapshotHolder> snapshotsProvider,
      Provider<SessionsRepository> sessionRowsProvider,
      Provider<ModeSettingsRepository> modeSettingsProvider,
      Provider<CustomModesRepository> customModesProvider,
      Provider<ModeTermsRepository> modeTermsProvider,
      Provider<InstalledAppsSource> appsSourceProvider, Provider<SessionEngine> sessionsProvider,
      Provider<Json> jsonProvider, Provider<Context> contextProvider) {
    return new ModesViewModel_Factory(snapshotsProvider, sessionRowsProvider, modeSettingsProvider, customModesProvider, modeTermsProvider, appsSourceProvider, sessionsProvider, jsonProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds every dependency build the view model without providers. The
   * argument order matches the constructor exactly.
   */
  public static ModesViewModel newInstance(SnapshotHolder snapshots, SessionsRepository sessionRows,
      ModeSettingsRepository modeSettings, CustomModesRepository customModes,
      ModeTermsRepository modeTerms, InstalledAppsSource appsSource, SessionEngine sessions,
      Json json, Context context) {
    return new ModesViewModel(snapshots, sessionRows, modeSettings, customModes, modeTerms, appsSource, sessions, json, context);
  }
}
