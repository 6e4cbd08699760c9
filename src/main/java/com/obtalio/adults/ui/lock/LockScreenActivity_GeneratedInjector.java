/*
 * Declares the one method through which a LockScreenActivity is handed over to have its fields
 * filled.
 */
package com.obtalio.adults.ui.lock;

public interface LockScreenActivity_GeneratedInjector {
  void injectLockScreenActivity(LockScreenActivity lockScreenActivity);
}
