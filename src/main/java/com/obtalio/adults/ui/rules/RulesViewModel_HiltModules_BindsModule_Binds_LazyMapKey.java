/*
 * Holds, as a string, the class name keying BindsModule's ViewModel map entry.
 */
package com.obtalio.adults.ui.rules;

public final class RulesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.ui.rules.RulesViewModel";

  static RulesViewModel keepFieldType;
}
