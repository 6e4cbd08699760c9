/*
 * Builds a UsageRepository for Dagger by resolving the database provider on each get() and passing
 * the database to DataModule through provideUsageRepository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.UsageRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideUsageRepositoryFactory implements Factory<UsageRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideUsageRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UsageRepository get() {
    return provideUsageRepository(dbProvider.get());
  }

  public static DataModule_ProvideUsageRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideUsageRepositoryFactory(dbProvider);
  }

  public static UsageRepository provideUsageRepository(ObtalioDatabase db) {
    // Throws if the module method returns null, so injection stops instead of handing out null.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideUsageRepository(db));
  }
}
