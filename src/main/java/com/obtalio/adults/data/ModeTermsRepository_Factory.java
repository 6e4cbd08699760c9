/*
 * Supplies ModeTermsRepository instances to Dagger the same way: a held AdultsDatabase provider
 * feeds the static newInstance helper.
 */
package com.obtalio.adults.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ModeTermsRepository_Factory implements Factory<ModeTermsRepository> {
  private final Provider<AdultsDatabase> dbProvider;

  private ModeTermsRepository_Factory(Provider<AdultsDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ModeTermsRepository get() {
    // No caching here: every get call reads the provider and constructs another repository.
    return newInstance(dbProvider.get());
  }

  public static ModeTermsRepository_Factory create(Provider<AdultsDatabase> dbProvider) {
    return new ModeTermsRepository_Factory(dbProvider);
  }

  public static ModeTermsRepository newInstance(AdultsDatabase db) {
    return new ModeTermsRepository(db);
  }
}
