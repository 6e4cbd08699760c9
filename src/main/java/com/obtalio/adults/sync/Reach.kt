package com.obtalio.adults.sync

/** How the server answered a refresh request. */
enum class Reach { OK, OFFLINE, FAILED }
