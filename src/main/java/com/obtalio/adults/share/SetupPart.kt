package com.obtalio.adults.share

/** The sections of a setup file. */
enum class SetupPart { APPS, SITES, MODES, FACTORS }
