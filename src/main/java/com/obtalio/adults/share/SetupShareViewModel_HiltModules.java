/*
 * Registers SetupShareViewModel in Hilt's view model maps: KeyModule puts a true entry under its
 * class key, and BindsModule maps the same key to the view model typed as ViewModel.
 */
package com.obtalio.adults.share;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetupShareViewModel_HiltModules {
  /**
   * The private constructor blocks instantiation; only the nested modules are used.
   */
  private SetupShareViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SetupShareViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SetupShareViewModel.class)
    public abstract ViewModel binds(SetupShareViewModel vm);
  }
}
