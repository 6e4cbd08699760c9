/*
 * Supplies CommandsRepository to Hilt: get() resolves the ObtalioDatabase provider and passes the
 * database to DataModule.provideCommandsRepository. Nothing is resolved when the factory is
 * created, only when get() runs, and each get() builds a fresh repository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.CommandsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideCommandsRepositoryFactory implements Factory<CommandsRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideCommandsRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CommandsRepository get() {
    return provideCommandsRepository(dbProvider.get());
  }

  public static DataModule_ProvideCommandsRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideCommandsRepositoryFactory(dbProvider);
  }

  public static CommandsRepository provideCommandsRepository(ObtalioDatabase db) {
    // A null from the module becomes an exception here instead of an injected null.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideCommandsRepository(db));
  }
}
