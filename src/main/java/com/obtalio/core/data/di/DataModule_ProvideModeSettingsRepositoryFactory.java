/*
 * Builds a ModeSettingsRepository for Dagger by resolving the database provider on each get() and
 * passing the database to DataModule's method through the static helper.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.ModeSettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideModeSettingsRepositoryFactory implements Factory<ModeSettingsRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideModeSettingsRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ModeSettingsRepository get() {
    // Nothing is kept between calls, so the provider is asked for the database every time.
    return provideModeSettingsRepository(dbProvider.get());
  }

  public static DataModule_ProvideModeSettingsRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideModeSettingsRepositoryFactory(dbProvider);
  }

  public static ModeSettingsRepository provideModeSettingsRepository(ObtalioDatabase db) {
    // Throws when the module returns null, which stops injection rather than passing a null
    // repository on.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideModeSettingsRepository(db));
  }
}
