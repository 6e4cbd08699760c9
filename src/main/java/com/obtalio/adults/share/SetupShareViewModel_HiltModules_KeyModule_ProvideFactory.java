/*
 * Supplies the Boolean for KeyModule's map entry: get delegates to provide, which returns
 * KeyModule.provide, always true; create hands back one shared instance.
 */
package com.obtalio.adults.share;

import dagger.internal.Factory;

public final class SetupShareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The boolean result is autoboxed to Boolean here.
    return provide();
  }

  public static SetupShareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SetupShareViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SetupShareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SetupShareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
