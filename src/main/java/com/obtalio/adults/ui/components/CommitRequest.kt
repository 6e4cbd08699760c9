package com.obtalio.adults.ui.components

/**
 * Everything high-commit controls need to ask for confirmation.
 */
data class CommitRequest(
    val target: CommitTarget?,
    val consequence: String,
    val dateTimeLock: String,
    val warning: String,
    val strictEndsAt: String? = null,
    val studyApps: List<CommitTarget>? = null,
    val lifetime: Boolean = false,
)
