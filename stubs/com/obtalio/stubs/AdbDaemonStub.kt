// Stand-in for the phone's own adb daemon (wireless debugging), which self-bind talks to. It
// speaks the plain line protocol of the app's client stand-in (selfbind/AdbLink.kt) on
// 127.0.0.1 at a port chosen at start, issues a pairing code, accepts the keys paired with it,
// and answers the shell commands self-bind runs from its own state; `dpm set-device-owner`
// sets the role through Robolectric's ShadowDevicePolicyManager and sends the admin the
// device-admin-enabled broadcast, as the system does. Not part of the app.
package com.obtalio.stubs

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * The daemon, listening from construction until [close]. [accounts] are (name, type) pairs;
 * [users] are the other users by id (the owner, user 0, is always there).
 */
class AdbDaemonStub(
    private val context: Context,
    accounts: List<Pair<String, String>>,
    users: Map<Int, String>,
) : Closeable {
    private val random = SecureRandom()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val paired = CopyOnWriteArrayList<PublicKey>()
    private val accounts = accounts.toMutableList()
    private val users = (mapOf(0 to "Owner") + users).toMutableMap()

    /** The code the phone's pairing dialog shows. */
    val pairingCode = "%06d".format(random.nextInt(1_000_000))
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    /** What the user does in Settings > Accounts: removes every account. */
    @Synchronized
    fun removeAccounts() = accounts.clear()

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val output = PrintWriter(socket.getOutputStream(), true)
        var token: ByteArray? = null
        var authorised = false
        while (true) {
            val line = runCatching { input.readLine() }.getOrNull() ?: return
            val (verb, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            output.println(
                when (verb) {
                    "PAIR" -> if (rest.substringBefore(' ') == pairingCode) {
                        val der = Base64.getDecoder().decode(rest.substringAfter(' '))
                        val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
                        paired += cert.publicKey
                        "OK"
                    } else {
                        "FAIL"
                    }
                    "CONNECT" -> {
                        // The challenge is 32 random bytes checked as SHA256withRSA, whereas the
                        // real adbd sends a 20-byte token and checks an RSA signature made over it
                        // as a SHA-1 digest.
                        token = ByteArray(32).also(random::nextBytes)
                        "AUTH " + Base64.getEncoder().encodeToString(token)
                    }
                    "SIG" -> {
                        val signature = Base64.getDecoder().decode(rest)
                        authorised = token != null && paired.any { key ->
                            Signature.getInstance("SHA256withRSA").run {
                                initVerify(key)
                                update(token)
                                verify(signature)
                            }
                        }
                        if (authorised) "OK" else "FAIL"
                    }
                    "SHELL" ->
                        if (authorised) "OUT " + Base64.getEncoder().encodeToString(shell(rest).toByteArray()) else "FAIL"
                    else -> "FAIL"
                },
            )
        }
    }

    @Synchronized
    private fun shell(command: String): String {
        val args = command.split(' ')
        return when {
            // This prints only the owner's accounts, whatever users exist, whereas the real dump
            // has a section for each user.
            command == "dumpsys account" -> buildString {
                append("User UserInfo{0:Owner:c13} running:\n  Accounts: ${accounts.size}\n")
                for ((name, type) in accounts) append("    Account {name=$name, type=$type}\n")
                append("\n  Active Sessions: 0\n")
            }
            command == "pm list users" -> "Users:\n" + users.entries.joinToString("") { (id, name) ->
                "\tUserInfo{$id:$name:${if (id == 0) "c13" else "410"}}${if (id == 0) " running" else ""}\n"
            }
            args.take(2) == listOf("pm", "remove-user") -> {
                val id = args.getOrNull(2)?.toIntOrNull()
                if (id != null && id != 0 && users.remove(id) != null) "Success: removed user\n"
                else "Error: couldn't remove user id ${args.getOrNull(2)}\n"
            }
            // Only accounts or extra users refuse the role here. The real command also fails when
            // a device owner is already set, while this stub sets the new one over it.
            args.take(2) == listOf("dpm", "set-device-owner") -> when {
                accounts.isNotEmpty() -> "java.lang.IllegalStateException: Not allowed to set the device owner " +
                    "because there are already some accounts on the device\n"
                users.size > 1 -> "java.lang.IllegalStateException: Not allowed to set the device owner " +
                    "because there are already several users on the device\n"
                else -> {
                    val admin = ComponentName.unflattenFromString(args[2])!!
                    shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
                    Handler(Looper.getMainLooper()).post {
                        context.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
                    }
                    "Success: Device owner set to package $admin\n" +
                        "Active admin set to component ${admin.toShortString()}\n"
                }
            }
            else -> "/system/bin/sh: ${args[0]}: inaccessible or not found\n"
        }
    }
}
