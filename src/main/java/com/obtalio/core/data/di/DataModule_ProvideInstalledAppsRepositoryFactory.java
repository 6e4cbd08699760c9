/*
 * Builds an InstalledAppsRepository for Dagger: the factory holds only the database provider, and
 * each get() resolves that provider and delegates to DataModule through
 * provideInstalledAppsRepository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.InstalledAppsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideInstalledAppsRepositoryFactory implements Factory<InstalledAppsRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideInstalledAppsRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public InstalledAppsRepository get() {
    return provideInstalledAppsRepository(dbProvider.get());
  }

  /**
   * Static entry point for wiring the factory, since the constructor is private.
   */
  public static DataModule_ProvideInstalledAppsRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideInstalledAppsRepositoryFactory(dbProvider);
  }

  /**
   * Callable without a factory instance, and throws if DataModule hands back null.
   */
  public static InstalledAppsRepository provideInstalledAppsRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideInstalledAppsRepository(db));
  }
}
