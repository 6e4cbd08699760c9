/*
 * Defines the bodies the device uses to report to the server and to read back from it: installed
 * apps, daily per-app usage, events, the week's usage, server commands with their acks, and the
 * push token. Each report is a list, so one call carries many entries. A command's payload stays
 * an untyped JsonElement because its shape depends on the command type, and the reader must pick
 * it apart after checking type.
 */
package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One installed app in `POST apps`: [icon] is base64 PNG; [drawer]: it has a launcher entry. */
@Serializable
data class AppReport(
    val packageName: String,
    val label: String,
    val icon: String? = null,
    val drawer: Boolean,
    val hidden: Boolean,
)

/** `POST usage`: per-day, per-app usage rows not yet reported. */
@Serializable
data class UsageReport(val rows: List<Row>) {
    /** [day] is `yyyy-MM-dd` in the device's zone. */
    @Serializable
    data class Row(
        val day: String,
        val packageName: String,
        val usedMinutes: Int,
        val opens: Int,
        val blockedAttempts: Int,
    )
}

/** `POST events`: device events, [at] ISO-8601. */
@Serializable
data class EventsBody(val events: List<Event>) {
    /**
     * Only detail may be left out; an event without type or at fails to decode.
     */
    @Serializable
    data class Event(val type: String, val at: String, val detail: String? = null)
}

/** `GET me/usage-week`: the last days' usage the device reported, by day and app. */
@Serializable
data class UsageWeek(val days: List<Day>) {
    /** [day] is `yyyy-MM-dd`. */
    @Serializable
    data class Day(val day: String, val apps: List<App>)

    /**
     * Every field is required; minutes and opens are this app's counts for the enclosing day.
     */
    @Serializable
    data class App(val packageName: String, val minutes: Int, val label: String, val opens: Int)
}

/** A server command: [type] "resync", "message" (payload `text`) or "remove_protection" (payload `steps`). */
@Serializable
data class CommandView(val id: String, val type: String, val payload: JsonElement? = null)

/** `POST commands/{id}/ack`: [status] "done" or "failed". */
@Serializable
data class CommandAck(val status: String, val detail: String? = null)

/** `POST fcm-token`. */
@Serializable
data class FcmTokenBody(val token: String)
