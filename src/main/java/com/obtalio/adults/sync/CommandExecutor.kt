package com.obtalio.adults.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import com.obtalio.adults.R
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.repo.CommandsRepository
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.teardown.Teardown
import com.obtalio.core.network.dto.CommandView
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Executes an admin command and reports its outcome as an ack.
 *
 *  - resync            → ack "done".
 *  - message           → show the text as a notification (only on a fresh
 *                        claim), ack "done".
 *  - remove_protection → hand off to [Teardown], with the payload's steps
 *                        when present.
 *  - anything else     → ack "failed" with [UNSUPPORTED_DETAIL].
 */
@Singleton
class CommandExecutor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val commands: CommandsRepository,
    private val acks: CommandAckBinder,
    private val teardown: Teardown,
) {

    /**
     * Claim and execute a command.
     *
     * Returns true only for a resync; every other type (message,
     * remove_protection, unsupported) returns false.
     */
    suspend fun execute(command: CommandView): Boolean {
        val now = EngineHooks.nowMs()
        // Every type is claimed before dispatch, but only the message branch reads fresh, so a
        // message whose claim is not fresh is acked again without a second notification.
        val fresh = commands.claim(command.id, command.type, now)

        return when (command.type) {
            TYPE_RESYNC -> {
                // Nothing to do locally beyond the ack.
                queueAck(command.id, "done", null)
                true
            }
            TYPE_MESSAGE -> {
                if (fresh) showMessage(command)
                queueAck(command.id, "done", null)
                false
            }
            TYPE_REMOVE_PROTECTION -> {
                // No ack is queued here; Teardown receives the command id instead.
                beginTeardown(command)
                false
            }
            else -> {
                // Report the unknown type as a failure instead of confirming it.
                Log.w(TAG, "Unknown command type '${command.type}'")
                queueAck(command.id, "failed", UNSUPPORTED_DETAIL)
                false
            }
        }
    }

    /** Hand off to [Teardown]. */
    private suspend fun beginTeardown(command: CommandView) {
        Log.w(TAG, "remove_protection ${command.id} received")
        teardown.begin(command.id, serverSteps(command))
    }

    /**
     * The string entries of the payload's `steps` array, or null when the
     * payload carries no such array.
     */
    private fun serverSteps(command: CommandView): List<String>? {
        val payload = command.payload as? JsonObject
        // A missing or non-object payload, or a non-array steps value, gives null, which differs
        // from an empty array giving an empty list.
        val steps = payload?.get(PAYLOAD_STEPS) as? JsonArray ?: return null
        // Non-primitive entries are dropped, so ["a", 3, {}] becomes ["a", "3"].
        return steps.mapNotNull { (it as? JsonPrimitive)?.content }
    }

    private fun showMessage(command: CommandView) {
        val text = (command.payload as? JsonObject)?.get(PAYLOAD_TEXT)
            ?.let { (it as? JsonPrimitive)?.content }
        // Missing or blank text shows nothing, but the caller still acks "done".
        if (text.isNullOrBlank()) return

        try {
            val localized = AppLocales.wrap(context)
            // Without a NotificationManager the message is skipped silently.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created only once, so a later locale change does not rename it.
            if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        MESSAGE_CHANNEL_ID,
                        localized.getString(R.string.message_channel),
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
            }
            // Title and channel name come from the locale-wrapped context.
            @Suppress("NewApi")
            val notification = Notification.Builder(context, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(localized.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .apply {
                    // Tapping opens the app's launcher screen, when there is one.
                    context.packageManager.getLaunchIntentForPackage(context.packageName)
                        ?.let { launch ->
                            setContentIntent(
                                PendingIntent.getActivity(
                                    context,
                                    MESSAGE_NOTIFICATION_ID,
                                    launch,
                                    PendingIntent.FLAG_IMMUTABLE or
                                        PendingIntent.FLAG_UPDATE_CURRENT,
                                ),
                            )
                        }
                }
                .build()
            // The fixed id makes each new message replace the previous notification instead of
            // stacking.
            manager.notify(MESSAGE_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Best-effort: the command is acked whether or not the text was shown.
            Log.e(TAG, "Could not show the support message", e)
        }
    }

    /** Queues the ack through [CommandAckBinder]. */
    private suspend fun queueAck(commandId: String, status: String, detail: String?) {
        acks.queue(commandId, status, detail)
    }

    private companion object {
        const val TAG = "AdultsCommands"
        const val TYPE_RESYNC = "resync"
        const val TYPE_MESSAGE = "message"
        const val TYPE_REMOVE_PROTECTION = "remove_protection"
        const val PAYLOAD_TEXT = "text"
        const val PAYLOAD_STEPS = "steps"
        const val UNSUPPORTED_DETAIL = "unsupported_command_type"

        // Channel for support messages, created on first use with default
        // importance.
        const val MESSAGE_CHANNEL_ID = "messages"
        /**
         * Also used as the PendingIntent request code.
         */
        const val MESSAGE_NOTIFICATION_ID = 0x111C
    }
}
