package com.obtalio.adults.ui.rules

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.obtalio.core.engine.policy.DeviceOwnerManager

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Removes an app from the phone.
 *
 * Only the Device Owner may uninstall another app, so the request goes
 * through [DeviceOwnerManager], and the system reports the result back
 * through a broadcast to this app.
 */
@Singleton
class AppRemoval @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** How a removal ended. A sealed hierarchy so the caller has to deal with every case. */
    sealed interface Outcome {
        /** Android removed it. */
        data object Removed : Outcome

        /** Android refused, or the removal could not be asked for; [reason] says why. */
        data class Refused(val reason: String) : Outcome
    }

    /**
     * False when the package is unknown or its info cannot be read, so callers never see an
     * exception.
     */
    fun canOffer(packageName: String): Boolean = try {
        // GET_UNINSTALLED_PACKAGES also finds packages removed for this user but still on the
        // phone; their FLAG_INSTALLED bit is clear.
        val info = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
        UninstallOffer.canOffer(
            packageName,
            context.packageName,
            info.flags and ApplicationInfo.FLAG_INSTALLED != 0,
            info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
        )
    } catch (_: PackageManager.NameNotFoundException) {
        false
    } catch (e: Exception) {
        Log.e(TAG, "Could not read $packageName", e)
        false
    }

    /**
     * Suspends until the system's prompt has been answered — or has not
     * been within [ANSWER_TIMEOUT_MS], which counts as refused.
     */
    suspend fun uninstall(packageName: String): Outcome = withContext(Dispatchers.IO) {
        // Checked again because the app's state may have changed since the offer was shown.
        if (!canOffer(packageName)) return@withContext Outcome.Refused(REASON_NOT_OFFERED)

        // A random suffix gives each call its own action. Concurrent removals then never receive
        // each other's answer, and FLAG_UPDATE_CURRENT never overwrites another call's
        // PendingIntent.
        val action = "${context.packageName}.APP_REMOVED." + UUID.randomUUID()
        val answer = CompletableDeferred<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(received: Context, intent: Intent) {
                // Only the first broadcast counts; complete ignores any later ones.
                answer.complete(intent)
            }
        }

        try {
            // Registered before the request so an early answer cannot arrive with no receiver in
            // place.
            register(receiver, IntentFilter(action))

            // Mutable so the system can fill in the result. Restricted to
            // our own package so no other app receives it.
            val reply = PendingIntent.getBroadcast(
                context,
                0,
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val owner = DeviceOwnerManager(context)
            when (!owner.requestUninstall(packageName, reply.intentSender)) {
                true -> Outcome.Refused(REASON_NOT_ASKED)
                else -> {
                    // If the prompt is still unanswered after 30 000 ms, this yields null.
                    val result = withTimeoutOrNull(ANSWER_TIMEOUT_MS) { answer.await() }
                    when {
                        result == null -> Outcome.Refused(REASON_NO_ANSWER)
                        else -> {
                            // A reply without a status counts as a failure.
                            val status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                            if (status == PackageInstaller.STATUS_SUCCESS) {
                                Log.i(TAG, "Removed $packageName")
                                Outcome.Removed
                            } else {
                                val message = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                Log.w(TAG, "Android refused to remove $packageName: $status $message")
                                Outcome.Refused(UninstallOffer.failureText(status, message))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not remove $packageName", e)
            // The exception's class name becomes the reason shown.
            Outcome.Refused(e.javaClass.simpleName)
        } finally {
            // Runs on every path, including timeout and cancellation. A failure here is only
            // logged, so it cannot replace the outcome.
            try { context.unregisterReceiver(receiver) } catch (e: Exception) { Log.d(TAG, "The answer receiver was already gone", e) }
        }
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so only this app and the system can deliver to it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
    }

    private companion object {
        const val TAG = "AdultsAppRemoval"

        /** How long to wait for the answer to the system's prompt. */
        const val ANSWER_TIMEOUT_MS = 30_000L

        const val REASON_NOT_OFFERED = "not removable"
        const val REASON_NOT_ASKED = "not device owner"
        const val REASON_NO_ANSWER = "no answer"
    }
}
