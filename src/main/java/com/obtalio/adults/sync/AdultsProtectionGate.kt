package com.obtalio.adults.sync

import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.engine.spi.ProtectionGate

/**
 * The adults activation gate. Activation needs a bound account, or proof that
 * an earlier build signed up, which then binds the account. Enforcement also
 * needs the entitlement to protect.
 */
class AdultsProtectionGate(
    private val protection: ProtectionStore,
    private val lifecycle: LifecycleStore,
    private val firstRun: FirstRunStore,    // read by the earlier-sign-up proof
) : ProtectionGate {

    override fun activated(): Boolean {
        if (protection.accountBound) return true
        if (!signedUpByAnEarlierBuild()) return false
        // Persisting the binding means the earlier-sign-up proof is checked only until it first
        // succeeds.
        protection.accountBound = true
        return true
    }

    /**
     * Checking activation first means an unbound device never reaches the entitlement check, and
     * this call may bind the account as a side effect.
     */
    override fun enforcing(): Boolean =
        activated() &&
            Entitlement.protects(
                lifecycle.servedState,
                lifecycle.state,
                protection.everEnforced,
            )

    /**
     * The account proof for an install that predates account binding:
     * EarlierSignUp decides it from the finished onboarding and the parsed
     * lifecycle state.
     */
    private fun signedUpByAnEarlierBuild(): Boolean =
        EarlierSignUp.proven(
            firstRun.onboardingDone,
            Entitlement.parse(lifecycle.state),
        )
}
