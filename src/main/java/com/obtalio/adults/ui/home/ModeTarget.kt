/*
 * Lists the targets that HomeActions.onOpenMode receives when Home opens a mode.
 */
package com.obtalio.adults.ui.home

enum class ModeTarget { STUDY, SLEEP, STRICT }
