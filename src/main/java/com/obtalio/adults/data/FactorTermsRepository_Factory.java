/*
 * Supplies FactorTermsRepository instances to Dagger from a held AdultsDatabase provider, with
 * newInstance as the static path that builds one directly.
 */
package com.obtalio.adults.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FactorTermsRepository_Factory implements Factory<FactorTermsRepository> {
  private final Provider<AdultsDatabase> dbProvider;

  private FactorTermsRepository_Factory(Provider<AdultsDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FactorTermsRepository get() {
    // Each call fetches the database again and returns a new repository; whether the database
    // itself is shared depends on the provider.
    return newInstance(dbProvider.get());
  }

  public static FactorTermsRepository_Factory create(Provider<AdultsDatabase> dbProvider) {
    return new FactorTermsRepository_Factory(dbProvider);
  }

  public static FactorTermsRepository newInstance(AdultsDatabase db) {
    return new FactorTermsRepository(db);
  }
}
