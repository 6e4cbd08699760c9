/*
 * Builds SetupShareViewModel objects for Dagger from two held providers, one for SetupShare and
 * one for Context; get reads both and passes them to newInstance in that order.
 */
package com.obtalio.adults.share;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SetupShareViewModel_Factory implements Factory<SetupShareViewModel> {
  private final Provider<SetupShare> shareProvider;

  private final Provider<Context> contextProvider;

  private SetupShareViewModel_Factory(Provider<SetupShare> shareProvider,
      Provider<Context> contextProvider) {
    this.shareProvider = shareProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SetupShareViewModel get() {
    // The argument order must match newInstance and the SetupShareViewModel constructor:
    // SetupShare first, then Context.
    return newInstance(shareProvider.get(), contextProvider.get());
  }

  public static SetupShareViewModel_Factory create(Provider<SetupShare> shareProvider,
      Provider<Context> contextProvider) {
    return new SetupShareViewModel_Factory(shareProvider, contextProvider);
  }

  public static SetupShareViewModel newInstance(SetupShare share, Context context) {
    return new SetupShareViewModel(share, context);
  }
}
