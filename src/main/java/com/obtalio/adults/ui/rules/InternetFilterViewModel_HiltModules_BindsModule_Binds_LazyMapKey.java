/*
 * Holds, as a string, the class name that keys BindsModule's ViewModel map entry.
 */
package com.obtalio.adults.ui.rules;

public final class InternetFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.ui.rules.InternetFilterViewModel";

  static InternetFilterViewModel keepFieldType;
}
