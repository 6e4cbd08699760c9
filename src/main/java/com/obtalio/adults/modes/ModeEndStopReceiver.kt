/*
 * Silences the mode-end chime when its notification's stop intent arrives, and ignores intents
 * with any other action.
 */
package com.obtalio.adults.modes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the end chime notification's stop intent (its Stop action, a tap or a swipe-away)
 * and silences the chime.
 */
class ModeEndStopReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ModeEndChime.ACTION_STOP) ModeEndChime.stop(context)
    }
}
