/*
 * Wires the app's object graph for Dagger Hilt. A singleton component holds one lazily built,
 * cached instance of each of fifty-nine bindings. Nested components for retained activities,
 * activities, ViewModels, fragments, views and services reach those singletons through parent
 * references they carry. Each binding is a SwitchingProvider whose integer id selects a case that
 * calls a constructor or module factory, and that case pulls its own dependencies through sibling
 * providers, so the first request for any object builds its whole dependency chain on demand.
 * Every builder needs its one input set before build(), which otherwise throws.
 */
package com.obtalio.adults;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.obtalio.adults.data.AdultsDatabase;
import com.obtalio.adults.data.AdultsRedemption;
import com.obtalio.adults.data.FactorTermsRepository;
import com.obtalio.adults.data.ModeTermsRepository;
import com.obtalio.adults.data.StoreInfoCache;
import com.obtalio.adults.di.AdultsBindingsModule_ProvideAdultsApiFactory;
import com.obtalio.adults.di.AdultsBindingsModule_ProvideAdultsDatabaseFactory;
import com.obtalio.adults.di.AdultsBindingsModule_ProvideApiProductFactory;
import com.obtalio.adults.di.AdultsBindingsModule_ProvideDatabaseFactory;
import com.obtalio.adults.network.AdultsApi;
import com.obtalio.adults.share.SetupShare;
import com.obtalio.adults.share.SetupShareViewModel;
import com.obtalio.adults.share.SetupShareViewModel_HiltModules;
import com.obtalio.adults.share.SetupShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.share.SetupShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.sync.CheckinBootstrap;
import com.obtalio.adults.sync.CommandAckBinder;
import com.obtalio.adults.sync.CommandExecutor;
import com.obtalio.adults.sync.EnforcementTicks;
import com.obtalio.adults.sync.InstalledAppsScanner;
import com.obtalio.adults.sync.MutationDrainer;
import com.obtalio.adults.sync.PolicyMirror;
import com.obtalio.adults.sync.ProvisioningBinder;
import com.obtalio.adults.sync.SessionWireCodec;
import com.obtalio.adults.sync.SnapshotHolder;
import com.obtalio.adults.sync.StoreInfoFetcher;
import com.obtalio.adults.sync.SyncBootstrap;
import com.obtalio.adults.sync.SyncCoordinator;
import com.obtalio.adults.ui.MainActivity;
import com.obtalio.adults.ui.MainActivity_MembersInjector;
import com.obtalio.adults.ui.account.AccountViewModel;
import com.obtalio.adults.ui.account.AccountViewModel_HiltModules;
import com.obtalio.adults.ui.account.AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.account.AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.account.DevicesViewModel;
import com.obtalio.adults.ui.account.DevicesViewModel_HiltModules;
import com.obtalio.adults.ui.account.DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.account.DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.account.ReferralViewModel;
import com.obtalio.adults.ui.account.ReferralViewModel_HiltModules;
import com.obtalio.adults.ui.account.ReferralViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.account.ReferralViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.account.RenewViewModel;
import com.obtalio.adults.ui.account.RenewViewModel_HiltModules;
import com.obtalio.adults.ui.account.RenewViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.account.RenewViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.home.HomeViewModel;
import com.obtalio.adults.ui.home.HomeViewModel_HiltModules;
import com.obtalio.adults.ui.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.lock.LockScreenActivity;
import com.obtalio.adults.ui.lock.LockScreenActivity_MembersInjector;
import com.obtalio.adults.ui.model.Connectivity;
import com.obtalio.adults.ui.model.InstalledAppsSource;
import com.obtalio.adults.ui.model.ManualRefresh;
import com.obtalio.adults.ui.model.ProtectionSince;
import com.obtalio.adults.ui.model.RememberedAppNames;
import com.obtalio.adults.ui.model.RulesFeed;
import com.obtalio.adults.ui.modes.ModesViewModel;
import com.obtalio.adults.ui.modes.ModesViewModel_HiltModules;
import com.obtalio.adults.ui.modes.ModesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.modes.ModesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel;
import com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel_HiltModules;
import com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.onboarding.OnboardingViewModel;
import com.obtalio.adults.ui.onboarding.OnboardingViewModel_HiltModules;
import com.obtalio.adults.ui.onboarding.OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.onboarding.OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.reports.ReportsViewModel;
import com.obtalio.adults.ui.reports.ReportsViewModel_HiltModules;
import com.obtalio.adults.ui.reports.ReportsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.reports.ReportsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.rules.AppRemoval;
import com.obtalio.adults.ui.rules.InternetFilterViewModel;
import com.obtalio.adults.ui.rules.InternetFilterViewModel_HiltModules;
import com.obtalio.adults.ui.rules.InternetFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.rules.InternetFilterViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.adults.ui.rules.RulesViewModel;
import com.obtalio.adults.ui.rules.RulesViewModel_HiltModules;
import com.obtalio.adults.ui.rules.RulesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.obtalio.adults.ui.rules.RulesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.obtalio.core.data.ObtalioDatabase;
import com.obtalio.core.data.TokenStore;
import com.obtalio.core.data.di.DataModule_ProvideAdbLockStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideClockAnchorStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideCommandsRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideCustomModesRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideEventsRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideFirstRunStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideHardeningRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideInstalledAppsRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideLifecycleStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideModeSettingsRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideOutboxRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideProtectionStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideRenewalScreenStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideRulesRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideSessionStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideSessionsRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideSiteBlocklistRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideSubscriptionRepositoryFactory;
import com.obtalio.core.data.di.DataModule_ProvideTeardownStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideTokenStoreFactory;
import com.obtalio.core.data.di.DataModule_ProvideUsageRepositoryFactory;
import com.obtalio.core.data.prefs.AdbLockStore;
import com.obtalio.core.data.prefs.ClockAnchorStore;
import com.obtalio.core.data.prefs.FirstRunStore;
import com.obtalio.core.data.prefs.LifecycleStore;
import com.obtalio.core.data.prefs.ProtectionStore;
import com.obtalio.core.data.prefs.RenewalScreenStore;
import com.obtalio.core.data.prefs.SessionStore;
import com.obtalio.core.data.prefs.TeardownStore;
import com.obtalio.core.data.repo.CommandsRepository;
import com.obtalio.core.data.repo.CustomModesRepository;
import com.obtalio.core.data.repo.EventsRepository;
import com.obtalio.core.data.repo.HardeningRepository;
import com.obtalio.core.data.repo.InstalledAppsRepository;
import com.obtalio.core.data.repo.ModeSettingsRepository;
import com.obtalio.core.data.repo.OutboxRepository;
import com.obtalio.core.data.repo.RulesRepository;
import com.obtalio.core.data.repo.SessionsRepository;
import com.obtalio.core.data.repo.SiteBlocklistRepository;
import com.obtalio.core.data.repo.SubscriptionRepository;
import com.obtalio.core.data.repo.UsageRepository;
import com.obtalio.core.engine.hardening.AdbLockScheduler;
import com.obtalio.core.engine.mode.LifelineResolver;
import com.obtalio.core.engine.policy.DeviceOwnerManager;
import com.obtalio.core.engine.session.SessionEngine;
import com.obtalio.core.engine.teardown.Teardown;
import com.obtalio.core.network.ApiProduct;
import com.obtalio.core.network.di.NetworkModule_ProvideJsonFactory;
import com.obtalio.core.network.di.NetworkModule_ProvideOkHttpClientFactory;
import com.obtalio.core.network.di.NetworkModule_ProvideRetrofitFactory;
import com.obtalio.core.network.di.NetworkModule_ProvideRevokedTokenHandlerFactory;
import com.obtalio.core.network.interceptor.RevokedTokenHandler;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Entry point to the singleton component. Callers reach it only through builder(), and all real
 * state lives in the nested SingletonCImpl, which child components point back to.
 */
