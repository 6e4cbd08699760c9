package com.obtalio.adults.sync

/**
 * Tracks the FCM token and whether it has been uploaded.
 *
 * Written from two ends: [submit] when a token is handed over, and
 * [markUploaded] once the upload is confirmed. [isRegistered] reports
 * whether the current token is known to have been uploaded.
 */
object FcmTokenRegistrar {
    @Volatile
    private var isRegistered: Boolean = false

    /** The token submitted most recently; a repeat of it is not enqueued again once registered. */
    @Volatile
    private var lastToken: String? = null

    /**
     * The bound uploader.
     *
     * Held here so that [bind] can replay [lastToken]: a token that arrived
     * before the uploader was bound is not lost.
     */
    @Volatile
    private var uploader: Uploader? = null

    fun isRegistered(): Boolean = isRegistered

    /** Bind the uploader and hand it [lastToken] if one is already waiting. */
    fun bind(target: Uploader) {
        uploader = target
        // The waiting token is handed over whether or not it is already registered.
        lastToken?.let(target::enqueue)
    }

    /**
     * Record the token and hand it to the uploader to enqueue.
     *
     * Returns `true` when the token was enqueued or is already registered,
     * `false` for a blank token or when no uploader is bound.
     */
    fun submit(token: String): Boolean {
        if (token.isBlank()) return false
        // A repeat is skipped only after its upload was confirmed. An unconfirmed repeat is
        // enqueued again.
        if (token == lastToken && isRegistered) return true

        // The token is recorded even when no uploader is bound, so a later bind replays it.
        lastToken = token
        // A new token is not registered until the upload is confirmed.
        isRegistered = false

        val target = uploader ?: return false
        target.enqueue(token)
        return true
    }

    /** Set once the upload of [token] has succeeded. */
    fun markUploaded(token: String) {
        // An older token's upload leaves a newer current token unregistered.
        if (token == lastToken) isRegistered = true
    }

    /** Mark the token as not registered. */
    fun reset() {
        // The last token is kept, so submitting it again enqueues it.
        isRegistered = false
    }

    /** Enqueues a token for upload. */
    fun interface Uploader {
        fun enqueue(token: String)
    }
}
