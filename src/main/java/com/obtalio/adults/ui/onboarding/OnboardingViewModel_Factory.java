/*
 * Builds OnboardingViewModel objects from eleven providers. They cover the network API, token and
 * preference stores, check-in bootstrap, sync coordination, teardown, revoked-token handling,
 * connectivity, the Android context and the device owner manager. The create method stores the
 * providers in constructor order. Each get() resolves every provider once and passes the results
 * to newInstance, which calls the constructor and returns a new object each time. The factory
 * keeps no other state, so sharing of, for example, the token store between view models depends
 * only on that provider's scoping.
 */
package com.obtalio.adults.ui.onboarding;

import android.content.Context;

import com.obtalio.adults.network.AdultsApi;
import com.obtalio.adults.sync.CheckinBootstrap;
import com.obtalio.adults.sync.SyncCoordinator;
import com.obtalio.adults.ui.model.Connectivity;
import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.prefs.FirstRunStore;
import com.obtalio.core.data.prefs.ProtectionStore;
import com.obtalio.core.engine.policy.DeviceOwnerManager;
import com.obtalio.core.engine.teardown.Teardown;
import com.obtalio.core.network.interceptor.RevokedTokenHandler;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  /**
   * Each provider field maps one-to-one to the constructor argument at the same position.
   */
  private final Provider<AdultsApi> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<CheckinBootstrap> checkinBootstrapProvider;

  private final Provider<FirstRunStore> firstRunProvider;

  private final Provider<ProtectionStore> protectionProvider;

  private final Provider<Teardown> teardownProvider;

  private final Provider<SyncCoordinator> coordinatorProvider;

  private final Provider<RevokedTokenHandler> revokedTokenHandlerProvider;

  private final Provider<Connectivity> connectivityProvider;

  private final Provider<Context> contextProvider;

  private final Provider<DeviceOwnerManager> deviceOwnerManagerProvider;

  /**
   * Private, so the only entry is create. Assignment order mirrors the parameter list.
   */
  private OnboardingViewModel_Factory(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<CheckinBootstrap> checkinBootstrapProvider,
      Provider<FirstRunStore> firstRunProvider, Provider<ProtectionStore> protectionProvider,
      Provider<Teardown> teardownProvider, Provider<SyncCoordinator> coordinatorProvider,
      Provider<RevokedTokenHandler> revokedTokenHandlerProvider,
      Provider<Connectivity> connectivityProvider, Provider<Context> contextProvider,
      Provider<DeviceOwnerManager> deviceOwnerManagerProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.checkinBootstrapProvider = checkinBootstrapProvider;
    this.firstRunProvider = firstRunProvider;
    this.protectionProvider = protectionProvider;
    this.teardownProvider = teardownProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.revokedTokenHandlerProvider = revokedTokenHandlerProvider;
    this.connectivityProvider = connectivityProvider;
    this.contextProvider = contextProvider;
    this.deviceOwnerManagerProvider = deviceOwnerManagerProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // All eleven providers are resolved on every call, in constructor order. A provider that
    // throws while building its value makes this get() fail before any view model exists.
    return newInstance(apiProvider.get(), tokensProvider.get(), checkinBootstrapProvider.get(), firstRunProvider.get(), protectionProvider.get(), teardownProvider.get(), coordinatorProvider.get(), revokedTokenHandlerProvider.get(), connectivityProvider.get(), contextProvider.get(), deviceOwnerManagerProvider.get());
  }

  /**
   * Returns a fresh factory wrapping the given providers. No provider is invoked until get() is
   * called.
   */
  public static OnboardingViewModel_Factory create(Provider<AdultsApi> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<CheckinBootstrap> checkinBootstrapProvider,
      Provider<FirstRunStore> firstRunProvider, Provider<ProtectionStore> protectionProvider,
      Provider<Teardown> teardownProvider, Provider<SyncCoordinator> coordinatorProvider,
      Provider<RevokedTokenHandler> revokedTokenHandlerProvider,
      Provider<Connectivity> connectivityProvider, Provider<Context> contextProvider,
      Provider<DeviceOwnerManager> deviceOwnerManagerProvider) {
    return new OnboardingViewModel_Factory(apiProvider, tokensProvider, checkinBootstrapProvider, firstRunProvider, protectionProvider, teardownProvider, coordinatorProvider, revokedTokenHandlerProvider, connectivityProvider, contextProvider, deviceOwnerManagerProvider);
  }

  /**
   * Bypasses providers entirely. Because it always calls new, repeated calls never share a view
   * model.
   */
  public static OnboardingViewModel newInstance(AdultsApi api, TokenStore tokens,
      CheckinBootstrap checkinBootstrap, FirstRunStore firstRun, ProtectionStore protection,
      Teardown teardown, SyncCoordinator coordinator, RevokedTokenHandler revokedTokenHandler,
      Connectivity connectivity, Context context, DeviceOwnerManager deviceOwnerManager) {
    return new OnboardingViewModel(api, tokens, checkinBootstrap, firstRun, protection, teardown, coordinator, revokedTokenHandler, connectivity, context, deviceOwnerManager);
  }
}
