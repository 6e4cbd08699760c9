package com.obtalio.adults.ui.model

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtalio.adults.R
import com.obtalio.adults.sync.RefreshOutcome
import com.obtalio.adults.sync.RefreshThrottle
import com.obtalio.adults.sync.SyncCoordinator
import com.obtalio.core.data.locale.AppLocales
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one user-requested refresh and answers with its result.
 * A pass already going is joined rather than repeated, the throttle may answer
 * without running a pass, and a pass that runs past the wait is let finish on its
 * own. Offline and failed are told apart. The pending state is counted, so among
 * several callers it is cleared once.
 */
@Singleton
class ManualRefresh @Inject constructor(
    private val coordinator: SyncCoordinator,
    @ApplicationContext private val context: Context,
) {
    /** The pass in flight, joined rather than repeated. */
    private var running: Deferred<RefreshOutcome>? = null
    /**
     * SupervisorJob keeps one failed pass from cancelling the scope for later passes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = Mutex()
    private val throttle = RefreshThrottle()
    /** Counts so that among several callers only the last one clears the show. */
    private val waiting = MutableStateFlow(0)
    private val shown = MutableStateFlow(false)
    /** True while at least one refresh is being shown. */
    val refreshing: StateFlow<Boolean> = shown.asStateFlow()

    /** Refreshes and answers with how it went, joining a pass already going. */
    suspend fun run(): RefreshOutcome {
        val asked = SystemClock.elapsedRealtime()
        show(+1)
        try {
            // A non-null answer from the throttle is returned without starting a pass.
            val answered = gate.withLock { throttle.answerWithoutRunning(asked) }
            // On timeout only the await is cancelled, so the pass in scope still finishes and
            // records its result.
            val outcome = answered
                ?: withTimeoutOrNull(WAIT_MS) { pass().await() }
                ?: RefreshOutcome.OFFLINE
            // keep the refreshing state shown for at least MIN_SHOWN_MS.
            val left = MIN_SHOWN_MS - (SystemClock.elapsedRealtime() - asked)
            // A pass that answers after 200 ms waits 400 ms more before returning.
            if (left > 0) delay(left)
            return outcome
        } finally {
            // In finally so a cancelled caller still lowers the count.
            show(-1)
        }
    }

    /** The words the screen shows for it, told apart from offline and failed. */
    fun words(outcome: RefreshOutcome): String = AppLocales.wrap(context).getString(
        when (outcome) {
            RefreshOutcome.UPDATED -> R.string.refresh_done
            RefreshOutcome.OFFLINE -> R.string.offline
            RefreshOutcome.FAILED -> R.string.refresh_failed
        },
    )

    /** The pass in flight, or one started now and kept for later callers to join. */
    private suspend fun pass(): Deferred<RefreshOutcome> = gate.withLock {
        // A completed pass is no longer active, so a later caller starts a fresh one.
        running?.takeIf { it.isActive }
            ?: scope.async {
                val result = try {
                    coordinator.refreshNow()
                } catch (cause: Exception) {
                    Log.e(TAG, "The refresh failed", cause)
                    RefreshOutcome.FAILED
                }
                // Under the gate because run reads the throttle under the same lock.
                gate.withLock { throttle.record(result, SystemClock.elapsedRealtime()) }
                result
            }.also { running = it }
    }

    private fun show(delta: Int) {
        val left = waiting.updateAndGet(delta)
        shown.value = left > 0
    }

    /** Adds [delta] atomically, never going below zero, and returns the new value. */
    private fun MutableStateFlow<Int>.updateAndGet(delta: Int): Int {
        while (true) {
            val current = value
            // The floor keeps an extra -1 from driving the count negative.
            val next = (current + delta).coerceAtLeast(0)
            // On a lost race with another caller, read again and retry.
            if (compareAndSet(current, next)) return next
        }
    }

    private companion object {
        const val TAG = "AdultsRefresh"
        /** How long run waits for a pass before answering offline. */
        const val WAIT_MS = 30_000L

        /** Shortest time the refreshing state stays shown. */
        const val MIN_SHOWN_MS = 600L
    }
}
