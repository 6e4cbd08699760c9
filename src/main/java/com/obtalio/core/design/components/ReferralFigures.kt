package com.obtalio.core.design.components

/**
 * The referral figures of a member.
 *
 * @property code The member's referral code.
 * @property referredCount Number of referred members.
 * @property earnedCount Number of referrals that earned a reward.
 * @property balanceMinor The balance, in minor units.
 * @property paidMinor The amount paid out, in minor units.
 * @property rewardMinor The reward per referral, in minor units.
 * @property hasReferrer Whether the member has a referrer.
 */
data class ReferralFigures(
    val code: String,
    val referredCount: Int,
    val earnedCount: Int,
    val balanceMinor: Int,
    val paidMinor: Int,
    val rewardMinor: Int,
    val hasReferrer: Boolean,
)
