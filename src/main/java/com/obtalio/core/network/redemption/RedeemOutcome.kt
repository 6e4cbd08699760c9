package com.obtalio.core.network.redemption

/** What redeeming a code came to. */
sealed interface RedeemOutcome {
    /** The code was taken; the membership now runs until [expiresAt] (ISO-8601). */
    data class Activated(val expiresAt: String) : RedeemOutcome

    /** No such code. */
    data object Invalid : RedeemOutcome

    /** The code was redeemed before. */
    data object AlreadyUsed : RedeemOutcome

    /** The code cannot be redeemed yet. */
    data object NotReady : RedeemOutcome

    /** The code belongs to another product. */
    data object WrongProduct : RedeemOutcome

    /** The account has a lifetime membership; a code adds nothing. */
    data object Lifetime : RedeemOutcome

    /** The device is suspended. */
    data object DeviceSuspended : RedeemOutcome

    /** The device is not bound to an account. */
    data object NoDevice : RedeemOutcome

    /** Too many codes were tried; later. */
    data object TooManyAttempts : RedeemOutcome

    /** No connection. */
    data object Offline : RedeemOutcome

    /** The device token is no longer accepted. */
    data object SignedOut : RedeemOutcome

    /** Any other failure. */
    data object Failed : RedeemOutcome
}
