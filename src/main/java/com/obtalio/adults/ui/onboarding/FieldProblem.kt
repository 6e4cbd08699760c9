package com.obtalio.adults.ui.onboarding

/** What is wrong with an input. */
enum class FieldProblem { MISSING, TOO_SHORT, TOO_LONG, MALFORMED }
