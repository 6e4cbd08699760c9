/*
 * Supplies a HardeningRepository to Dagger by pulling the database from dbProvider on each get()
 * and passing it to DataModule's provider method through the static helper.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.HardeningRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideHardeningRepositoryFactory implements Factory<HardeningRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideHardeningRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public HardeningRepository get() {
    return provideHardeningRepository(dbProvider.get());
  }

  public static DataModule_ProvideHardeningRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideHardeningRepositoryFactory(dbProvider);
  }

  public static HardeningRepository provideHardeningRepository(ObtalioDatabase db) {
    // checkNotNullFromProvides throws when DataModule returns null, so a caller never receives a
    // null repository.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideHardeningRepository(db));
  }
}
