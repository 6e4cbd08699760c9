/*
 * Turns an ObtalioDatabase into the AdultsDatabase binding: get reads the ObtalioDatabase provider
 * and passes the result through the static provideAdultsDatabase, which calls
 * AdultsBindingsModule.INSTANCE and rejects a null result.
 */
package com.obtalio.adults.di;

import com.obtalio.adults.data.AdultsDatabase;
import com.obtalio.core.data.ObtalioDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AdultsBindingsModule_ProvideAdultsDatabaseFactory implements Factory<AdultsDatabase> {
  private final Provider<ObtalioDatabase> dbProvider;

  private AdultsBindingsModule_ProvideAdultsDatabaseFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AdultsDatabase get() {
    // ObtalioDatabase is fetched on each call, and the adults database is derived from it rather
    // than opened on its own.
    return provideAdultsDatabase(dbProvider.get());
  }

  public static AdultsBindingsModule_ProvideAdultsDatabaseFactory create(
      Provider<ObtalioDatabase> dbProvider) {
    return new AdultsBindingsModule_ProvideAdultsDatabaseFactory(dbProvider);
  }

  public static AdultsDatabase provideAdultsDatabase(ObtalioDatabase db) {
    // Static entry for when an ObtalioDatabase is already at hand; a null return from the module
    // throws rather than reaching the repositories that take an AdultsDatabase.
    return Preconditions.checkNotNullFromProvides(AdultsBindingsModule.INSTANCE.provideAdultsDatabase(db));
  }
}