public final class DaggerAdultsApp_HiltComponents_SingletonC {
  /**
   * Never instantiated; the class serves as a namespace for builder() and the nested component
   * classes.
   */
  private DaggerAdultsApp_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new, empty Builder on every call; that builder must receive an
   * ApplicationContextModule before build() will succeed.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single required input of the singleton component. Each builder() call starts from
   * a null module, so no state carries over between builders.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called; build() checks it instead of
     * assuming a default.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Rejects null at once with a NullPointerException from Preconditions.checkNotNull, so a
     * missing context fails here rather than later inside a provider's get(). A second call simply
     * replaces the stored module.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Throws IllegalStateException when no module was set. Each successful call creates an
     * independent SingletonCImpl with its own cached providers, so building twice yields two
     * separate graphs, each with its own ObtalioDatabase once requested, and nothing shared
     * between them.
     */
    public AdultsApp_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Holds one DoubleCheck-wrapped provider per application-wide binding. Creating the component
   * builds nothing; an object is constructed the first time its provider's get() runs, and every
   * later get() on that field returns the same instance. Child components keep a reference to this
   * object and read these fields directly.
   */
  private static final class SingletonCImpl extends AdultsApp_HiltComponents.SingletonC {
    /**
     * Source of the application Context. Every case that needs a Context calls provideContext on
     * this module instead of going through a cached provider.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self reference handed to each SwitchingProvider, so provider code can read sibling provider
     * fields when get() runs.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Root of the data layer. Every DataModule repository, AdultsDatabase and PolicyMirror resolve
     * through this field, so its single cached value is the one core database object the whole
     * component sees.
     */
    private Provider<ObtalioDatabase> provideDatabaseProvider;

    private Provider<RulesRepository> provideRulesRepositoryProvider;

    private Provider<SessionsRepository> provideSessionsRepositoryProvider;

    private Provider<ModeSettingsRepository> provideModeSettingsRepositoryProvider;

    private Provider<CustomModesRepository> provideCustomModesRepositoryProvider;

    private Provider<SiteBlocklistRepository> provideSiteBlocklistRepositoryProvider;

    private Provider<SubscriptionRepository> provideSubscriptionRepositoryProvider;

    private Provider<HardeningRepository> provideHardeningRepositoryProvider;

    private Provider<InstalledAppsRepository> provideInstalledAppsRepositoryProvider;

    private Provider<SessionStore> provideSessionStoreProvider;

    /**
     * Shared by LifelineResolver, SyncCoordinator and OnboardingViewModel; all three receive the
     * same DeviceOwnerManager instance.
     */
    private Provider<DeviceOwnerManager> deviceOwnerManagerProvider;

    private Provider<RenewalScreenStore> provideRenewalScreenStoreProvider;

    private Provider<LifelineResolver> lifelineResolverProvider;

    private Provider<FactorTermsRepository> factorTermsRepositoryProvider;

    private Provider<AdultsDatabase> provideAdultsDatabaseProvider;

    private Provider<SnapshotHolder> snapshotHolderProvider;

    /**
     * One coordinator serves SyncBootstrap, ManualRefresh, OnboardingViewModel and RenewViewModel,
     * so any state held inside it is seen by all four.
     */
    private Provider<SyncCoordinator> syncCoordinatorProvider;

    /**
     * The same TokenStore feeds the OkHttpClient, the sync classes and several ViewModels, so a
     * value written through one consumer is read by the others through the same object.
     */
    private Provider<TokenStore> provideTokenStoreProvider;

    private Provider<ClockAnchorStore> provideClockAnchorStoreProvider;

    private Provider<TeardownStore> provideTeardownStoreProvider;

    /**
     * Injected into the OkHttpClient (case 20) and directly into SyncCoordinator and
     * OnboardingViewModel; caching makes these one object.
     */
    private Provider<RevokedTokenHandler> provideRevokedTokenHandlerProvider;

    /**
     * Requested by both Retrofit (case 19) and RevokedTokenHandler (case 23). Whichever is built
     * first creates it, and the other receives the cached value.
     */
    private Provider<ApiProduct> provideApiProductProvider;

    /**
     * One Json instance is shared by Retrofit, the sync classes, SetupShare and several
     * ViewModels, so all of them use the same serialization configuration.
     */
    private Provider<Json> provideJsonProvider;

    private Provider<FirstRunStore> provideFirstRunStoreProvider;

    private Provider<CheckinBootstrap> checkinBootstrapProvider;

    private Provider<ModeTermsRepository> modeTermsRepositoryProvider;

    private Provider<LifecycleStore> provideLifecycleStoreProvider;

    private Provider<PolicyMirror> policyMirrorProvider;

    private Provider<OutboxRepository> provideOutboxRepositoryProvider;

    private Provider<CommandsRepository> provideCommandsRepositoryProvider;

    private Provider<MutationDrainer> mutationDrainerProvider;

    private Provider<CommandAckBinder> commandAckBinderProvider;

    /**
     * Shared by Teardown, EnforcementTicks, LockScreenActivity, HomeViewModel and ModesViewModel.
     */
    private Provider<SessionEngine> sessionEngineProvider;

    /**
     * Built once and shared by CommandExecutor, EnforcementTicks and OnboardingViewModel.
     */
    private Provider<Teardown> teardownProvider;

    private Provider<CommandExecutor> commandExecutorProvider;

    private Provider<EventsRepository> provideEventsRepositoryProvider;

    private Provider<UsageRepository> provideUsageRepositoryProvider;

    private Provider<InstalledAppsScanner> installedAppsScannerProvider;

    /**
     * StoreInfoFetcher (case 42) and RulesFeed (case 50) both hold this same cache instance.
     */
    private Provider<StoreInfoCache> storeInfoCacheProvider;

    private Provider<StoreInfoFetcher> storeInfoFetcherProvider;

    private Provider<AdbLockStore> provideAdbLockStoreProvider;

    /**
     * SyncBootstrap and EnforcementTicks both receive this scheduler; caching makes it one object
     * in both.
     */
    private Provider<AdbLockScheduler> adbLockSchedulerProvider;

    private Provider<EnforcementTicks> enforcementTicksProvider;

    private Provider<ProtectionStore> provideProtectionStoreProvider;

    private Provider<ProvisioningBinder> provisioningBinderProvider;

    private Provider<SessionWireCodec> sessionWireCodecProvider;

    private Provider<SyncBootstrap> syncBootstrapProvider;

    /**
     * Shared by RulesFeed and the Home, Modes, Reports and Rules ViewModels.
     */
    private Provider<InstalledAppsSource> installedAppsSourceProvider;

    private Provider<RememberedAppNames> rememberedAppNamesProvider;

    private Provider<RulesFeed> rulesFeedProvider;

    private Provider<Connectivity> connectivityProvider;

    private Provider<ProtectionSince> protectionSinceProvider;

    private Provider<ManualRefresh> manualRefreshProvider;

    private Provider<AdultsRedemption> adultsRedemptionProvider;

    private Provider<AppRemoval> appRemovalProvider;

    private Provider<SetupShare> setupShareProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    /**
     * Typed API built from Retrofit (case 18). Its first get() builds the whole chain Retrofit,
     * OkHttpClient, TokenStore, ClockAnchorStore, RevokedTokenHandler, TeardownStore, ApiProduct
     * and Json if none exists yet.
     */
    private Provider<AdultsApi> provideAdultsApiProvider;

