/*
 * Supplies EventsRepository to Hilt: the ObtalioDatabase provider is called inside get(), not at
 * construction, and the database goes to DataModule.provideEventsRepository. That call builds a
 * new repository each time.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.EventsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideEventsRepositoryFactory implements Factory<EventsRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideEventsRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public EventsRepository get() {
    return provideEventsRepository(dbProvider.get());
  }

  public static DataModule_ProvideEventsRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideEventsRepositoryFactory(dbProvider);
  }

  public static EventsRepository provideEventsRepository(ObtalioDatabase db) {
    // checkNotNullFromProvides throws on a null result, so a broken provider fails here at
    // injection time.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideEventsRepository(db));
  }
}
