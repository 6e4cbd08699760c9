/*
 * Builds a SubscriptionRepository for Dagger by resolving dbProvider on each get() and handing the
 * database to DataModule through provideSubscriptionRepository.
 */
package com.obtalio.core.data.di;

import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.repo.SubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideSubscriptionRepositoryFactory implements Factory<SubscriptionRepository> {
  private final Provider<ObtalioDatabase> dbProvider;

  private DataModule_ProvideSubscriptionRepositoryFactory(Provider<ObtalioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SubscriptionRepository get() {
    return provideSubscriptionRepository(dbProvider.get());
  }

  public static DataModule_ProvideSubscriptionRepositoryFactory create(Provider<ObtalioDatabase> dbProvider) {
    return new DataModule_ProvideSubscriptionRepositoryFactory(dbProvider);
  }

  public static SubscriptionRepository provideSubscriptionRepository(ObtalioDatabase db) {
    // checkNotNullFromProvides throws when DataModule returns null, so the graph never receives a
    // null repository.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideSubscriptionRepository(db));
  }
}