    /**
     * Records the module and fills every provider field; no dependency is constructed here.
     * Problems in a binding therefore surface on the first get() of the affected provider, not
     * when the component is created.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // The three initialize methods together assign all 59 provider fields. Their order, and the
      // order of lines inside them, does not affect correctness, because a SwitchingProvider reads
      // sibling fields only when get() runs, after the constructor has returned.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Registers the data layer, session and lifeline pieces, SnapshotHolder and the network stack.
     * Each id ties a field to a case in SwitchingProvider.get(). The id must match the field's
     * type parameter, since get() returns through an unchecked cast and a mismatch would only
     * appear as a ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Id 3 resolves to AdultsBindingsModule.provideDatabase with the application context;
      // DoubleCheck makes the first caller build it and all later callers share that instance.
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<ObtalioDatabase>(singletonCImpl, 3));
      this.provideRulesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<RulesRepository>(singletonCImpl, 2));
      this.provideSessionsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SessionsRepository>(singletonCImpl, 4));
      this.provideModeSettingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ModeSettingsRepository>(singletonCImpl, 5));
      this.provideCustomModesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CustomModesRepository>(singletonCImpl, 6));
      this.provideSiteBlocklistRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SiteBlocklistRepository>(singletonCImpl, 7));
      this.provideSubscriptionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SubscriptionRepository>(singletonCImpl, 8));
      this.provideHardeningRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<HardeningRepository>(singletonCImpl, 9));
      this.provideInstalledAppsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<InstalledAppsRepository>(singletonCImpl, 10));
      this.provideSessionStoreProvider = DoubleCheck.provider(new SwitchingProvider<SessionStore>(singletonCImpl, 11));
      this.deviceOwnerManagerProvider = DoubleCheck.provider(new SwitchingProvider<DeviceOwnerManager>(singletonCImpl, 13));
      this.provideRenewalScreenStoreProvider = DoubleCheck.provider(new SwitchingProvider<RenewalScreenStore>(singletonCImpl, 14));
      // LifelineResolver uses id 12 although it is assigned after ids 13 and 14; ids name switch
      // cases, not positions, so assignment order is free.
      this.lifelineResolverProvider = DoubleCheck.provider(new SwitchingProvider<LifelineResolver>(singletonCImpl, 12));
      this.provideAdultsDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AdultsDatabase>(singletonCImpl, 16));
      this.factorTermsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FactorTermsRepository>(singletonCImpl, 15));
      this.snapshotHolderProvider = DoubleCheck.provider(new SwitchingProvider<SnapshotHolder>(singletonCImpl, 1));
      this.provideTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 21));
      this.provideClockAnchorStoreProvider = DoubleCheck.provider(new SwitchingProvider<ClockAnchorStore>(singletonCImpl, 22));
      this.provideTeardownStoreProvider = DoubleCheck.provider(new SwitchingProvider<TeardownStore>(singletonCImpl, 24));
      this.provideApiProductProvider = DoubleCheck.provider(new SwitchingProvider<ApiProduct>(singletonCImpl, 25));
      this.provideRevokedTokenHandlerProvider = DoubleCheck.provider(new SwitchingProvider<RevokedTokenHandler>(singletonCImpl, 23));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 20));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 26));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 19));
      // Id 18 resolves AdultsApi from Retrofit (19), which in turn reads OkHttpClient (20) and
      // Json (26).
      this.provideAdultsApiProvider = DoubleCheck.provider(new SwitchingProvider<AdultsApi>(singletonCImpl, 18));
    }

    /**
     * Registers the sync pipeline: checkin, policy mirroring, outbox draining, command handling,
     * scanners, enforcement and, last, SyncBootstrap at id 0, the object injected into the
     * application.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.provideFirstRunStoreProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunStore>(singletonCImpl, 28));
      this.checkinBootstrapProvider = DoubleCheck.provider(new SwitchingProvider<CheckinBootstrap>(singletonCImpl, 27));
      this.modeTermsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ModeTermsRepository>(singletonCImpl, 30));
      this.provideLifecycleStoreProvider = DoubleCheck.provider(new SwitchingProvider<LifecycleStore>(singletonCImpl, 31));
      this.policyMirrorProvider = DoubleCheck.provider(new SwitchingProvider<PolicyMirror>(singletonCImpl, 29));
      this.provideOutboxRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<OutboxRepository>(singletonCImpl, 33));
      this.provideCommandsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CommandsRepository>(singletonCImpl, 34));
      this.mutationDrainerProvider = DoubleCheck.provider(new SwitchingProvider<MutationDrainer>(singletonCImpl, 32));
      this.commandAckBinderProvider = DoubleCheck.provider(new SwitchingProvider<CommandAckBinder>(singletonCImpl, 36));
      this.sessionEngineProvider = DoubleCheck.provider(new SwitchingProvider<SessionEngine>(singletonCImpl, 38));
      this.teardownProvider = DoubleCheck.provider(new SwitchingProvider<Teardown>(singletonCImpl, 37));
      this.commandExecutorProvider = DoubleCheck.provider(new SwitchingProvider<CommandExecutor>(singletonCImpl, 35));
      this.provideEventsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<EventsRepository>(singletonCImpl, 39));
      this.provideUsageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UsageRepository>(singletonCImpl, 40));
      this.installedAppsScannerProvider = DoubleCheck.provider(new SwitchingProvider<InstalledAppsScanner>(singletonCImpl, 41));
      this.storeInfoCacheProvider = DoubleCheck.provider(new SwitchingProvider<StoreInfoCache>(singletonCImpl, 43));
      this.storeInfoFetcherProvider = DoubleCheck.provider(new SwitchingProvider<StoreInfoFetcher>(singletonCImpl, 42));
      // SyncCoordinator gets id 17 yet is assigned late in this method, after its dependencies'
      // fields; because fields are read lazily, this placement is not needed for correctness.
      this.syncCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<SyncCoordinator>(singletonCImpl, 17));
      this.provideAdbLockStoreProvider = DoubleCheck.provider(new SwitchingProvider<AdbLockStore>(singletonCImpl, 46));
      this.adbLockSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<AdbLockScheduler>(singletonCImpl, 45));
      this.enforcementTicksProvider = DoubleCheck.provider(new SwitchingProvider<EnforcementTicks>(singletonCImpl, 44));
      this.provideProtectionStoreProvider = DoubleCheck.provider(new SwitchingProvider<ProtectionStore>(singletonCImpl, 48));
      this.provisioningBinderProvider = DoubleCheck.provider(new SwitchingProvider<ProvisioningBinder>(singletonCImpl, 47));
      this.sessionWireCodecProvider = DoubleCheck.provider(new SwitchingProvider<SessionWireCodec>(singletonCImpl, 49));
      // Id 0 is the top of the graph. Getting it builds every binding with ids 0 through 49; only
      // the UI helpers 50 to 58 stay unbuilt until something else asks for them.
      this.syncBootstrapProvider = DoubleCheck.provider(new SwitchingProvider<SyncBootstrap>(singletonCImpl, 0));
    }

    /**
     * Registers UI-facing helpers, ids 50 to 58. No object under SyncBootstrap requests any of
     * them, so each is first built when an activity or ViewModel asks for it.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.installedAppsSourceProvider = DoubleCheck.provider(new SwitchingProvider<InstalledAppsSource>(singletonCImpl, 51));
      this.rememberedAppNamesProvider = DoubleCheck.provider(new SwitchingProvider<RememberedAppNames>(singletonCImpl, 52));
      // RulesFeed (id 50) needs InstalledAppsSource (51) and RememberedAppNames (52), registered
      // just above it, though lazy lookup makes that order optional.
      this.rulesFeedProvider = DoubleCheck.provider(new SwitchingProvider<RulesFeed>(singletonCImpl, 50));
      this.connectivityProvider = DoubleCheck.provider(new SwitchingProvider<Connectivity>(singletonCImpl, 53));
      this.protectionSinceProvider = DoubleCheck.provider(new SwitchingProvider<ProtectionSince>(singletonCImpl, 54));
      this.manualRefreshProvider = DoubleCheck.provider(new SwitchingProvider<ManualRefresh>(singletonCImpl, 55));
      this.adultsRedemptionProvider = DoubleCheck.provider(new SwitchingProvider<AdultsRedemption>(singletonCImpl, 56));
      this.appRemovalProvider = DoubleCheck.provider(new SwitchingProvider<AppRemoval>(singletonCImpl, 57));
      // SetupShare (id 58) reaches RulesFeed and both term repositories when first built.
      this.setupShareProvider = DoubleCheck.provider(new SwitchingProvider<SetupShare>(singletonCImpl, 58));
    }

    /**
     * Fills the application object's injected fields; the work, including building SyncBootstrap
     * and its graph, happens in injectAdultsApp2.
     */
    @Override
    public void injectAdultsApp(AdultsApp adultsApp) {
      injectAdultsApp2(adultsApp);
    }

