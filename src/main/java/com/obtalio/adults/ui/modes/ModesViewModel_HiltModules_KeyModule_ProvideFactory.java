/*
 * Supplies the constant true key flag for ModesViewModel through one shared factory that delegates
 * to KeyModule.
 */
package com.obtalio.adults.ui.modes;

import dagger.internal.Factory;

public final class ModesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ModesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ModesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised on first access to INSTANCE, and JVM class initialisation
   * makes that creation thread-safe without locks.
   */
  private static final class InstanceHolder {
    static final ModesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ModesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
