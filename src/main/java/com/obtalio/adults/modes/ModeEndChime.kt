package com.obtalio.adults.modes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obtalio.adults.R
import com.obtalio.core.data.locale.AppLocales

/**
 * Announces that a run ended: plays the mode's tone and posts one notification that both
 * shows up and stops the sound.
 */
object ModeEndChime {

    private const val TAG = "ModeEndChime"
    private const val CHANNEL_ID = "mode_end"

    const val ACTION_STOP = "com.obtalio.adults.MODE_END_STOP"

    private const val NOTIFICATION_ID = 4390

    /** How long the tone keeps playing before it stops on its own. */
    private const val MAX_PLAY_MS = 30_000L

    /**
     * All player work runs on the main looper, so start and stopSound never overlap and player
     * needs no lock.
     */
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var player: MediaPlayer? = null

    /**
     * The same instance is posted and removed, so stopSound can cancel a pending timeout before a
     * later tone starts.
     */
    private val timeout = Runnable { stopSound() }

    // ──────────────────────────────────────────────
    //  Entry points
    // ──────────────────────────────────────────────

    /**
     * A run has just ended: sound and notification.
     *
     * Nothing is announced when the mode has no tone set.
     */
    fun play(context: Context, kind: ModeKind, name: String?) {
        val tone = ModeHistory.tone(context, kind, name) ?: return

        // The tone starts on the main thread with the application context, while the notification
        // is posted right away on the caller's thread.
        main.post { start(context.applicationContext, tone) }

        notify(context, kind, name)
    }

    /** Stop the tone and take the notification down. Safe to call any time. */
    fun stop(context: Context) {
        // Posted rather than run directly, so it queues behind a start that play has already
        // posted and stops that tone too.
        main.post { stopSound() }

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.cancel(NOTIFICATION_ID)
    }

    // ──────────────────────────────────────────────
    //  Audio
    // ──────────────────────────────────────────────

    private fun start(context: Context, tone: Uri) {
        // A tone still playing from an earlier end is released first, so only one player exists at
        // a time.
        stopSound()

        try {
            // Held in player before the tone is read, so a tone that fails to load or prepare is
            // released by stopSound below. USAGE_ALARM so it still sounds when the media volume is
            // down or the phone is in silent mode.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, tone)
                // A tone shorter than MAX_PLAY_MS releases itself here, which also cancels the
                // timeout.
                setOnCompletionListener { stopSound() }
                // Prepares synchronously on the main thread.
                prepare()
                start()
            }

            // Stops the tone after 30 s if it is still sounding.
            main.postDelayed(timeout, MAX_PLAY_MS)
        } catch (e: Exception) {
            Log.w(TAG, "could not play the end tone", e)
            stopSound()
        }
    }

    private fun stopSound() {
        main.removeCallbacks(timeout)

        val mp = player ?: return

        try {
            // stop() is only valid in some player states; if it throws, release below still runs.
            if (mp.isPlaying) mp.stop()
        } catch (e: Exception) {
            Log.w(TAG, "stop failed", e)
        }

        mp.release()
        player = null
    }

    // ──────────────────────────────────────────────
    //  Notification
    // ──────────────────────────────────────────────

    /** Swipe-dismissing or tapping this, or its action, stops the sound. */
    private fun notify(context: Context, kind: ModeKind, name: String?) {
        try {
            // Strings come from ctx so they follow the app's chosen language.
            val ctx = AppLocales.wrap(context)
            val manager = context.getSystemService(NotificationManager::class.java) ?: return

            // IMPORTANCE_HIGH so the notification pops up rather than being filed away quietly.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        ctx.getString(R.string.mode_end_channel),
                        NotificationManager.IMPORTANCE_HIGH,
                    )
                // The channel makes no sound of its own: ModeEndChime plays the chosen tone
                // itself.
                channel.setSound(null, null)
                manager.createNotificationChannel(channel)
            }

            val title =
                when (kind) {
                    ModeKind.SLEEP -> ctx.getString(R.string.mode_end_sleep)
                    ModeKind.STUDY -> ctx.getString(R.string.mode_end_study)
                    ModeKind.STRICT -> ctx.getString(R.string.mode_end_strict)
                    // A null name shows as an empty string in the title.
                    ModeKind.CUSTOM -> ctx.getString(R.string.mode_end_custom, name.orEmpty())
                }

            // One PendingIntent serves tap, swipe-away and the action. FLAG_UPDATE_CURRENT reuses
            // it across posts.
            val stopIntent =
                PendingIntent.getBroadcast(
                    context,
                    NOTIFICATION_ID,
                    Intent(context, ModeEndStopReceiver::class.java).setAction(
                        ACTION_STOP,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )

            val notification =
                Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentIntent(stopIntent)
                    .setDeleteIntent(stopIntent)
                    .setAutoCancel(true)
                    .addAction(
                        Notification.Action.Builder(
                            null,
                            ctx.getString(R.string.mode_end_stop),
                            stopIntent,
                        ).build(),
                    )
                    .build()

            // The fixed id makes a new end replace the previous notification instead of stacking.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "could not post the end notification", e)
        }
    }
}
