/*
 * A stand-in for the app's server (the one AdultsApi talks to), for the tests and for running the
 * app on this machine. It is not the product's server: it listens on 127.0.0.1, keeps everything in
 * memory, and computes each answer from the requests it was sent. The app reaches it by starting
 * with the system property `obtalio.api.base` set to [AdultsServerStub.baseUrl].
 *
 * Billing is not rebuilt: a checkout answers with a page on the payment host the app expects and
 * a payment that stays unpaid until a test calls [AdultsServerStub.markPaid].
 */
package com.obtalio.stubs

import com.obtalio.adults.network.StoreInfoItem
import com.obtalio.adults.network.StoreInfoList
import com.obtalio.adults.network.StoreInfoRequest
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.Instants
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.AccountDeviceDto
import com.obtalio.core.network.dto.AccountDevicesDto
import com.obtalio.core.network.dto.AckResponse
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.AppReport
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.dto.CheckinResponse
import com.obtalio.core.network.dto.CheckoutBody
import com.obtalio.core.network.dto.CheckoutSession
import com.obtalio.core.network.dto.CommandAck
import com.obtalio.core.network.dto.CommandView
import com.obtalio.core.network.dto.CustomModeCreate
import com.obtalio.core.network.dto.CustomModeDto
import com.obtalio.core.network.dto.CustomModePatch
import com.obtalio.core.network.dto.EventsBody
import com.obtalio.core.network.dto.FactorSetBody
import com.obtalio.core.network.dto.FactorView
import com.obtalio.core.network.dto.FcmTokenBody
import com.obtalio.core.network.dto.LoginBody
import com.obtalio.core.network.dto.LoginResponse
import com.obtalio.core.network.dto.MeView
import com.obtalio.core.network.dto.ModesPatch
import com.obtalio.core.network.dto.NetworkChoiceView
import com.obtalio.core.network.dto.Ok
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.dto.OnboardResponse
import com.obtalio.core.network.dto.PasswordChange
import com.obtalio.core.network.dto.PasswordForgotBody
import com.obtalio.core.network.dto.PasswordResetBody
import com.obtalio.core.network.dto.PaymentStatus
import com.obtalio.core.network.dto.PolicyModes
import com.obtalio.core.network.dto.ProfilePatch
import com.obtalio.core.network.dto.QuoteBody
import com.obtalio.core.network.dto.QuotePreview
import com.obtalio.core.network.dto.RedeemBody
import com.obtalio.core.network.dto.RedeemResultDto
import com.obtalio.core.network.dto.ReferralClaimBody
import com.obtalio.core.network.dto.ReferralSummaryDto
import com.obtalio.core.network.dto.RulePatch
import com.obtalio.core.network.dto.RuleView
import com.obtalio.core.network.dto.RulesView
import com.obtalio.core.network.dto.SessionView
import com.obtalio.core.network.dto.SiteRuleCreate
import com.obtalio.core.network.dto.StrictSessionStart
import com.obtalio.core.network.dto.StudySessionStart
import com.obtalio.core.network.dto.UsageReport
import com.obtalio.core.network.dto.UsageWeek
import com.obtalio.core.network.redemption.RedemptionCode
import com.obtalio.core.network.referral.ReferralCall
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Starts the stand-in on the port given as the first argument (any free port without one). */
fun main(args: Array<String>) {
    val stub = AdultsServerStub().start(args.firstOrNull()?.toInt() ?: 0)
    println("Adults server stand-in at ${stub.baseUrl} (set -Dobtalio.api.base=${stub.baseUrl}); Ctrl-C stops it")
}

/** The stand-in server; [start] it, point the app at [baseUrl], [stop] it. */
class AdultsServerStub {
    /** The app's own wire JSON. */
    private val json: Json = NetworkModule.provideJson()
    private var server: HttpServer? = null
    private val random = SecureRandom()
    private var seq = 0

    private val devices = mutableListOf<Device>()
    private val tokens = HashMap<String, Device>()
    private val accounts = mutableListOf<Account>()
    private val payments = HashMap<String, Payment>()
    private val redeemCodes = HashMap<String, RedeemCode>()
    /** Profile photos by their id, as the app sent them. */
    private val photos = HashMap<String, ByteArray>()

    /** The support line every bound device's policy names (`renewalScreen.supportWhatsapp`). */
    val supportWhatsapp = "201000000000"

