/*
 * Supplies KeyModule's true value as a Factory<Boolean>. create always returns one shared
 * instance, and get and provide both delegate to KeyModule.provide.
 */
package com.obtalio.adults.ui.account;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RenewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true into the Boolean that Factory requires.
    return provide();
  }

  public static RenewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RenewViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class is initialized on the first create, which gives lazy, thread-safe creation of
  // the singleton.
  private static final class InstanceHolder {
    static final RenewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RenewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
