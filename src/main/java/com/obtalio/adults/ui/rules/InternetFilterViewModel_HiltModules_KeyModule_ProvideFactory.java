/*
 * Supplies KeyModule's constant true to Dagger as a Factory<Boolean>. create() returns one shared
 * stateless instance, and both get() and provide() forward to KeyModule.provide().
 */
package com.obtalio.adults.ui.rules;

import dagger.internal.Factory;

public final class InternetFilterViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InternetFilterViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InternetFilterViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single shared instance until create() first reads it.
   */
  private static final class InstanceHolder {
    static final InternetFilterViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InternetFilterViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
