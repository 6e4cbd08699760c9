/*
 * Adds RulesViewModel to Dagger's ViewModel maps under a lazy class key. BindsModule maps that key
 * to the view model instance, and KeyModule maps the same key to a constant true.
 */
package com.obtalio.adults.ui.rules;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RulesViewModel_HiltModules {
  private RulesViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RulesViewModel.class)
    public abstract ViewModel binds(RulesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RulesViewModel.class)
    public static boolean provide() {
      // Always true, so only the presence of the key matters.
      return true;
    }
  }
}
