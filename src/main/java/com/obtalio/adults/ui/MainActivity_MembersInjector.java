/*
 * Fills MainActivity's FirstRunStore field. create wraps a Provider, and injectMembers pulls a
 * store from it and assigns it through the static injectFirstRun.
 */
package com.obtalio.adults.ui;

import com.obtalio.core.data.prefs.FirstRunStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<FirstRunStore> firstRunProvider;

  private MainActivity_MembersInjector(Provider<FirstRunStore> firstRunProvider) {
    this.firstRunProvider = firstRunProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The provider is queried on every call, so the store handed over follows that provider's
    // scoping.
    injectFirstRun(instance, firstRunProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<FirstRunStore> firstRunProvider) {
    return new MainActivity_MembersInjector(firstRunProvider);
  }

  // Assigns the field directly, so firstRun has to stay visible to this package.
  public static void injectFirstRun(MainActivity instance, FirstRunStore firstRun) {
    instance.firstRun = firstRun;
  }
}