    /**
     * Returns an immutable empty set, so no module contributes a value to this set binding.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    /**
     * Each call returns a fresh builder tied to this singleton component; every retained component
     * built from it gets its own ActivityRetainedLifecycle but shares all singletons.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Service components keep only a reference back to this component; ServiceCImpl declares no
     * inject methods of its own.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Pulling syncBootstrapProvider constructs SyncBootstrap and, transitively, every dependency
     * listed in case 0 before the application object finishes injection. For example: case 0, then
     * SnapshotHolder (case 1), then RulesRepository (case 2), then ObtalioDatabase (case 3).
     */
    private AdultsApp injectAdultsApp2(AdultsApp instance) {
      // The SyncBootstrap passed in is the cached singleton, so a second injectAdultsApp call
      // hands over the same object rather than rebuilding the graph.
      AdultsApp_MembersInjector.injectSyncBootstrap(instance, syncBootstrapProvider.get());
      return instance;
    }

    /**
     * Single provider class for all 59 singleton bindings; the id chosen at registration selects
     * which object get() constructs. It does no caching itself, which is why every field wraps it
     * in DoubleCheck.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Case selector in the range 0 to 58; any other value reaches the default branch.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // SyncBootstrap takes fourteen arguments. EnforcementTicks (case 44) also receives
          // adbLockSchedulerProvider.get(), and SyncCoordinator also receives the usage and
          // mode-settings repositories, so each of these is one shared object rather than a copy
          // per consumer.
          case 0: // com.obtalio.adults.sync.SyncBootstrap 
          return (T) new SyncBootstrap(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.snapshotHolderProvider.get(), singletonCImpl.syncCoordinatorProvider.get(), singletonCImpl.provideEventsRepositoryProvider.get(), singletonCImpl.provideOutboxRepositoryProvider.get(), singletonCImpl.provideTeardownStoreProvider.get(), singletonCImpl.enforcementTicksProvider.get(), singletonCImpl.provisioningBinderProvider.get(), singletonCImpl.sessionWireCodecProvider.get(), singletonCImpl.commandAckBinderProvider.get(), singletonCImpl.adbLockSchedulerProvider.get(), singletonCImpl.provideUsageRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          // The same SnapshotHolder instance goes to SyncBootstrap, LockScreenActivity,
          // HomeViewModel and ModesViewModel.
          case 1: // com.obtalio.adults.sync.SnapshotHolder 
          // SnapshotHolder reads eight repositories, all built from the same ObtalioDatabase
          // singleton. LifelineResolver and FactorTermsRepository are also built on demand here.
          return (T) new SnapshotHolder(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.provideSessionsRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideCustomModesRepositoryProvider.get(), singletonCImpl.provideSiteBlocklistRepositoryProvider.get(), singletonCImpl.provideSubscriptionRepositoryProvider.get(), singletonCImpl.provideHardeningRepositoryProvider.get(), singletonCImpl.provideInstalledAppsRepositoryProvider.get(), singletonCImpl.provideSessionStoreProvider.get(), singletonCImpl.lifelineResolverProvider.get(), singletonCImpl.factorTermsRepositoryProvider.get());

          case 2: // com.obtalio.core.data.repo.RulesRepository 
          // All DataModule repositories take the one cached ObtalioDatabase. Repositories built in
          // cases 2, 4 to 10, 33, 34, 39 and 40 therefore share one database object.
          return (T) DataModule_ProvideRulesRepositoryFactory.provideRulesRepository(singletonCImpl.provideDatabaseProvider.get());

          // Opens the core database from the application context. Whichever repository is
          // requested first triggers this case; in the SyncBootstrap path that is RulesRepository,
          // through case 2, while SnapshotHolder is being built.
          case 3: // com.obtalio.core.data.ObtalioDatabase 
          return (T) AdultsBindingsModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Like case 2, the remaining DataModule repositories differ only in which factory method
          // is called on the shared database.
          case 4: // com.obtalio.core.data.repo.SessionsRepository 
          return (T) DataModule_ProvideSessionsRepositoryFactory.provideSessionsRepository(singletonCImpl.provideDatabaseProvider.get());

          case 5: // com.obtalio.core.data.repo.ModeSettingsRepository 
          return (T) DataModule_ProvideModeSettingsRepositoryFactory.provideModeSettingsRepository(singletonCImpl.provideDatabaseProvider.get());

          case 6: // com.obtalio.core.data.repo.CustomModesRepository 
          return (T) DataModule_ProvideCustomModesRepositoryFactory.provideCustomModesRepository(singletonCImpl.provideDatabaseProvider.get());

          case 7: // com.obtalio.core.data.repo.SiteBlocklistRepository 
          return (T) DataModule_ProvideSiteBlocklistRepositoryFactory.provideSiteBlocklistRepository(singletonCImpl.provideDatabaseProvider.get());

          case 8: // com.obtalio.core.data.repo.SubscriptionRepository 
          return (T) DataModule_ProvideSubscriptionRepositoryFactory.provideSubscriptionRepository(singletonCImpl.provideDatabaseProvider.get());

          case 9: // com.obtalio.core.data.repo.HardeningRepository 
          return (T) DataModule_ProvideHardeningRepositoryFactory.provideHardeningRepository(singletonCImpl.provideDatabaseProvider.get());

          case 10: // com.obtalio.core.data.repo.InstalledAppsRepository 
          return (T) DataModule_ProvideInstalledAppsRepositoryFactory.provideInstalledAppsRepository(singletonCImpl.provideDatabaseProvider.get());

          // Built from the Context, not the database. SnapshotHolder, SessionEngine and
          // LockScreenActivity share this one SessionStore.
          case 11: // com.obtalio.core.data.prefs.SessionStore 
          return (T) DataModule_ProvideSessionStoreFactory.provideSessionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Resolving LifelineResolver also builds DeviceOwnerManager (13) and RenewalScreenStore
          // (14) if they do not yet exist.
          case 12: // com.obtalio.core.engine.mode.LifelineResolver 
          return (T) new LifelineResolver(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.deviceOwnerManagerProvider.get(), singletonCImpl.provideRenewalScreenStoreProvider.get());

          // Needs only the Context; in the SyncBootstrap path it is first reached through
          // LifelineResolver while SnapshotHolder is assembled.
          case 13: // com.obtalio.core.engine.policy.DeviceOwnerManager 
          return (T) new DeviceOwnerManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Shared with PolicyMirror (case 29) and AccountViewModel, which receive this same
          // store.
          case 14: // com.obtalio.core.data.prefs.RenewalScreenStore 
          return (T) DataModule_ProvideRenewalScreenStoreFactory.provideRenewalScreenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reads through AdultsDatabase (case 16). The same instance reaches SnapshotHolder,
          // PolicyMirror, MutationDrainer, SetupShare and RulesViewModel.
          case 15: // com.obtalio.adults.data.FactorTermsRepository 
          return (T) new FactorTermsRepository(singletonCImpl.provideAdultsDatabaseProvider.get());

          case 16: // com.obtalio.adults.data.AdultsDatabase 
          // AdultsDatabase is derived from the ObtalioDatabase singleton rather than opened
          // separately. FactorTermsRepository (case 15) and ModeTermsRepository (case 30) thus
          // read from the same underlying database as the core repositories.
          return (T) AdultsBindingsModule_ProvideAdultsDatabaseFactory.provideAdultsDatabase(singletonCImpl.provideDatabaseProvider.get());

          // Fifteen dependencies. AdultsApi is the first argument, so the first SyncCoordinator
          // build runs 17, 18, 19, 20, 21, 22, 23, 24, 25 and then 26 for Json before any other
          // argument is resolved.
          case 17: // com.obtalio.adults.sync.SyncCoordinator 
          return (T) new SyncCoordinator(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.checkinBootstrapProvider.get(), singletonCImpl.policyMirrorProvider.get(), singletonCImpl.mutationDrainerProvider.get(), singletonCImpl.commandExecutorProvider.get(), singletonCImpl.provideEventsRepositoryProvider.get(), singletonCImpl.provideUsageRepositoryProvider.get(), singletonCImpl.provideInstalledAppsRepositoryProvider.get(), singletonCImpl.installedAppsScannerProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideRevokedTokenHandlerProvider.get(), singletonCImpl.provideLifecycleStoreProvider.get(), singletonCImpl.deviceOwnerManagerProvider.get(), singletonCImpl.storeInfoFetcherProvider.get());

          // Creates the typed API from the cached Retrofit, so every class that takes AdultsApi
          // shares the same Retrofit and OkHttpClient.
          case 18: // com.obtalio.adults.network.AdultsApi 
          return (T) AdultsBindingsModule_ProvideAdultsApiFactory.provideAdultsApi(singletonCImpl.provideRetrofitProvider.get());

          // Worked order: the OkHttpClient argument builds case 20 first, which builds
          // RevokedTokenHandler and with it ApiProduct (case 25); when Retrofit's own ApiProduct
          // argument is evaluated afterwards, DoubleCheck returns that same cached object.
          case 19: // retrofit2.Retrofit 
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.provideApiProductProvider.get());

          // The TokenStore, ClockAnchorStore and RevokedTokenHandler given to the client are the
          // same singletons used elsewhere, for example TokenStore by SyncCoordinator and
          // RevokedTokenHandler by OnboardingViewModel.
          case 20: // okhttp3.OkHttpClient 
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.provideClockAnchorStoreProvider.get(), singletonCImpl.provideRevokedTokenHandlerProvider.get());

          // Built from the Context; the first request in the SyncBootstrap path comes from
          // OkHttpClient (case 20).
          case 21: // com.obtalio.core.data.TokenStore 
          return (T) DataModule_ProvideTokenStoreFactory.provideTokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // com.obtalio.core.data.prefs.ClockAnchorStore 
          return (T) DataModule_ProvideClockAnchorStoreFactory.provideClockAnchorStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Depends on TeardownStore and ApiProduct only, not on the client, so building it inside
          // case 20 does not loop back to OkHttpClient.
          case 23: // com.obtalio.core.network.interceptor.RevokedTokenHandler 
          return (T) NetworkModule_ProvideRevokedTokenHandlerFactory.provideRevokedTokenHandler(singletonCImpl.provideTeardownStoreProvider.get(), singletonCImpl.provideApiProductProvider.get());

          case 24: // com.obtalio.core.data.prefs.TeardownStore 
          return (T) DataModule_ProvideTeardownStoreFactory.provideTeardownStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes no arguments; the module alone decides the value.
          case 25: // com.obtalio.core.network.ApiProduct 
          return (T) AdultsBindingsModule_ProvideApiProductFactory.provideApiProduct();

          // Takes no arguments and is built by whichever consumer asks first, which is Retrofit in
          // the SyncBootstrap path.
          case 26: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          // Reuses the AdultsApi and TokenStore already built for SyncCoordinator and adds
          // FirstRunStore (case 28).
          case 27: // com.obtalio.adults.sync.CheckinBootstrap 
          return (T) new CheckinBootstrap(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.provideFirstRunStoreProvider.get());

          // FirstRunStore is shared by CheckinBootstrap, ProvisioningBinder, MainActivity and
          // OnboardingViewModel.
          case 28: // com.obtalio.core.data.prefs.FirstRunStore 
          return (T) DataModule_ProvideFirstRunStoreFactory.provideFirstRunStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // com.obtalio.adults.sync.PolicyMirror 
          // PolicyMirror takes ObtalioDatabase directly alongside repositories built over that same
          // database.
          return (T) new PolicyMirror(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.provideSiteBlocklistRepositoryProvider.get(), singletonCImpl.factorTermsRepositoryProvider.get(), singletonCImpl.modeTermsRepositoryProvider.get(), singletonCImpl.provideClockAnchorStoreProvider.get(), singletonCImpl.provideLifecycleStoreProvider.get(), singletonCImpl.provideRenewalScreenStoreProvider.get());

          // Reads through the same AdultsDatabase as FactorTermsRepository; PolicyMirror,
          // ModesViewModel and SetupShare receive this one instance.
          case 30: // com.obtalio.adults.data.ModeTermsRepository 
          return (T) new ModeTermsRepository(singletonCImpl.provideAdultsDatabaseProvider.get());

          // Shared by PolicyMirror, SyncCoordinator and ProvisioningBinder.
          case 31: // com.obtalio.core.data.prefs.LifecycleStore 
          return (T) DataModule_ProvideLifecycleStoreFactory.provideLifecycleStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Combines the network API with six repositories, the token store and Json. Its
          // repositories are the same objects SnapshotHolder reads, and building it first creates
          // OutboxRepository (33) and CommandsRepository (34).
          case 32: // com.obtalio.adults.sync.MutationDrainer 
          return (T) new MutationDrainer(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideOutboxRepositoryProvider.get(), singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.provideCustomModesRepositoryProvider.get(), singletonCImpl.factorTermsRepositoryProvider.get(), singletonCImpl.provideSessionsRepositoryProvider.get(), singletonCImpl.provideCommandsRepositoryProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.provideJsonProvider.get());

          // Shared by MutationDrainer, CommandAckBinder, SyncBootstrap and AccountViewModel.
          case 33: // com.obtalio.core.data.repo.OutboxRepository 
          return (T) DataModule_ProvideOutboxRepositoryFactory.provideOutboxRepository(singletonCImpl.provideDatabaseProvider.get());

          case 34: // com.obtalio.core.data.repo.CommandsRepository 
          return (T) DataModule_ProvideCommandsRepositoryFactory.provideCommandsRepository(singletonCImpl.provideDatabaseProvider.get());

          // Trace on first use: CommandsRepository (34) is reused from MutationDrainer,
          // CommandAckBinder (36) is built with it, then Teardown (37) pulls SessionEngine (38),
          // which reuses the sessions, mode-settings and session-store objects already created for
          // SnapshotHolder.
          case 35: // com.obtalio.adults.sync.CommandExecutor 
          return (T) new CommandExecutor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideCommandsRepositoryProvider.get(), singletonCImpl.commandAckBinderProvider.get(), singletonCImpl.teardownProvider.get());

          // Shares CommandsRepository with CommandExecutor and OutboxRepository with
          // MutationDrainer, so both sides work on the same repository objects.
          case 36: // com.obtalio.adults.sync.CommandAckBinder 
          return (T) new CommandAckBinder(singletonCImpl.provideCommandsRepositoryProvider.get(), singletonCImpl.provideOutboxRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          // Needs TeardownStore and SessionEngine; both are singletons, so EnforcementTicks later
          // receives the same Teardown and SessionEngine pair.
          case 37: // com.obtalio.core.engine.teardown.Teardown 
          return (T) new Teardown(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideTeardownStoreProvider.get(), singletonCImpl.sessionEngineProvider.get());

          // In the SyncBootstrap path all three repository and store arguments already exist from
          // SnapshotHolder, so its first construction creates nothing else.
          case 38: // com.obtalio.core.engine.session.SessionEngine 
          return (T) new SessionEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSessionsRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideSessionStoreProvider.get());

          case 39: // com.obtalio.core.data.repo.EventsRepository 
          return (T) DataModule_ProvideEventsRepositoryFactory.provideEventsRepository(singletonCImpl.provideDatabaseProvider.get());

          case 40: // com.obtalio.core.data.repo.UsageRepository 
          return (T) DataModule_ProvideUsageRepositoryFactory.provideUsageRepository(singletonCImpl.provideDatabaseProvider.get());

          // Needs only the Context; SyncCoordinator and InstalledAppsSource share this scanner.
          case 41: // com.obtalio.adults.sync.InstalledAppsScanner 
          return (T) new InstalledAppsScanner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reuses the API, two repositories and the cache; in the SyncBootstrap path only
          // StoreInfoCache (43) is new when it is built.
          case 42: // com.obtalio.adults.sync.StoreInfoFetcher 
          return (T) new StoreInfoFetcher(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.provideInstalledAppsRepositoryProvider.get(), singletonCImpl.storeInfoCacheProvider.get());

          // Context-only cache, shared with RulesFeed.
          case 43: // com.obtalio.adults.data.StoreInfoCache 
          return (T) new StoreInfoCache(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reached from case 0 after SyncCoordinator, so SessionEngine, Teardown and both
          // repositories are already cached; only AdbLockScheduler (45) and AdbLockStore (46) are
          // new at this point.
          case 44: // com.obtalio.adults.sync.EnforcementTicks 
          return (T) new EnforcementTicks(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionEngineProvider.get(), singletonCImpl.teardownProvider.get(), singletonCImpl.provideSubscriptionRepositoryProvider.get(), singletonCImpl.provideInstalledAppsRepositoryProvider.get(), singletonCImpl.adbLockSchedulerProvider.get());

          // First built inside EnforcementTicks; SyncBootstrap's own scheduler argument comes
          // later and receives this cached object.
          case 45: // com.obtalio.core.engine.hardening.AdbLockScheduler 
          return (T) new AdbLockScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAdbLockStoreProvider.get());

          case 46: // com.obtalio.core.data.prefs.AdbLockStore 
          return (T) DataModule_ProvideAdbLockStoreFactory.provideAdbLockStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Combines five preference stores. By the time case 0 reaches it, only ProtectionStore
          // (case 48) has not yet been created.
          case 47: // com.obtalio.adults.sync.ProvisioningBinder 
          return (T) new ProvisioningBinder(singletonCImpl.provideFirstRunStoreProvider.get(), singletonCImpl.provideTeardownStoreProvider.get(), singletonCImpl.provideLifecycleStoreProvider.get(), singletonCImpl.provideProtectionStoreProvider.get(), singletonCImpl.provideTokenStoreProvider.get());

          // Shared with OnboardingViewModel.
          case 48: // com.obtalio.core.data.prefs.ProtectionStore 
          return (T) DataModule_ProvideProtectionStoreFactory.provideProtectionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Needs only the shared Json.
          case 49: // com.obtalio.adults.sync.SessionWireCodec 
          return (T) new SessionWireCodec(singletonCImpl.provideJsonProvider.get());

          // First use builds InstalledAppsSource (51) and RememberedAppNames (52); StoreInfoCache
          // (43) and the repositories are reused if the sync graph already exists.
          case 50: // com.obtalio.adults.ui.model.RulesFeed 
          return (T) new RulesFeed(singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.installedAppsSourceProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideUsageRepositoryProvider.get(), singletonCImpl.rememberedAppNamesProvider.get(), singletonCImpl.storeInfoCacheProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Combines the repository, the scanner from case 41 and the Context.
          case 51: // com.obtalio.adults.ui.model.InstalledAppsSource 
          return (T) new InstalledAppsSource(singletonCImpl.provideInstalledAppsRepositoryProvider.get(), singletonCImpl.installedAppsScannerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 52: // com.obtalio.adults.ui.model.RememberedAppNames 
          return (T) new RememberedAppNames(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Context-only; shared by HomeViewModel, OnboardingViewModel and RenewViewModel.
          case 53: // com.obtalio.adults.ui.model.Connectivity 
          return (T) new Connectivity(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Uses the shared API and TokenStore.
          case 54: // com.obtalio.adults.ui.model.ProtectionSince 
          return (T) new ProtectionSince(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Receives the coordinator instance SyncBootstrap also holds.
          case 55: // com.obtalio.adults.ui.model.ManualRefresh 
          return (T) new ManualRefresh(singletonCImpl.syncCoordinatorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Wraps the shared API; RenewViewModel is its only consumer in this graph.
          case 56: // com.obtalio.adults.data.AdultsRedemption 
          return (T) new AdultsRedemption(singletonCImpl.provideAdultsApiProvider.get());

          // Context-only; RulesViewModel is its only consumer in this graph.
          case 57: // com.obtalio.adults.ui.rules.AppRemoval 
          return (T) new AppRemoval(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Pulls RulesFeed (50), and through it 51 and 52, plus both term repositories and the
          // shared Json; SetupShareViewModel reaches this singleton.
          case 58: // com.obtalio.adults.share.SetupShare 
          return (T) new SetupShare(singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.rulesFeedProvider.get(), singletonCImpl.provideCustomModesRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.modeTermsRepositoryProvider.get(), singletonCImpl.factorTermsRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reached only if a provider was registered with an id outside 0 to 58; the id is put in
          // the error so the bad registration can be found.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for the retained-activity component. It stores the singleton parent and requires a
   * SavedStateHandleHolder before build().
   */
  private static final class ActivityRetainedCBuilder implements AdultsApp_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    /**
     * Stays null until savedStateHandleHolder(...) is called; build() checks it.
     */
    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Rejects null immediately; a later call replaces the holder.
     */
    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    /**
     * Throws IllegalStateException when no holder was set; each call creates a separate
     * ActivityRetainedCImpl.
     */
    @Override
    public AdultsApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Owns one cached ActivityRetainedLifecycle and passes its own reference, with the singleton
   * one, to every ActivityCBuilder; that is how ViewModel components later reach singletons.
   */
  private static final class ActivityRetainedCImpl extends AdultsApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    /**
     * Self reference passed to this component's SwitchingProvider and child builders.
     */
    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Wrapped in DoubleCheck so every getActivityRetainedLifecycle() call on this component
      // returns the same lifecycle object.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * Each call creates a new activity builder tied to this retained component.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Returns the cached lifecycle; the first call creates it.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Single-case provider; id 0 is the only binding this component owns.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Obtains the lifecycle from Hilt's lifecycle module with no arguments.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 is a registration error.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for per-activity components; it needs the Activity before build().
   */
  private static final class ActivityCBuilder implements AdultsApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Rejects null immediately; a later call replaces the activity.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public AdultsApp_HiltComponents.ActivityC build() {
      // Throws IllegalStateException when no activity was set; each call makes a new
      // ActivityCImpl.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Has no providers of its own. It injects two activities from singleton providers, publishes the
   * ViewModel key set and factory, and creates fragment and view builders that carry its
   * reference.
   */
  private static final class ActivityCImpl extends AdultsApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    /**
     * Keeps only parent references, which is all its methods need to reach singletons.
     */
    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // MainActivity injection is delegated to the helper below.
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectLockScreenActivity(LockScreenActivity lockScreenActivity) {
      // LockScreenActivity injection is delegated to the helper below.
      injectLockScreenActivity2(lockScreenActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Creates a new factory on each call, pairing the twelve-entry key set with a fresh
      // ViewModelCBuilder and handing both to Hilt's DefaultViewModelFactories.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Wraps a new string-keyed map in LazyClassKeyMap, which answers Class lookups by class
      // name; the values come from each ViewModel's KeyModule.
      return LazyClassKeyMap.<Boolean>of(keySetMapOfClassOfObjectAndBooleanBuilder());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder each call, tied to this activity's retained component.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Fragment builders get this activity component, which lets FragmentCImpl reuse its
      // ViewModel factory.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // View builders carry the same three parent references.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    private MainActivity injectMainActivity2(MainActivity instance) {
      // MainActivity receives the FirstRunStore singleton, the same object used by
      // CheckinBootstrap, ProvisioningBinder and OnboardingViewModel.
      MainActivity_MembersInjector.injectFirstRun(instance, singletonCImpl.provideFirstRunStoreProvider.get());
      return instance;
    }

    /**
     * Four singleton fields are set in this order. If the lock screen is the first requester,
     * snapshotHolderProvider.get() builds the whole SnapshotHolder graph, and SessionEngine then
     * reuses the sessions repository and session store it created.
     */
    private LockScreenActivity injectLockScreenActivity2(LockScreenActivity instance) {
      LockScreenActivity_MembersInjector.injectSnapshots(instance, singletonCImpl.snapshotHolderProvider.get());
      LockScreenActivity_MembersInjector.injectSessions(instance, singletonCImpl.sessionEngineProvider.get());
      LockScreenActivity_MembersInjector.injectSessionRows(instance, singletonCImpl.provideSessionsRepositoryProvider.get());
      LockScreenActivity_MembersInjector.injectSessionStore(instance, singletonCImpl.provideSessionStoreProvider.get());
      return instance;
    }

    /**
     * Lists twelve ViewModel class-name keys with their KeyModule values; MapBuilder is sized to
     * 12 to match. A ViewModel added here also needs an entry in the ViewModel map and a case in
     * the ViewModel SwitchingProvider, or its key would have no provider.
     */
    Map keySetMapOfClassOfObjectAndBooleanBuilder() {
      return MapBuilder.<String, Boolean>newMapBuilder(12).put(AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AccountViewModel_HiltModules.KeyModule.provide()).put(DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DevicesViewModel_HiltModules.KeyModule.provide()).put(ForgotPasswordViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ForgotPasswordViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(InternetFilterViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InternetFilterViewModel_HiltModules.KeyModule.provide()).put(ModesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ModesViewModel_HiltModules.KeyModule.provide()).put(OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OnboardingViewModel_HiltModules.KeyModule.provide()).put(ReferralViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ReferralViewModel_HiltModules.KeyModule.provide()).put(RenewViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RenewViewModel_HiltModules.KeyModule.provide()).put(ReportsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ReportsViewModel_HiltModules.KeyModule.provide()).put(RulesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RulesViewModel_HiltModules.KeyModule.provide()).put(SetupShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SetupShareViewModel_HiltModules.KeyModule.provide()).build();
    }

    /**
     * Builder for ViewModel components; both SavedStateHandle and ViewModelLifecycle must be set
     * before build().
     */
    private static final class ViewModelCBuilder implements AdultsApp_HiltComponents.ViewModelC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private SavedStateHandle savedStateHandle;

      private ViewModelLifecycle viewModelLifecycle;

      private ViewModelCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
      }

      @Override
      public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
        // Rejects a null handle immediately.
        this.savedStateHandle = Preconditions.checkNotNull(handle);
        return this;
      }

