/*
 * Key text must equal ForgotPasswordViewModel's fully qualified name and be changed along with any
 * rename or move.
 */
package com.obtalio.adults.ui.onboarding;

public final class ForgotPasswordViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ForgotPasswordViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.onboarding.ForgotPasswordViewModel";
}
