/*
 * The string must equal ModesViewModel's fully qualified name, so moving or renaming that class
 * means updating this key.
 */
package com.obtalio.adults.ui.modes;

public final class ModesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ModesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.obtalio.adults.ui.modes.ModesViewModel";
}
