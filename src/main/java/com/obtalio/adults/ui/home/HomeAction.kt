package com.obtalio.adults.ui.home

/**
 * The single call to action on Home: SUBSCRIBE / RENEW / GRANT_USAGE,
 * or NONE when nothing is needed.
 */
enum class HomeAction { NONE, SUBSCRIBE, RENEW, GRANT_USAGE }
