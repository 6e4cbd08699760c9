package com.obtalio.adults.ui.onboarding

/** Where a deactivation stands. */
enum class DeactivationPhase { IDLE, WORKING, FAILED }
