/*
 * Registers ModesViewModel in the class-keyed ViewModel map. BindsModule puts the view model
 * itself under its class key. KeyModule puts a flag under the same key.
 */
package com.obtalio.adults.ui.modes;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ModesViewModel_HiltModules {
  private ModesViewModel_HiltModules() {}

  @Module
  public static abstract class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ModesViewModel.class)
    public abstract ViewModel binds(ModesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * The value is constant true, so only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ModesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
