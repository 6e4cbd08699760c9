/*
 * Wraps a receiver as a zero-argument function object that calls openUsageAccess on it when
 * invoked.
 */
package com.obtalio.adults.ui.onboarding

/** Bound reference to [OnboardingViewModel.openUsageAccess]. */
private class OpenUsageAccessReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0, receiver, OnboardingViewModel::class.java, "openUsageAccess", "openUsageAccess()V", 0,
    ),
    () -> Any? {
    /**
     * Casts the stored receiver back to OnboardingViewModel, so any other receiver type throws
     * ClassCastException here.
     */
    override fun invoke() {
        (boundReceiver as OnboardingViewModel).openUsageAccess()
    }
}
