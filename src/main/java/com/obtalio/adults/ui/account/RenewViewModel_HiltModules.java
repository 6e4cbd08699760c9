/*
 * Registers RenewViewModel under a lazy class key in two maps. BindsModule adds the instance as a
 * ViewModel, and KeyModule adds the value true.
 */
package com.obtalio.adults.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RenewViewModel_HiltModules {
  private RenewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds aliases the injected view model to ViewModel, so the method needs no body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RenewViewModel.class)
    public abstract ViewModel binds(RenewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RenewViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
