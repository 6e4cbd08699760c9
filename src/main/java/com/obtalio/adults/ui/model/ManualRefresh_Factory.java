/*
 * Builds ManualRefresh objects from a sync coordinator and a Context. get asks both providers for
 * a value on each call and hands them to newInstance, which calls the ManualRefresh constructor,
 * so every get returns a new ManualRefresh. Whether the coordinator inside it is shared across
 * those objects depends only on the coordinator provider.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import com.obtalio.adults.sync.SyncCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManualRefresh_Factory implements Factory<ManualRefresh> {
  private final Provider<SyncCoordinator> coordinatorProvider;

  private final Provider<Context> contextProvider;

  private ManualRefresh_Factory(Provider<SyncCoordinator> coordinatorProvider,
      Provider<Context> contextProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ManualRefresh get() {
    // Coordinator is requested before context, matching the constructor parameter order.
    return newInstance(coordinatorProvider.get(), contextProvider.get());
  }

  public static ManualRefresh_Factory create(Provider<SyncCoordinator> coordinatorProvider,
      Provider<Context> contextProvider) {
    return new ManualRefresh_Factory(coordinatorProvider, contextProvider);
  }

  public static ManualRefresh newInstance(SyncCoordinator coordinator, Context context) {
    return new ManualRefresh(coordinator, context);
  }
}
