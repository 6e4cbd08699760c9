package com.obtalio.adults.sync

/**
 * Empty handler; it returns at once without suspending.
 */
private class AwaitNextTickNoArgs() {
  /**
   * Private, so only this class can call it; it takes no arguments.
   */
  private suspend operator fun invoke() {
  }
}
