/*
 * Supplies KeyModule's constant true to Dagger as a Factory<Boolean>. create() returns one shared
 * stateless instance, and get() forwards to KeyModule.provide().
 */
package com.obtalio.adults.ui.rules;

import dagger.internal.Factory;

public final class RulesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RulesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RulesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Defers creating the shared instance until create() first reads it.
   */
  private static final class InstanceHolder {
    static final RulesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RulesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
