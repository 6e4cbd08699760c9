package com.obtalio.adults.ui.account

/**
 * One read-only piece of the signed-in account identity: a [label] and its
 * [value]. [ltr] marks a value that should be shown left-to-right.
 */
internal class ReadOnlyFact(
    val label: String,
    val value: String,
    val ltr: Boolean = false,
)
