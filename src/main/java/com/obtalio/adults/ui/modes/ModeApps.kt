/*
 * Finds the apps under a plain block in an enforcement snapshot, so mode pickers can hide them or
 * strip them from a saved package list.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.engine.model.EnforcementSnapshot

object ModeApps {

    /**
     * Site rules are skipped. The set depends on nowMs, because each rule's isPlainBlock is
     * checked against it.
     */
    fun blocked(snapshot: EnforcementSnapshot, nowMs: Long): Set<String> =
        snapshot.rules.asSequence()
            .filter { !it.isSite && it.isPlainBlock(nowMs) }
            .map { it.target }
            .toSet()

    fun selectable(apps: List<AppUi>, snapshot: EnforcementSnapshot, nowMs: Long): List<AppUi> {
        val blocked = blocked(snapshot, nowMs)
        // When nothing is blocked, the input list is returned without filtering.
        return if (blocked.isEmpty()) apps else apps.filter { it.packageName !in blocked }
    }

    /**
     * Keeps the input order and any duplicates.
     */
    fun withoutBlocked(packages: Collection<String>, blocked: Set<String>): List<String> =
        packages.filter { it !in blocked }
}