      @Override
      public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        // Rejects a null lifecycle immediately.
        this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
        return this;
      }

      @Override
      public AdultsApp_HiltComponents.ViewModelC build() {
        // A missing input throws IllegalStateException naming its class; the handle is checked
        // first.
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
        return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
      }
    }

    /**
     * Exposes twelve ViewModel providers through a class-keyed map. Every ViewModel dependency is
     * read from the singleton component, so ViewModels of different screens share the same
     * repositories, API and engines.
     */
    private static final class ViewModelCImpl extends AdultsApp_HiltComponents.ViewModelC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl = this;

      /**
       * Provider fields here are not wrapped in DoubleCheck, so each get() constructs a new
       * ViewModel; nothing in this component caches them.
       */
      private Provider<AccountViewModel> accountViewModelProvider;

      private Provider<DevicesViewModel> devicesViewModelProvider;

      private Provider<ForgotPasswordViewModel> forgotPasswordViewModelProvider;

      private Provider<HomeViewModel> homeViewModelProvider;

      private Provider<InternetFilterViewModel> internetFilterViewModelProvider;

      private Provider<ModesViewModel> modesViewModelProvider;

      private Provider<OnboardingViewModel> onboardingViewModelProvider;

      private Provider<ReferralViewModel> referralViewModelProvider;

