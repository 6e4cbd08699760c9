package com.obtalio.adults.ui.rules

/** The top-level Rules surfaces. */
enum class RulesTab { APPS, SITES, FACTORS, NETWORK }