    /** The base URL the app's Retrofit takes, e.g. `http://127.0.0.1:40123/sys/api/v1/`. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}$ROOT"

    /** Listens on 127.0.0.1 at [port]; 0 picks a free one. */
    fun start(port: Int = 0): AdultsServerStub = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext(ROOT + PREFIX) { handle(it) }
            createContext(ROOT + PHOTOS) { servePhoto(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- the tests' own calls ------------------------------------------------------------------

    /** Queues a command for the devices of the account [email]; returns its id. */
    @Synchronized
    fun queueCommand(email: String, type: String, payload: JsonElement? = null): String {
        val id = "c${++seq}"
        accountOf(email)!!.commands[id] = Command(CommandView(id, type, payload))
        return id
    }

    /** The ack the app sent for command [id], if any. */
    @Synchronized
    fun commandAck(id: String): CommandAck? = accounts.firstNotNullOfOrNull { it.commands[id] }?.ack

    /** Issues a redemption code worth [days] days of membership. */
    @Synchronized
    fun issueRedeemCode(days: Int): String {
        val code = randomCode(RedemptionCode.LENGTH)
        redeemCodes[code] = RedeemCode(days)
        return code
    }

    /** Marks payment [paymentId] paid, which extends its account's membership. */
    @Synchronized
    fun markPaid(paymentId: String) {
        val payment = payments.getValue(paymentId)
        if (payment.status == "paid") return
        payment.status = "paid"
        payment.account.extendBy(payment.months * MONTH_MS)
        payment.account.plan = payment.plan
    }

    /** The password-reset code "e-mailed" to [email], if one is outstanding. */
    @Synchronized
    fun resetCode(email: String): String? = accountOf(email)?.resetCode

    // ---- state -----------------------------------------------------------------------------------

    private class Device(val id: Int, val digest: String) {
        var channel: String? = null
        var account: Account? = null
        var fcmToken: String? = null
        val apps = LinkedHashMap<String, AppReport>()
        val usage = LinkedHashMap<Pair<String, String>, UsageReport.Row>()
        val events = mutableListOf<EventsBody.Event>()
    }

    private inner class Account(
        var name: String,
        val email: String,
        var phone: String,
        var password: String,
        val referralCode: String,
    ) {
        val createdAt = now()
        var provisionedAt: Long? = null
        var photoId: String? = null
        var referrer: Account? = null
        var resetCode: String? = null
        var paidFrom: Long? = null
        var paidUntil: Long? = null
        var plan: String? = null
        val trialEndsAt = createdAt + TRIAL_MS
        val rules = LinkedHashMap<String, RuleView>()
        val factors = LinkedHashMap<String, FactorView>()
        val network = LinkedHashMap<String, FactorView>()
        var modes = DEFAULT_MODES
        val customModes = LinkedHashMap<String, CustomModeDto>()
        val sessions = mutableListOf<SessionView>()
        val commands = LinkedHashMap<String, Command>()

        val expiresAt: Long get() = maxOf(trialEndsAt, paidUntil ?: 0L)
        val graceEndsAt: Long get() = expiresAt + GRACE_MS
        /** The AdultState name of the membership now. */
        fun state(): String = when {
            (paidUntil ?: 0L) > now() -> "active"
            trialEndsAt > now() -> "trial"
            graceEndsAt > now() -> "grace"
            else -> "released"
        }

        fun extendBy(ms: Long) {
            if (paidFrom == null) paidFrom = now()
            paidUntil = maxOf(now(), expiresAt) + ms
        }
    }

    private class Command(val view: CommandView, var ack: CommandAck? = null)
    private class Payment(val account: Account, val plan: String, val months: Int, var status: String = "pending")
    private class RedeemCode(val days: Int, var usedBy: Account? = null)

    private class Refusal(val status: Int, val code: String) : Exception(code)

    private class Answer(val status: Int, val body: String?, val etag: String? = null)

    /** One request: its method, its path below `adults/device/` in segments, its body. */
    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: List<String> = exchange.requestURI.path.removePrefix(ROOT + PREFIX).split('/')
        val body: String = exchange.requestBody.readBytes().decodeToString()

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun query(name: String): String? = exchange.requestURI.query?.split('&')
            ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)

        /** Whether this is [method] on [pattern], where `*` stands for any one segment. */
        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            return this.method == method && parts.size == path.size &&
                parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        }
    }

    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long?) = ms?.let(Instants::format)
    private fun ms(iso: String?) = Instants.toEpochMillis(iso)
    private fun accountOf(email: String) = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    private fun refuse(status: Int, code: String): Nothing = throw Refusal(status, code)
    private fun refuse(status: Int, code: AdultErrorCode): Nothing = refuse(status, code.name.lowercase())
    private fun mint(prefix: String) = "$prefix${++seq}"
    private fun randomCode(length: Int) = (1..length).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")

    /** The later of two wire instants. */
    private fun later(a: String?, b: String?) = listOfNotNull(a, b).maxByOrNull { ms(it) ?: 0L }

    /** Whether a term is still held: for good, or until a time not yet reached. */
    private fun held(lifetime: Boolean, lockedUntil: String?) = lifetime || (ms(lockedUntil) ?: 0L) > now()

    /** The end of a mandatory term of [seconds] from now, as sent on the wire. */
    private fun until(mandatory: Boolean, seconds: Long?) = if (mandatory && seconds != null) iso(now() + seconds * 1000) else null

    // ---- HTTP ----------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            synchronized(this) { route(Call(exchange)) }
        } catch (refusal: Refusal) {
            Answer(refusal.status, """{"code":"${refusal.code}"}""")
        } catch (e: IllegalArgumentException) {
            // Also a body that does not decode (SerializationException) or a malformed number.
            Answer(400, """{"code":"bad_request"}""")
        }
        val bytes = answer.body?.toByteArray()
        answer.etag?.let { exchange.responseHeaders.add("ETag", it) }
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes?.size?.toLong() ?: -1L)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    /** A profile photo at its own address, with the content type its bytes tell; no token needed. */
    private fun servePhoto(exchange: HttpExchange) {
        val bytes = synchronized(this) { photos[exchange.requestURI.path.removePrefix(ROOT + PHOTOS)] }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1L)
        } else {
            val type = URLConnection.guessContentTypeFromStream(bytes.inputStream()) ?: "application/octet-stream"
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private inline fun <reified T> ok(value: T) = Answer(200, json.encodeToString(value))
    private inline fun <reified T> Call.read(): T = json.decodeFromString(body)
    private fun Call.fields(): JsonObject = json.parseToJsonElement(body).jsonObject

    private fun route(c: Call): Answer {
        if (c.at("POST", "checkin")) return ok(checkin(c.read()))
        // The app resets a forgotten password without making sure of a device token first.
        if (c.at("POST", "password/forgot")) return ok(forgot(c.read()))
        if (c.at("POST", "password/reset")) return ok(reset(c.read()))
        val token = c.header("Authorization")?.removePrefix("Bearer ")
        val device = tokens[token] ?: refuse(401, "unauthorized")
        val account by lazy { device.account ?: refuse(403, "no_account") }
        val p = c.path
        return when {
            c.at("POST", "onboard") -> ok(onboard(device, c.read()))
            c.at("POST", "login") -> ok(login(device, token!!, c.read()))
            c.at("PATCH", "me/password") -> ok(changePassword(account, c.read()))
            c.at("GET", "me") -> ok(me(account))
            c.at("PATCH", "me/profile") -> ok(patchProfile(account, c.read()))
            c.at("GET", "me/devices") -> ok(devicesOf(account, device))
            c.at("GET", "me/usage-week") -> ok(usageWeek(device))
            c.at("GET", "network") -> ok(networkOf(account))
            c.at("PUT", "network/*") -> ok(setNetwork(account, p[1], c.read()))
            c.at("PUT", "factors/*") -> ok(setFactor(account, p[1], c.read()))
            c.at("GET", "policy") -> policy(device, c)
            c.at("PATCH", "modes") -> ok(patchModes(account, c.read()))
            c.at("POST", "modes/custom") -> ok(createCustomMode(account, c.read()))
            c.at("PATCH", "modes/custom/*") -> ok(patchCustomMode(account, p[2], c.read(), c.fields()))
            c.at("DELETE", "modes/custom/*") -> ok(deleteCustomMode(account, p[2]))
            c.at("POST", "rules/app") -> ok(createAppRule(account, c.read()))
            c.at("POST", "rules/site") -> ok(createSiteRule(account, c.read()))
            c.at("GET", "rules") -> ok(rulesOf(account, c.query("include_expired") == "true"))
            c.at("PATCH", "rules/*/*") -> ok(patchRule(account, p[2], c.read(), c.fields()))
            c.at("DELETE", "rules/*/*") -> deleteRule(account, p[2])
            c.at("POST", "sessions") -> ok(startSession(account, c.fields()))
            c.at("GET", "sessions") -> ok(account.sessions.reversed().take(c.query("limit")?.toInt() ?: Int.MAX_VALUE))
            c.at("POST", "sessions/*/end") -> ok(endSession(account, p[1]))
            c.at("POST", "checkout/quote") -> ok(quote(c.read<QuoteBody>().plan))
            c.at("POST", "checkout") -> ok(checkout(account, c.read()))
            c.at("GET", "payments/*") -> ok(paymentStatus(account, p[1]))
            c.at("GET", "referral") -> ok(referralOf(account))
            c.at("POST", "referral") -> ok(claimReferral(account, c.read()))
            c.at("POST", "redeem") -> ok(redeem(account, c.read()))
            c.at("POST", "apps") -> ok(reportApps(device, c.read()))
            c.at("POST", "apps/store-info") -> ok(storeInfo(c.read()))
            c.at("POST", "usage") -> ok(reportUsage(device, c.read()))
            c.at("POST", "events") -> ok(Ok.also { device.events += c.read<EventsBody>().events })
            c.at("GET", "commands") -> ok(device.account?.commands?.values?.filter { it.ack == null }?.map { it.view }.orEmpty())
            c.at("POST", "commands/*/ack") -> ok(ack(account, p[1], c.read()))
            c.at("POST", "fcm-token") -> ok(Ok.also { device.fcmToken = c.read<FcmTokenBody>().token })
            else -> refuse(404, "not_found")
        }
    }

    // ---- device and account ----------------------------------------------------------------------

    private fun checkin(body: CheckinBody): CheckinResponse {
        val device = devices.firstOrNull { it.digest == body.digest }
            ?: Device(devices.size + 1, body.digest).also { devices += it }
        body.channel?.let { device.channel = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = device
        return CheckinResponse(token)
    }

    /** Binds [device] to [account]; a device held by another live membership stays there. */
    private fun bind(device: Device, account: Account): Boolean {
        val previous = device.account
        if (previous != null && previous !== account && previous.state() != "released") {
            refuse(409, AdultErrorCode.DEVICE_ACTIVE_ELSEWHERE)
        }
        device.account = account
        if (account.provisionedAt == null) account.provisionedAt = now()
        return previous != null && previous !== account
    }

    private fun onboard(device: Device, body: OnboardBody): OnboardResponse {
        if (!Regex("^\\+[1-9][0-9]{7,14}$").matches(body.phone)) refuse(400, AdultErrorCode.INVALID_PHONE)
        if (accountOf(body.email) != null) refuse(409, AdultErrorCode.EMAIL_TAKEN)
        val code = generateSequence { randomCode(8) }.first { candidate -> accounts.none { it.referralCode == candidate } }
        val account = Account(body.name, body.email.trim(), body.phone, body.password, code)
        val reattached = bind(device, account)
        accounts += account
        return OnboardResponse(reattached)
    }

    private fun login(device: Device, token: String, body: LoginBody): LoginResponse {
        val account = accountOf(body.email)?.takeIf { it.password == body.password }
            ?: refuse(403, AdultErrorCode.INVALID_CREDENTIALS)
        bind(device, account)
        return LoginResponse(token)
    }

    private fun forgot(body: PasswordForgotBody): Ok {
        // An unknown address gets the same answer, so the call tells nothing about who has an account.
        accountOf(body.email)?.resetCode = (random.nextInt(900_000) + 100_000).toString()
        return Ok
    }

    private fun reset(body: PasswordResetBody): Ok {
        val account = accountOf(body.email)?.takeIf { it.resetCode != null && it.resetCode == body.code }
            ?: refuse(400, "invalid_code")
        account.password = body.newPassword
        account.resetCode = null
        return Ok
    }

    private fun changePassword(account: Account, body: PasswordChange): Ok {
        if (account.password != body.current) refuse(403, AdultErrorCode.INVALID_CREDENTIALS)
        account.password = body.next
        return Ok
    }

    private fun me(account: Account) = MeView(
        MeView.User(account.name, account.email, account.phone, account.photoId?.let { baseUrl + PHOTOS + it }),
        MeView.Protection(iso(account.provisionedAt)),
        MeView.Trial(iso(account.createdAt)!!, iso(account.trialEndsAt)!!),
    )

    private fun patchProfile(account: Account, body: ProfilePatch): MeView {
        body.name?.let { account.name = it }
        body.phone?.let { account.phone = it }
        body.avatarB64?.let { account.photoId = mint("p").also { id -> photos[id] = Base64.getDecoder().decode(it) } }
        return me(account)
    }

    private fun devicesOf(account: Account, caller: Device) = AccountDevicesDto(
        account.email,
        devices.filter { it.account === account }.map {
            val live = account.state() != "released"
            AccountDeviceDto("phone", null, it === caller, if (live) "active" else "expired", iso(account.expiresAt))
        },
    )

    private fun usageWeek(device: Device): UsageWeek {
        val days = device.usage.values.groupBy { it.day }.toSortedMap(reverseOrder()).entries.take(7)
        return UsageWeek(days.map { (day, rows) ->
            UsageWeek.Day(day, rows.map {
                UsageWeek.App(it.packageName, it.usedMinutes, device.apps[it.packageName]?.label ?: it.packageName, it.opens)
            })
        })
    }

    // ---- terms: factors and internet-filter choices ------------------------------------------------

    /** A term set by [body] over [old]; a held term can only be kept or lengthened. */
    private fun term(key: String, old: FactorView?, body: FactorSetBody, lockedCode: String): FactorView {
        val wasHeld = old != null && held(old.lifetime, old.lockedUntil)
        if (wasHeld && !(body.enabled && body.mandatory)) refuse(409, lockedCode)
        val lifetime = body.mandatory && body.lifetime == true || wasHeld && old!!.lifetime
        val until = later(until(body.mandatory, body.termSeconds), old?.lockedUntil?.takeIf { wasHeld })
        return FactorView(key, body.enabled, body.mandatory, lifetime, until)
    }

    private fun setFactor(account: Account, factor: String, body: FactorSetBody): FactorView =
        term(factor, account.factors[factor], body, "factor_locked").also { account.factors[factor] = it }

    private fun networkOf(account: Account) = NETWORK_CHOICES.map { (key, kind, ar, en) ->
        val t = account.network[key]
        NetworkChoiceView(key, kind, ar, en, t?.enabled ?: false, t?.mandatory ?: false, t?.lifetime ?: false, t?.lockedUntil)
    }

    private fun setNetwork(account: Account, key: String, body: FactorSetBody): NetworkChoiceView {
        if (NETWORK_CHOICES.none { it[0] == key }) refuse(404, "network_choice_not_found")
        account.network[key] = term(key, account.network[key], body, "choice_locked")
        return networkOf(account).first { it.key == key }
    }

    // ---- rules -------------------------------------------------------------------------------------

    /** A rule created again with the same target and creation time is the one created before. */
    private fun createRule(account: Account, rule: RuleView): RuleView {
        account.rules.values.firstOrNull {
            it.targetType == rule.targetType && it.target == rule.target && it.createdAt == rule.createdAt
        }?.let { return it }
        return rule.also { account.rules[it.id] = it }
    }

    private fun createAppRule(account: Account, b: AppRuleCreate): RuleView {
        if (b.kind != "block" && b.kind != "limit" || b.kind == "limit" && b.appLimitMinutesPerDay == null) {
            refuse(400, "invalid_rule")
        }
        val until = until(b.mandatory, b.commitSeconds)
        return createRule(account, RuleView(
            mint("r"), b.kind, "app", b.target, b.appLimitMinutesPerDay, b.mandatory, b.mandatory && b.lifetime == true,
            lockedUntil = until, blockUntil = until.takeIf { b.kind == "block" }, createdAt = b.createdAtUnix,
            windowStartMin = b.windowStartMin, windowEndMin = b.windowEndMin,
        ))
    }

    private fun createSiteRule(account: Account, b: SiteRuleCreate): RuleView {
        val until = until(b.mandatory, b.commitSeconds)
        return createRule(account, RuleView(
            mint("r"), "block", "site", b.target.lowercase(), null, b.mandatory, b.mandatory && b.lifetime == true,
            lockedUntil = until, blockUntil = until, createdAt = b.createdAtUnix,
        ))
    }

    /** A block with an end is over once the end has passed. */
    private fun RuleView.live() = (ms(blockUntil) ?: Long.MAX_VALUE) > now()

    private fun rulesOf(account: Account, includeExpired: Boolean) =
        RulesView(account.rules.values.filter { includeExpired || it.live() })

    private fun ruleOf(account: Account, id: String) = account.rules[id]?.takeIf { it.live() } ?: refuse(404, "rule_not_found")

    /** A held rule cannot be made optional or given more minutes; a window in [fields] is set even to null. */
    private fun patchRule(account: Account, id: String, patch: RulePatch, fields: JsonObject): RuleView {
        val old = ruleOf(account, id)
        val wasHeld = held(old.lifetime, old.lockedUntil)
        val moreMinutes = (patch.appLimitMinutesPerDay ?: 0) > (old.minutesPerDay ?: Int.MAX_VALUE)
        if (wasHeld && (patch.mandatory == false || moreMinutes)) refuse(409, "rule_locked")
        val mandatory = patch.mandatory ?: old.mandatory
        val until = when {
            patch.commitSeconds != null -> later(until(mandatory, patch.commitSeconds), old.lockedUntil.takeIf { wasHeld })
            !mandatory -> null
            else -> old.lockedUntil
        }
        val rule = old.copy(
            mandatory = mandatory,
            lifetime = mandatory && (patch.lifetime ?: old.lifetime),
            minutesPerDay = patch.appLimitMinutesPerDay ?: old.minutesPerDay,
            lockedUntil = until,
            blockUntil = until.takeIf { old.kind == "block" },
            windowStartMin = if ("windowStartMin" in fields) patch.windowStartMin?.minute else old.windowStartMin,
            windowEndMin = if ("windowEndMin" in fields) patch.windowEndMin?.minute else old.windowEndMin,
        )
        account.rules[id] = rule
        return rule
    }

    private fun deleteRule(account: Account, id: String): Answer {
        val rule = ruleOf(account, id)
        if (held(rule.lifetime, rule.lockedUntil)) refuse(409, "rule_locked")
        account.rules.remove(id)
        return Answer(204, null)
    }

    // ---- modes -------------------------------------------------------------------------------------

    private fun patchModes(account: Account, patch: ModesPatch): PolicyModes {
        val m = account.modes
        account.modes = m.copy(
            study = patch.study?.let { PolicyModes.Study(it.durationMin, it.apps) } ?: m.study,
            sleep = (patch.sleep?.let { PolicyModes.Sleep(m.sleep.tz, it.enabled, it.startMin?.minute, it.endMin?.minute, it.apps) }
                ?: m.sleep).let { sleep -> patch.tz?.let { sleep.copy(tz = it) } ?: sleep },
            strict = patch.strict?.let { PolicyModes.Strict(it.durationMinutes) } ?: m.strict,
        )
        return modesOf(account)
    }

    private fun modesOf(account: Account) = account.modes.copy(custom = account.customModes.values.toList())

    private fun createCustomMode(account: Account, b: CustomModeCreate): CustomModeDto =
        account.customModes.getOrPut(b.clientId) {
            val mandatory = b.mandatory == true
            CustomModeDto(
                b.clientId, mint("m"), b.name, b.icon, b.durationMin, b.apps, b.windowStartMin, b.windowEndMin,
                mandatory, until(mandatory, b.commitSeconds),
            )
        }

    private fun customModeOf(account: Account, clientId: String) =
        account.customModes[clientId] ?: refuse(404, "custom_mode_not_found")

    /** A held mode cannot be made optional; a window in [fields] is set even to null. */
    private fun patchCustomMode(account: Account, clientId: String, p: CustomModePatch, fields: JsonObject): CustomModeDto {
        val old = customModeOf(account, clientId)
        val wasHeld = held(false, old.lockedUntil)
        if (wasHeld && p.mandatory == false) refuse(409, "mode_locked")
        val mandatory = p.mandatory ?: old.mandatory
        val mode = old.copy(
            name = p.name ?: old.name,
            icon = p.icon ?: old.icon,
            durationMin = p.durationMin ?: old.durationMin,
            apps = p.targetApps ?: old.apps,
            windowStartMin = if ("windowStartMin" in fields) p.windowStartMin?.minute else old.windowStartMin,
            windowEndMin = if ("windowEndMin" in fields) p.windowEndMin?.minute else old.windowEndMin,
            mandatory = mandatory,
            lockedUntil = if (wasHeld) old.lockedUntil else until(mandatory, p.mandatoryMinDurationSec),
        )
        account.customModes[clientId] = mode
        return mode
    }

    private fun deleteCustomMode(account: Account, clientId: String): Ok {
        if (held(false, customModeOf(account, clientId).lockedUntil)) refuse(409, "mode_locked")
        account.customModes.remove(clientId)
        return Ok
    }

    // ---- sessions ----------------------------------------------------------------------------------

    private fun openSession(account: Account) =
        account.sessions.lastOrNull { it.endedAt == null && (ms(it.endsAt) ?: 0L) > now() }

    /** A Study body has `allowedPackages`, a Strict one has not; the start counts back by the device's own running time. */
    private fun startSession(account: Account, fields: JsonObject): SessionView {
        // Unknown keys are skipped, so a Study body also reads as the fields both kinds share.
        val common = json.decodeFromJsonElement<StrictSessionStart>(fields)
        val study = if ("allowedPackages" in fields) json.decodeFromJsonElement<StudySessionStart>(fields) else null
        account.sessions.firstOrNull { it.clientId == common.clientId }?.let { return it }
        if (openSession(account) != null) refuse(409, "session_active")
        val running = (ms(common.clientClockAt) ?: 0L) - (ms(common.clientStartedAt) ?: 0L)
        val began = now() - running.coerceAtLeast(0L)
        val session = SessionView(
            mint("s"), common.clientId, if (study != null) "study" else "strict", study?.mandatory ?: true,
            common.durationSec, study?.allowedPackages.orEmpty(), iso(began), iso(began + common.durationSec * 1000L),
        )
        account.sessions += session
        return session
    }

    /** A mandatory session runs its full length. */
    private fun endSession(account: Account, id: String): SessionView {
        val i = account.sessions.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: refuse(404, "session_not_found")
        val session = account.sessions[i]
        if (session.endedAt != null) return session
        if (session.mandatory && (ms(session.endsAt) ?: 0L) > now()) refuse(409, "session_locked")
        return session.copy(endedAt = iso(now()), endedReason = "ended").also { account.sessions[i] = it }
    }

    // ---- membership, billing, referral ------------------------------------------------------------

    private fun quote(plan: String): QuotePreview {
        val (amount, months) = PLANS[plan] ?: refuse(400, "unknown_plan")
        return QuotePreview(amount, CURRENCY, months)
    }

    /** This stand-in issues no coupons, so every coupon is unknown. */
    private fun checkout(account: Account, body: CheckoutBody): CheckoutSession {
        val (_, months) = PLANS[body.plan] ?: refuse(400, "unknown_plan")
        if (body.coupon != null) refuse(404, AdultErrorCode.COUPON_UNKNOWN)
        val id = UUID.randomUUID().toString()
        payments[id] = Payment(account, body.plan, months)
        return CheckoutSession("https://$CHECKOUT_HOST/pay?payment=$id", id)
    }

    private fun paymentStatus(account: Account, id: String): PaymentStatus {
        val payment = payments[id]?.takeIf { it.account === account } ?: refuse(404, "payment_not_found")
        return PaymentStatus(payment.status, if (payment.status == "paid") iso(account.expiresAt) else null)
    }

    private fun referralOf(account: Account): ReferralSummaryDto {
        val referred = accounts.filter { it.referrer === account }
        val earned = referred.count { it.paidUntil != null }
        return ReferralSummaryDto(account.referralCode, referred.size, earned, earned * REFERRAL_REWARD, 0, REFERRAL_REWARD, account.referrer != null)
    }

    private fun claimReferral(account: Account, body: ReferralClaimBody): ReferralSummaryDto {
        val referrer = accounts.firstOrNull { it.referralCode == body.code } ?: refuse(404, ReferralCall.CODE_UNKNOWN)
        if (referrer === account) refuse(409, ReferralCall.CODE_OWN)
        if (account.referrer != null) refuse(409, ReferralCall.ALREADY_REFERRED)
        account.referrer = referrer
        return referralOf(account)
    }

    private fun redeem(account: Account, body: RedeemBody): RedeemResultDto {
        val code = redeemCodes[body.code] ?: refuse(404, "code_invalid")
        if (code.usedBy != null) refuse(409, "code_used")
        code.usedBy = account
        account.extendBy(code.days * DAY_MS)
        return RedeemResultDto(iso(account.expiresAt)!!)
    }

    // ---- reports from the device -------------------------------------------------------------------

    private fun reportApps(device: Device, apps: List<AppReport>): Ok {
        device.apps.clear()
        apps.forEach { device.apps[it.packageName] = it }
        return Ok
    }

    private fun reportUsage(device: Device, report: UsageReport): Ok {
        report.rows.forEach { device.usage[it.day to it.packageName] = it }
        return Ok
    }

    /** The "store" of this stand-in is every app a device has reported. */
    private fun storeInfo(request: StoreInfoRequest) = StoreInfoList(request.packages.map { pkg ->
        val app = devices.firstNotNullOfOrNull { it.apps[pkg] }
        StoreInfoItem(pkg, app != null, false, app?.label, app?.label, app?.icon)
    })

    private fun ack(account: Account, id: String, body: CommandAck): AckResponse {
        val command = account.commands[id] ?: refuse(404, "command_not_found")
        command.ack = body
        return AckResponse(true)
    }

    // ---- policy --------------------------------------------------------------------------------------

    /** Built from the device's account; the ETag covers everything but the server time. */
    private fun policy(device: Device, c: Call): Answer {
        val account = device.account
        val policy = if (account == null) {
            AdultPolicyDto(
                modes = DEFAULT_MODES, hardening = AdultPolicyDto.Hardening(), state = "pending",
                reminders = AdultPolicyDto.Reminders(intervalHours = 24),
            )
        } else {
            policyOf(account)
        }.copy(dnsHost = "${sha1(device.digest)}.a.dns.zone-one.example", zoneOffsets = zoneOffsets(c.header("X-Obtalio-Zone")))
        val etag = "\"" + sha1(json.encodeToString(policy)) + "\""
        if (c.header("If-None-Match") == etag) return Answer(304, null, etag)
        return Answer(200, json.encodeToString(policy.copy(serverTime = iso(now()))), etag)
    }

    private fun policyOf(account: Account): AdultPolicyDto {
        val rules = rulesOf(account, includeExpired = false).rules
        // The whole roster: a factor never set is off.
        val factors = FACTORS.map { account.factors[it] ?: FactorView(it, false, false, false) }
        fun on(factor: String) = account.factors[factor]?.enabled == true
        val expiresAt = account.expiresAt
        val nextTransition = listOf(account.trialEndsAt, expiresAt, account.graceEndsAt).filter { it > now() }.minOrNull()
        return AdultPolicyDto(
            rules = rules,
            session = openSession(account),
            modes = modesOf(account),
            hardening = AdultPolicyDto.Hardening(
                lockFactoryReset = on("lock_factory_reset"), lockSafeBoot = on("lock_safe_boot"), lockAdb = on("lock_adb"),
                lockUnknownSources = on("lock_unknown_sources"), lockDateTime = on("lock_date_time"),
                lockAddUser = on("lock_add_user"), lockManagedProfile = on("lock_managed_profile"),
                lockCloneApps = on("lock_clone_apps"), lockPrivateSpace = on("lock_private_space"),
            ),
            factors = factors,
            state = account.state(),
            subscription = AdultPolicyDto.Subscription(
                account.plan, iso(account.paidFrom ?: account.createdAt), iso(expiresAt), iso(account.graceEndsAt),
                ((expiresAt - now()).coerceAtLeast(0L) / DAY_MS).toInt(),
            ),
            reminders = AdultPolicyDto.Reminders(iso(expiresAt - REMIND_BEFORE_MS), 24, iso(account.graceEndsAt)),
            nextTransitionAt = iso(nextTransition),
            urlBlocklist = rules.filter { it.targetType == "site" }.associate { it.target to it.id },
            renewalScreen = AdultPolicyDto.RenewalScreen(supportWhatsapp),
        )
    }

    /** The zone's offset now and until its next change, for a zone the device names. */
    private fun zoneOffsets(zoneId: String?): List<AdultPolicyDto.ZoneOffset>? {
        val zone = zoneId?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: return null
        val at = Instant.ofEpochMilli(now())
        val next = zone.rules.nextTransition(at)
        return listOf(AdultPolicyDto.ZoneOffset(
            zone.id, zone.rules.getOffset(at).totalSeconds, iso(next?.instant?.toEpochMilli()), next?.offsetAfter?.totalSeconds,
        ))
    }

    private fun sha1(text: String) =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val ROOT = "/sys/api/v1/"
        const val PREFIX = "adults/device/"
        const val PHOTOS = "photos/"
        const val CHECKOUT_HOST = "checkout.kashier.io"
        const val CURRENCY = "EGP"
        const val REFERRAL_REWARD = 5_000
        const val DAY_MS = 86_400_000L
        const val MONTH_MS = 30 * DAY_MS
        const val TRIAL_MS = 7 * DAY_MS
        const val GRACE_MS = 3 * DAY_MS
        const val REMIND_BEFORE_MS = 3 * DAY_MS
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        val DEFAULT_MODES = PolicyModes(
            PolicyModes.Study(60, emptyList()),
            PolicyModes.Sleep("Africa/Cairo", false, null, null, emptyList()),
            PolicyModes.Strict(30),
        )

        /** The security factors every account has. */
        val FACTORS = listOf(
            "lock_factory_reset", "lock_safe_boot", "lock_adb", "lock_unknown_sources", "lock_date_time",
            "lock_add_user", "lock_managed_profile", "lock_clone_apps", "lock_private_space",
        )

        /** Plan -> price in minor units and months. */
        val PLANS = mapOf("yearly" to (120_000L to 12), "monthly" to (15_000L to 1))

        /** The internet-filter options: key, kind, Arabic and English name. */
        val NETWORK_CHOICES = listOf(
            listOf("adult", "content", "محتوى البالغين", "Adult content"),
            listOf("gambling", "content", "القمار", "Gambling"),
            listOf("dating", "app", "تطبيقات المواعدة", "Dating apps"),
            listOf("safe_search", "search", "البحث الآمن", "Safe search"),
            listOf("youtube_restricted", "parts", "وضع يوتيوب المقيّد", "YouTube restricted mode"),
        )
    }
}
