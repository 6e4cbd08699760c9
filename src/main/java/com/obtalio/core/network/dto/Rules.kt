package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/**
 * `POST rules/app`: a [kind] "block" or "limit" rule on the app [target]. A mandatory rule is held
 * for [commitSeconds], or for good when [lifetime]; [windowStartMin]..[windowEndMin] are the hours
 * a block applies in. The two instants are the device's ISO-8601 times.
 */
@Serializable
data class AppRuleCreate(
    val kind: String,
    val target: String,
    val appLimitMinutesPerDay: Int? = null,
    val mandatory: Boolean,
    val commitSeconds: Long? = null,
    val lifetime: Boolean? = null,
    val windowStartMin: Int? = null,
    val windowEndMin: Int? = null,
    val createdAtUnix: String,
    val effectiveAtUnix: String,
)

/** `POST rules/site`: a block of the domain [target]; the terms as in [AppRuleCreate]. */
@Serializable
data class SiteRuleCreate(
    val target: String,
    val mandatory: Boolean,
    val commitSeconds: Long? = null,
    val lifetime: Boolean? = null,
    val createdAtUnix: String,
    val effectiveAtUnix: String,
)

/** `PATCH rules/{kind}/{id}`: null fields are left out and stay as they are; see [window]. */
@Serializable
data class RulePatch(
    val mandatory: Boolean? = null,
    val commitSeconds: Long? = null,
    val lifetime: Boolean? = null,
    val appLimitMinutesPerDay: Int? = null,
    val windowStartMin: WireMinute? = null,
    val windowEndMin: WireMinute? = null,
) {
    /** This patch also setting the block hours; nulls are sent and clear them. */
    fun window(startMin: Int?, endMin: Int?): RulePatch =
        copy(windowStartMin = WireMinute.of(startMin), windowEndMin = WireMinute.of(endMin))
}

/** A rule as the server holds it: [kind] "block" or "limit", [targetType] "app" or "site". */
@Serializable
data class RuleView(
    val id: String,
    val kind: String,
    val targetType: String,
    val target: String,
    val minutesPerDay: Int? = null,
    val mandatory: Boolean,
    val lifetime: Boolean,
    val lockedUntil: String? = null,
    val blockUntil: String? = null,
    val createdAt: String? = null,
    val windowStartMin: Int? = null,
    val windowEndMin: Int? = null,
)

/** `GET rules`. */
@Serializable
data class RulesView(val rules: List<RuleView>)
