/*
 * Holds the fully qualified class name used as the map key for the BindsModule entry, plus a field
 * typed as HomeViewModel.
 */
package com.obtalio.adults.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.ui.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
