/*
 * Fills AdultsApp's one injected field. The component creates this injector with a provider of
 * SyncBootstrap, and each injectMembers call takes one instance from that provider and assigns it.
 */
package com.obtalio.adults;

import com.obtalio.adults.sync.SyncBootstrap;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class AdultsApp_MembersInjector implements MembersInjector<AdultsApp> {
  private final Provider<SyncBootstrap> syncBootstrapProvider;

  private AdultsApp_MembersInjector(Provider<SyncBootstrap> syncBootstrapProvider) {
    this.syncBootstrapProvider = syncBootstrapProvider;
  }

  @Override
  public void injectMembers(AdultsApp instance) {
    injectSyncBootstrap(instance, syncBootstrapProvider.get());
  }

  /**
   * The constructor is private, so this factory is the only way to create the injector.
   */
  public static MembersInjector<AdultsApp> create(Provider<SyncBootstrap> syncBootstrapProvider) {
    return new AdultsApp_MembersInjector(syncBootstrapProvider);
  }

  // Assigns the field directly, so syncBootstrap must stay visible to this package in AdultsApp.
  public static void injectSyncBootstrap(AdultsApp instance, SyncBootstrap syncBootstrap) {
    instance.syncBootstrap = syncBootstrap;
  }
}
