/*
 * Milliseconds per minute, used to turn run spans into whole minutes.
 */
package com.obtalio.adults.modes

internal const val MS_PER_MINUTE = 60_000L
