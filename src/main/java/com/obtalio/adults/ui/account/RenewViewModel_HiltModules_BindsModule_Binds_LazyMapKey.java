/*
 * Keeps RenewViewModel's qualified name as a string, with a field typed by the class.
 */
package com.obtalio.adults.ui.account;

public final class RenewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RenewViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.account.RenewViewModel";
}
