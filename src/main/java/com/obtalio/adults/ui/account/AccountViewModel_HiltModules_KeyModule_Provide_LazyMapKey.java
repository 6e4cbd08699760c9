/*
 * Keeps AccountViewModel's qualified name as a string key, with a field typed by the class.
 */
package com.obtalio.adults.ui.account;

public final class AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.account.AccountViewModel";
}
