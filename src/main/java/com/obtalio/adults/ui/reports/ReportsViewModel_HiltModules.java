/*
 * Adds ReportsViewModel to Dagger's ViewModel maps under a lazy class key. BindsModule maps that
 * key to the view model itself, and KeyModule maps the same key to a constant true.
 */
package com.obtalio.adults.ui.reports;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReportsViewModel_HiltModules {
  private ReportsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReportsViewModel.class)
    public abstract ViewModel binds(ReportsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReportsViewModel.class)
    public static boolean provide() {
      // The value is constant, so the map entry's key alone carries the information.
      return true;
    }
  }
}
