package com.obtalio.adults.modes

/** How a focus session ended. */
enum class SessionEnd { COMPLETED, EARLY, BY_SUPPORT, RUNNING }
