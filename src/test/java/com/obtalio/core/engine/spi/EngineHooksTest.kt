package com.obtalio.core.engine.spi

import com.obtalio.core.engine.model.EnforcementSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineHooksTest {

    @Test
    fun hooksReadWhatTheProductHandsOverAtEachCall() {
        assertFalse(EngineHooks.enforcing())
        assertSame(EnforcementSnapshot.EMPTY, EngineHooks.snapshot())

        var halted = false
        EngineHooks.setTeardown { halted }
        assertFalse(EngineHooks.teardown.inProgress())
        halted = true
        assertTrue(EngineHooks.teardown.inProgress())

        var entitled = true
        EngineHooks.setProtection(object : ProtectionGate {
            override fun activated() = true
            override fun enforcing() = entitled
        })
        assertTrue(EngineHooks.activated() && EngineHooks.enforcing())
        entitled = false
        assertFalse(EngineHooks.enforcing())

        EngineHooks.setClock { 42L }
        assertEquals(42L, EngineHooks.nowMs())
        EngineHooks.setTeardown { false }
        EngineHooks.setClock(System::currentTimeMillis)
    }
}
