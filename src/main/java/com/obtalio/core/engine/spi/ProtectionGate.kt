package com.obtalio.core.engine.spi

/** The product's answer to whether protection is on. */
interface ProtectionGate {
    /** Whether this phone has been activated for an account. */
    fun activated(): Boolean

    /** Whether the engine enforces now. */
    fun enforcing(): Boolean
}
