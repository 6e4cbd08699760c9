/*
 * Supplies an OutboxRepository to Dagger: get() resolves the database provider and delegates to
 * provideOutboxRepository, which calls DataModule and null-checks its result.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.OutboxRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideOutboxRepositoryFactory implements Factory<OutboxRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideOutboxRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public OutboxRepository get() {
    // Holds no cached repository; every call asks the provider and calls the module method afresh.
    return provideOutboxRepository(dbProvider.get());
  }

  public static DataModule_ProvideOutboxRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideOutboxRepositoryFactory(dbProvider);
  }

  public static OutboxRepository provideOutboxRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideOutboxRepository(db));
  }
}
