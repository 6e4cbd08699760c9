/*
 * Feeds a flow collector the current time about once a second until its coroutine is cancelled.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.engine.spi.EngineHooks
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Emits [EngineHooks.nowMs] once a second. */
private class ModesTickerFlow {
    suspend operator fun invoke(collector: FlowCollector<Long>) {
        // The loop never breaks, so only cancellation from emit or delay ends it.
        while (true) {
            collector.emit(EngineHooks.nowMs())
            delay(1_000L)
        }
    }
}
