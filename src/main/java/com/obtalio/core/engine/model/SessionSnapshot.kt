package com.obtalio.core.engine.model

/**
 * The open focus session, its end resolved to one wall-clock instant.
 *
 * @property clientId The session's client-side id.
 * @property type Study or Strict.
 * @property mandatory Whether the session may not be ended early.
 * @property allowedPackages The apps the session allows.
 * @property endsAtMs When the session ends.
 * @property endedAt When the session was ended, or null while it runs.
 * @property modeName The custom mode the session was started from, if any.
 */
data class SessionSnapshot(
    val clientId: String,
    val type: SessionType,
    val mandatory: Boolean,
    val allowedPackages: Set<String>,
    val endsAtMs: Long,
    val endedAt: Long? = null,
    val modeName: String? = null,
) {
    /** Whether the session still holds the phone at [nowMs]. */
    fun isOpen(nowMs: Long): Boolean = endedAt == null && nowMs < endsAtMs

    /** Time left at [nowMs], never negative. */
    fun remainingMs(nowMs: Long): Long = if (isOpen(nowMs)) endsAtMs - nowMs else 0L
}
