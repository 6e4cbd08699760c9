package com.obtalio.adults.sync

/**
 * Its invoke is private, so only this class can call it.
 */
private class AwaitNextTickWithUnit() {
  // Receives the tick and does nothing with it.
  private suspend operator fun invoke(tick: Unit) {
  }
}
