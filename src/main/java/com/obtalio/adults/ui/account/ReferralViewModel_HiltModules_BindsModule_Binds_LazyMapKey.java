/*
 * Keeps ReferralViewModel's qualified name as a string key, with a field typed by the class.
 */
package com.obtalio.adults.ui.account;

public final class ReferralViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ReferralViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.account.ReferralViewModel";
}
