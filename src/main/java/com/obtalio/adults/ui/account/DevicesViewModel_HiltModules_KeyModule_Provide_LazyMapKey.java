/*
 * Keeps DevicesViewModel's qualified name as a string key, with a field typed by the class.
 */
package com.obtalio.adults.ui.account;

public final class DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DevicesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.account.DevicesViewModel";
}
