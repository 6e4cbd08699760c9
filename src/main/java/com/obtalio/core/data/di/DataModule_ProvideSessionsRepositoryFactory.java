/*
 * Builds a SessionsRepository for Dagger: the only state is the database provider, which each
 * get() resolves before delegating to DataModule through provideSessionsRepository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.SessionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideSessionsRepositoryFactory implements Factory<SessionsRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideSessionsRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SessionsRepository get() {
    // Nothing is cached between calls; the provider and the module are consulted every time.
    return provideSessionsRepository(dbProvider.get());
  }

  public static DataModule_ProvideSessionsRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideSessionsRepositoryFactory(dbProvider);
  }

  public static SessionsRepository provideSessionsRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideSessionsRepository(db));
  }
}
