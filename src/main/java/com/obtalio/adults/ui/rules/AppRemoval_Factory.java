/*
 * Supplies AppRemoval objects to Dagger. create() stores a Context provider, and get() fetches a
 * Context from it on every call and passes it to newInstance. newInstance calls the AppRemoval
 * constructor, so each get() yields a new AppRemoval.
 */
package com.obtalio.adults.ui.rules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppRemoval_Factory implements Factory<AppRemoval> {
  private final Provider<Context> contextProvider;

  private AppRemoval_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppRemoval get() {
    return newInstance(contextProvider.get());
  }

  public static AppRemoval_Factory create(Provider<Context> contextProvider) {
    return new AppRemoval_Factory(contextProvider);
  }

  public static AppRemoval newInstance(Context context) {
    return new AppRemoval(context);
  }
}