      private Provider<RenewViewModel> renewViewModelProvider;

      private Provider<ReportsViewModel> reportsViewModelProvider;

      private Provider<RulesViewModel> rulesViewModelProvider;

      private Provider<SetupShareViewModel> setupShareViewModelProvider;

      private ViewModelCImpl(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
          ViewModelLifecycle viewModelLifecycleParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;

        initialize(savedStateHandleParam, viewModelLifecycleParam);

      }

      /**
       * Ids 0 to 11 follow the alphabetical order of the ViewModel class names and must match the
       * cases in SwitchingProvider.get().
       */
      @SuppressWarnings("unchecked")
      private void initialize(final SavedStateHandle savedStateHandleParam,
          final ViewModelLifecycle viewModelLifecycleParam) {
        this.accountViewModelProvider = new SwitchingProvider<AccountViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
        this.devicesViewModelProvider = new SwitchingProvider<DevicesViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
        this.forgotPasswordViewModelProvider = new SwitchingProvider<ForgotPasswordViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
        this.homeViewModelProvider = new SwitchingProvider<HomeViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
        this.internetFilterViewModelProvider = new SwitchingProvider<InternetFilterViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
        this.modesViewModelProvider = new SwitchingProvider<ModesViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
        this.onboardingViewModelProvider = new SwitchingProvider<OnboardingViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
        this.referralViewModelProvider = new SwitchingProvider<ReferralViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
        this.renewViewModelProvider = new SwitchingProvider<RenewViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
        this.reportsViewModelProvider = new SwitchingProvider<ReportsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
        this.rulesViewModelProvider = new SwitchingProvider<RulesViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
        this.setupShareViewModelProvider = new SwitchingProvider<SetupShareViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      }

