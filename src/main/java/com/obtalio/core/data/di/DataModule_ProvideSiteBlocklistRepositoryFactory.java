/*
 * Supplies a SiteBlocklistRepository to Dagger: get() resolves the database provider and passes
 * the database to DataModule through the static helper, which null-checks the result.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.SiteBlocklistRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideSiteBlocklistRepositoryFactory implements Factory<SiteBlocklistRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideSiteBlocklistRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SiteBlocklistRepository get() {
    // This factory holds no repository of its own, so every call asks the provider and the module
    // afresh.
    return provideSiteBlocklistRepository(dbProvider.get());
  }

  public static DataModule_ProvideSiteBlocklistRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideSiteBlocklistRepositoryFactory(dbProvider);
  }

  public static SiteBlocklistRepository provideSiteBlocklistRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideSiteBlocklistRepository(db));
  }
}
