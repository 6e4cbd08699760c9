/*
 * Supplies a RulesRepository to Dagger: get() pulls the database from dbProvider and passes it to
 * DataModule through the static helper, which rejects null.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.RulesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideRulesRepositoryFactory implements Factory<RulesRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideRulesRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RulesRepository get() {
    // This factory caches nothing, so each call goes back to the provider and the module.
    return provideRulesRepository(dbProvider.get());
  }

  public static DataModule_ProvideRulesRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideRulesRepositoryFactory(dbProvider);
  }

  public static RulesRepository provideRulesRepository(ObtalioDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRulesRepository(db));
  }
}
