/*
 * Holds the class-name string that keys BindsModule's lazy map entry.
 */
package com.obtalio.adults.share;

public final class SetupShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.share.SetupShareViewModel";

  static SetupShareViewModel keepFieldType;
}
