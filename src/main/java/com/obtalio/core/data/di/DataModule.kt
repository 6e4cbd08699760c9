/*
 * Tells Hilt how to build the data layer: each repository takes the ObtalioDatabase and each
 * preference store takes the application Context. Installing in SingletonComponent with @Singleton
 * means each provider runs at most once for the app's lifetime, on first injection, and every
 * later injection gets that same object, so any in-memory state a repository or store holds is
 * shared by all callers.
 */
package com.obtalio.core.data.di

import android.content.Context
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.AdbLockStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.data.prefs.RenewalScreenStore
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.data.repo.CommandsRepository
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.EventsRepository
import com.obtalio.core.data.repo.HardeningRepository
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.data.repo.SiteBlocklistRepository
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.data.repo.UsageRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * The repositories over the app's one [ObtalioDatabase] (bound by the app), and the stores over
 * the app context. Each is a singleton.
 */
@Module
@InstallIn(SingletonComponent::class)
object DataModule {

    /**
     * Provider order in this object does not matter: Hilt calls each one only when something first
     * needs its type, and a failure in a constructor surfaces at that injection.
     */
    @Provides
    @Singleton
    fun provideRulesRepository(db: ObtalioDatabase): RulesRepository = RulesRepository(db)

    /**
     * The repositories take only the database, so none depends on another through this module and
     * they can be created in any order.
     */
    @Provides
    @Singleton
    fun provideSessionsRepository(db: ObtalioDatabase): SessionsRepository = SessionsRepository(db)

    @Provides
    @Singleton
    fun provideModeSettingsRepository(db: ObtalioDatabase): ModeSettingsRepository = ModeSettingsRepository(db)

    @Provides
    @Singleton
    fun provideCustomModesRepository(db: ObtalioDatabase): CustomModesRepository = CustomModesRepository(db)

    @Provides
    @Singleton
    fun provideSiteBlocklistRepository(db: ObtalioDatabase): SiteBlocklistRepository = SiteBlocklistRepository(db)

    @Provides
    @Singleton
    fun provideSubscriptionRepository(db: ObtalioDatabase): SubscriptionRepository = SubscriptionRepository(db)

    @Provides
    @Singleton
    fun provideHardeningRepository(db: ObtalioDatabase): HardeningRepository = HardeningRepository(db)

    @Provides
    @Singleton
    fun provideInstalledAppsRepository(db: ObtalioDatabase): InstalledAppsRepository = InstalledAppsRepository(db)

    @Provides
    @Singleton
    fun provideCommandsRepository(db: ObtalioDatabase): CommandsRepository = CommandsRepository(db)

    @Provides
    @Singleton
    fun provideOutboxRepository(db: ObtalioDatabase): OutboxRepository = OutboxRepository(db)

    @Provides
    @Singleton
    fun provideEventsRepository(db: ObtalioDatabase): EventsRepository = EventsRepository(db)

    @Provides
    @Singleton
    fun provideUsageRepository(db: ObtalioDatabase): UsageRepository = UsageRepository(db)

    /**
     * Stores are given the application Context, never an Activity, so a singleton store cannot
     * keep a finished screen alive.
     */
    @Provides
    @Singleton
    fun provideSessionStore(@ApplicationContext context: Context): SessionStore = SessionStore(context)

    @Provides
    @Singleton
    fun provideRenewalScreenStore(@ApplicationContext context: Context): RenewalScreenStore = RenewalScreenStore(context)

    @Provides
    @Singleton
    fun provideClockAnchorStore(@ApplicationContext context: Context): ClockAnchorStore = ClockAnchorStore(context)

    @Provides
    @Singleton
    fun provideTeardownStore(@ApplicationContext context: Context): TeardownStore = TeardownStore(context)

    @Provides
    @Singleton
    fun provideFirstRunStore(@ApplicationContext context: Context): FirstRunStore = FirstRunStore(context)

    @Provides
    @Singleton
    fun provideLifecycleStore(@ApplicationContext context: Context): LifecycleStore = LifecycleStore(context)

    @Provides
    @Singleton
    fun provideAdbLockStore(@ApplicationContext context: Context): AdbLockStore = AdbLockStore(context)

    @Provides
    @Singleton
    fun provideProtectionStore(@ApplicationContext context: Context): ProtectionStore = ProtectionStore(context)

    @Provides
    @Singleton
    fun provideTokenStore(@ApplicationContext context: Context): TokenStore = TokenStore(context)
}
