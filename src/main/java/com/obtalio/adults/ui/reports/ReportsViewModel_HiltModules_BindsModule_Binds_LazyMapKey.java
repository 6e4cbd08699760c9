/*
 * Holds, as a string, the class name that keys BindsModule's ViewModel map entry.
 */
package com.obtalio.adults.ui.reports;

public final class ReportsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.obtalio.adults.ui.reports.ReportsViewModel";

  static ReportsViewModel keepFieldType;
}
