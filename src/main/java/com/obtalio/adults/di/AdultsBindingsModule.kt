package com.obtalio.adults.di

import android.content.Context
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.network.AdultsApiProduct
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.network.ApiProduct
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
object AdultsBindingsModule {

    /**
     * AdultsDatabase.open builds the only ObtalioDatabase here, which is why the cast in
     * provideAdultsDatabase holds; both bindings hand out the same instance.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): ObtalioDatabase =
        AdultsDatabase.open(context)

    /** The same database, handed back as its extended type. See [AdultsDatabase]. */
    @Provides
    @Singleton
    fun provideAdultsDatabase(db: ObtalioDatabase): AdultsDatabase = db as AdultsDatabase

    /** Retrofit's implementation of [AdultsApi]. */
    @Provides
    @Singleton
    fun provideAdultsApi(
        retrofit: Retrofit,
    ): AdultsApi = retrofit.create(AdultsApi::class.java)

    /** The product's [ApiProduct]. */
    @Provides
    @Singleton
    fun provideApiProduct(): ApiProduct = AdultsApiProduct
}
