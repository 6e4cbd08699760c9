/*
 * Supplies CustomModesRepository to Hilt by asking its database provider for ObtalioDatabase
 * inside get() and delegating to DataModule.provideCustomModesRepository. The factory keeps no
 * result, so every get() constructs a new repository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.CustomModesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideCustomModesRepositoryFactory implements Factory<CustomModesRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideCustomModesRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CustomModesRepository get() {
    return provideCustomModesRepository(dbProvider.get());
  }

  public static DataModule_ProvideCustomModesRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideCustomModesRepositoryFactory(dbProvider);
  }

  /**
   * The static form lets callers that already hold a database build the repository directly, with
   * the same non-null check as get().
   */
  public static CustomModesRepository provideCustomModesRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideCustomModesRepository(db));
  }
}
