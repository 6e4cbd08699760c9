package com.obtalio.core.engine.spi

/** Work the engine runs on each of its periodic ticks. */
fun interface EnforcementTick {
    /** Called on the engine's tick, at [nowMs] on the engine clock. Must not block. */
    fun onTick(nowMs: Long)
}
