/*
 * Holds the class-name string that keys KeyModule's lazy map entry.
 */
package com.obtalio.adults.share;

public final class SetupShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.share.SetupShareViewModel";

  static SetupShareViewModel keepFieldType;
}
