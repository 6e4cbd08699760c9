package com.obtalio.adults.ui.onboarding

/** Where a deactivation stands. */
internal enum class DeactivationPhase { IDLE, WORKING, FAILED }
