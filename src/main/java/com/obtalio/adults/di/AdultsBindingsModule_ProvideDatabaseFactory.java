/*
 * Supplies the ObtalioDatabase binding from a Context: get reads the Context provider and routes
 * it through the static provideDatabase, which calls AdultsBindingsModule.INSTANCE.
 * ObtalioDatabase is the type the AdultsDatabase factory takes as its input.
 */
package com.obtalio.adults.di;

import android.content.Context;

import com.obtalio.core.data.ObtalioDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AdultsBindingsModule_ProvideDatabaseFactory implements Factory<ObtalioDatabase> {
  private final Provider<Context> contextProvider;

  private AdultsBindingsModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ObtalioDatabase get() {
    // No caching at this level; whether one database is shared across injections depends on how
    // this binding is scoped.
    return provideDatabase(contextProvider.get());
  }

  public static AdultsBindingsModule_ProvideDatabaseFactory create(
      Provider<Context> contextProvider) {
    return new AdultsBindingsModule_ProvideDatabaseFactory(contextProvider);
  }

  public static ObtalioDatabase provideDatabase(Context context) {
    // If provideDatabase returns null, this throws at once. Injection never yields a null
    // ObtalioDatabase.
    return Preconditions.checkNotNullFromProvides(AdultsBindingsModule.INSTANCE.provideDatabase(context));
  }
}
