/*
 * Holds the same class-name text as the binds-side key. The two must stay identical.
 */
package com.obtalio.adults.ui.onboarding;

public final class OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OnboardingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.onboarding.OnboardingViewModel";
}
