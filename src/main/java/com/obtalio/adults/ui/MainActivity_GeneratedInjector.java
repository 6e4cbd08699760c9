/*
 * Declares the hook through which MainActivity receives its injected members.
 */
package com.obtalio.adults.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