      @Override
      public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
        // Builds a fresh map on each call; its values are the provider fields above, so the map
        // itself holds no ViewModel instances.
        return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(hiltViewModelMapMapOfClassOfObjectAndProviderOfViewModelBuilder());
      }

      @Override
      public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        // Empty: no ViewModel in this component is created with assisted injection.
        return Collections.<Class<?>, Object>emptyMap();
      }

      /**
       * Raw Provider casts let typed providers sit in a map of Provider<ViewModel>. Keys are
       * class-name strings from each BindsModule and must name the same twelve classes as the key
       * set in the activity component.
       */
      Map hiltViewModelMapMapOfClassOfObjectAndProviderOfViewModelBuilder() {
        return MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(12).put(AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountViewModelProvider)).put(DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) devicesViewModelProvider)).put(ForgotPasswordViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) forgotPasswordViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(InternetFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) internetFilterViewModelProvider)).put(ModesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) modesViewModelProvider)).put(OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) onboardingViewModelProvider)).put(ReferralViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) referralViewModelProvider)).put(RenewViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) renewViewModelProvider)).put(ReportsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) reportsViewModelProvider)).put(RulesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) rulesViewModelProvider)).put(SetupShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) setupShareViewModelProvider)).build();
      }

      /**
       * ViewModel-scoped provider; the id picks which ViewModel get() constructs.
       */
      private static final class SwitchingProvider<T> implements Provider<T> {
        private final SingletonCImpl singletonCImpl;

        private final ActivityRetainedCImpl activityRetainedCImpl;

        private final ViewModelCImpl viewModelCImpl;

        private final int id;

        SwitchingProvider(SingletonCImpl singletonCImpl,
            ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
          this.singletonCImpl = singletonCImpl;
          this.activityRetainedCImpl = activityRetainedCImpl;
          this.viewModelCImpl = viewModelCImpl;
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          switch (id) {
            case 0: // com.obtalio.adults.ui.account.AccountViewModel 
            // Eight arguments, ending with the Context; RenewalScreenStore and OutboxRepository
            // here are the same objects the sync side uses.
            return (T) new AccountViewModel(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.provideOutboxRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.provideSubscriptionRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideRenewalScreenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 1: // com.obtalio.adults.ui.account.DevicesViewModel 
            // Devices, ForgotPassword and Referral ViewModels each take only the shared AdultsApi.
            return (T) new DevicesViewModel(singletonCImpl.provideAdultsApiProvider.get());

            case 2: // com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel 
            return (T) new ForgotPasswordViewModel(singletonCImpl.provideAdultsApiProvider.get());

            case 3: // com.obtalio.adults.ui.home.HomeViewModel 
            // First use may build RulesFeed, InstalledAppsSource, Connectivity, ProtectionSince
            // and ManualRefresh; SnapshotHolder and SessionEngine are reused if the sync graph was
            // built first.
            return (T) new HomeViewModel(singletonCImpl.snapshotHolderProvider.get(), singletonCImpl.provideSessionsRepositoryProvider.get(), singletonCImpl.provideSubscriptionRepositoryProvider.get(), singletonCImpl.rulesFeedProvider.get(), singletonCImpl.installedAppsSourceProvider.get(), singletonCImpl.sessionEngineProvider.get(), singletonCImpl.connectivityProvider.get(), singletonCImpl.protectionSinceProvider.get(), singletonCImpl.manualRefreshProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 4: // com.obtalio.adults.ui.rules.InternetFilterViewModel 
            // Context comes first here, then the shared API.
            return (T) new InternetFilterViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAdultsApiProvider.get());

            case 5: // com.obtalio.adults.ui.modes.ModesViewModel 
            // Shares SnapshotHolder, SessionEngine and ModeTermsRepository with the sync and share
            // code.
            return (T) new ModesViewModel(singletonCImpl.snapshotHolderProvider.get(), singletonCImpl.provideSessionsRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.provideCustomModesRepositoryProvider.get(), singletonCImpl.modeTermsRepositoryProvider.get(), singletonCImpl.installedAppsSourceProvider.get(), singletonCImpl.sessionEngineProvider.get(), singletonCImpl.provideJsonProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 6: // com.obtalio.adults.ui.onboarding.OnboardingViewModel 
            // Eleven arguments, with the Context placed just before DeviceOwnerManager, the last
            // one; it shares Teardown, SyncCoordinator and RevokedTokenHandler with the sync side.
            return (T) new OnboardingViewModel(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.checkinBootstrapProvider.get(), singletonCImpl.provideFirstRunStoreProvider.get(), singletonCImpl.provideProtectionStoreProvider.get(), singletonCImpl.teardownProvider.get(), singletonCImpl.syncCoordinatorProvider.get(), singletonCImpl.provideRevokedTokenHandlerProvider.get(), singletonCImpl.connectivityProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.deviceOwnerManagerProvider.get());

            case 7: // com.obtalio.adults.ui.account.ReferralViewModel 
            return (T) new ReferralViewModel(singletonCImpl.provideAdultsApiProvider.get());

            case 8: // com.obtalio.adults.ui.account.RenewViewModel 
            // AdultsRedemption (case 56) has no other consumer in this graph, so it is first built
            // here.
            return (T) new RenewViewModel(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideSubscriptionRepositoryProvider.get(), singletonCImpl.adultsRedemptionProvider.get(), singletonCImpl.syncCoordinatorProvider.get(), singletonCImpl.connectivityProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 9: // com.obtalio.adults.ui.reports.ReportsViewModel 
            // Reads usage, mode settings and sessions from the same repositories SyncBootstrap and
            // SnapshotHolder use.
            return (T) new ReportsViewModel(singletonCImpl.provideAdultsApiProvider.get(), singletonCImpl.provideTokenStoreProvider.get(), singletonCImpl.provideUsageRepositoryProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.installedAppsSourceProvider.get(), singletonCImpl.provideSessionsRepositoryProvider.get());

            case 10: // com.obtalio.adults.ui.rules.RulesViewModel 
            // AppRemoval (case 57) is requested only here; ManualRefresh is shared with
            // HomeViewModel.
            return (T) new RulesViewModel(singletonCImpl.provideRulesRepositoryProvider.get(), singletonCImpl.rulesFeedProvider.get(), singletonCImpl.installedAppsSourceProvider.get(), singletonCImpl.provideModeSettingsRepositoryProvider.get(), singletonCImpl.factorTermsRepositoryProvider.get(), singletonCImpl.manualRefreshProvider.get(), singletonCImpl.appRemovalProvider.get(), singletonCImpl.provideJsonProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 11: // com.obtalio.adults.share.SetupShareViewModel 
            // Needs only the SetupShare singleton and the Context.
            return (T) new SetupShareViewModel(singletonCImpl.setupShareProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            // Any id outside 0 to 11 is a registration error.
            default: throw new AssertionError(id);
          }
        }
      }
    }
  }

  /**
   * Builder for plain view components; it needs the View before build().
   */
  private static final class ViewCBuilder implements AdultsApp_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Rejects null immediately; a later call replaces the view.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AdultsApp_HiltComponents.ViewC build() {
      // Throws IllegalStateException when no view was set.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Declares no bindings or inject methods; it only keeps parent references.
   */
  private static final class ViewCImpl extends AdultsApp_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Builder for fragment components; it needs the Fragment before build().
   */
  private static final class FragmentCBuilder implements AdultsApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // Rejects null immediately; a later call replaces the fragment.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public AdultsApp_HiltComponents.FragmentC build() {
      // Throws IllegalStateException when no fragment was set; each call makes a new
      // FragmentCImpl.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Holds parent references and forwards ViewModel creation to its activity component.
   */
  private static final class FragmentCImpl extends AdultsApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the activity component, so fragment ViewModels use the same key set and the
      // same ViewModel bindings as their activity.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Views created inside a fragment receive all four parent references.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Builder for views hosted in a fragment; it needs the View before build().
   */
  private static final class ViewWithFragmentCBuilder implements AdultsApp_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // Rejects null immediately; a later call replaces the view.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AdultsApp_HiltComponents.ViewWithFragmentC build() {
      // Throws IllegalStateException when no view was set.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Declares no bindings or inject methods; it only keeps parent references.
   */
  private static final class ViewWithFragmentCImpl extends AdultsApp_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Builder for service components; it needs the Service before build().
   */
  private static final class ServiceCBuilder implements AdultsApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // Rejects null immediately; a later call replaces the service.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public AdultsApp_HiltComponents.ServiceC build() {
      // Throws IllegalStateException when no service was set; each call makes a new ServiceCImpl.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Declares no bindings or inject methods; it only keeps the singleton parent.
   */
  private static final class ServiceCImpl extends AdultsApp_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }
  }
}
