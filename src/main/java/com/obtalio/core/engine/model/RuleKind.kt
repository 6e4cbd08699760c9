/*
 * BLOCK suspends while in force; LIMIT suspends once the day's minutes are used.
 */
package com.obtalio.core.engine.model

/** Whether a rule blocks its target outright or limits it to a daily budget. */
enum class RuleKind {
    BLOCK,
    LIMIT,
}
