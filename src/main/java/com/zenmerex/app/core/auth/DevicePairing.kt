package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Pairing of a second device through an invite link.
 *
 * The invite rides the URL fragment (`#…`), so the web fallback page never
 * receives it in a request. Both devices derive a confirmation [code] from the
 * invite's `mk`, and the first device shows it with a [Request.Genuine] for the
 * user to compare before approving.
 */
object DevicePairing {

    private const val PREFIX = "zenmerex://pair?v=1#"

    /** Web page the fallback link opens; the invite is carried in its fragment. */
    const val START_PAGE = "https://pairing.example/updates/start"

    private const val WEB_KEY = "pair="

    private val PAIR_ID = Regex("[A-Za-z0-9_-]{1,128}")
    private val SECRET = Regex("[A-Za-z0-9_-]{43}") // base64url of 32 bytes, no padding

    /** Lifetime of the short-lived link on the first screen. */
    const val SCREEN_MS = 5 * 60_000L

    /** Lifetime of a link embedded in an installer. */
    const val EMBEDDED_MS = 30 * 60_000L

    // ---- Invite ----

    /** Pairing invite; [mk] keys the proof label and the confirmation code. */
    data class Invite(
        override val serverUrl: String,
        override val pairId: String,
        override val secret: String,
        override val expiresAt: Long,
        val mk: String, // b64url(32)
    ) : ContourPairing.Target {

        private fun payload(): String {
            val o = buildJsonObject {
                put("v", 1)
                put("server", serverUrl)
                put("pair", pairId)
                put("secret", secret)
                put("mk", mk)
                put("exp", expiresAt)
            }
            return B64.encUrl(o.toString().encodeToByteArray())
        }

        /** The app link. */
        fun link(): String = PREFIX + payload()

        /** Web fallback link; the data is in the fragment, not in the path or query. */
        fun webLink(): String = "$START_PAGE#$WEB_KEY${payload()}"
    }

    /**
     * Accepts the app link or a `https://` link carrying `pair=` in its fragment.
     * Returns null for anything malformed, with unknown or missing fields, or
     * pointing at a server that [serverOrigin] rejects.
     */
    fun parse(text: String): Invite? = runCatching {
        val t = text.trim()
        val body = when {
            t.startsWith(PREFIX) -> t.removePrefix(PREFIX)
            // The first "pair=" entry of the fragment is used. A fragment without one yields null.
            t.startsWith("https://") && '#' in t ->
                t.substringAfter('#')
                    .split('&')
                    .firstOrNull { it.startsWith(WEB_KEY) }
                    ?.removePrefix(WEB_KEY)
                ?: return null
            else -> return null
        }
        val o = HJson.parseToJsonElement(B64.decUrl(body).decodeToString()) as JsonObject
        // The key set must match exactly, so an extra or a missing field rejects the invite.
        if (o.keys != setOf("v", "server", "pair", "secret", "mk", "exp")) return null
        if ((o["v"] as? JsonPrimitive)?.longOrNull != 1L) return null
        val server = str(o, "server") ?: return null
        if (!serverOrigin(server)) return null
        val pair = str(o, "pair") ?: return null
        if (!PAIR_ID.matches(pair)) return null
        val secret = str(o, "secret") ?: return null
        if (!SECRET.matches(secret)) return null
        val mk = str(o, "mk") ?: return null
        if (!SECRET.matches(mk)) return null
        val exp = (o["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        // Only positivity is checked here; comparison with the clock happens in NewDevice.run.
        if (exp <= 0) return null
        Invite(server, pair, secret, exp, mk)
    }.getOrNull()

    /**
     * `https`, or `http` only to a local address. A path, query, fragment,
     * user info, whitespace or trailing slash is rejected.
     */
    fun serverOrigin(text: String): Boolean = runCatching {
        // The whitespace and trailing-slash checks run before URI parsing. Strings longer than 200
        // characters are refused outright.
        if (text.length > 200 || text.any(Char::isWhitespace) || text.endsWith("/"))
            return@runCatching false
        val u = URI(text)
        // A URI without a host, such as an opaque or relative one, is rejected.
        val host = u.host?.lowercase() ?: return@runCatching false
        when {
            u.rawQuery != null || u.rawFragment != null || u.rawUserInfo != null -> false
            // Any path, even a single "/", is rejected, so only a bare origin passes.
            !u.rawPath.isNullOrEmpty() -> false
            u.scheme == "https" -> true
            u.scheme == "http" -> localHost(host)
            else -> false
        }
    }.getOrDefault(false)

    private fun localHost(host: String): Boolean {
        if (host == "localhost" || host == "[::1]") return true
        val v4 = host.removePrefix("[::ffff:").removeSuffix("]")
        IPV4.matchEntire(v4)?.groupValues?.drop(1)?.map { it.toInt() }?.let { o ->
            if (o.any { it > 255 }) return false
            // Allowed ranges are 127/8, 10/8, 192.168/16 and 172.16/12.
            return o[0] == 127 || o[0] == 10 ||
                (o[0] == 192 && o[1] == 168) || (o[0] == 172 && o[1] in 16..31)
        }
        return false
    }

    private val IPV4 = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")

    private fun str(o: JsonObject, k: String): String? {
        val p = o[k] as? JsonPrimitive ?: return null
        // String fields must be JSON strings. A number or boolean in their place is rejected.
        return if (p.isString) p.content else null
    }

    // ---- SAS ----

    /** HMAC keyed by [mk] over a domain-separated message bound to the device key. */
    private fun mac(mk: String, what: String, devPk: String): ByteArray =
        Crypto.hmacSha256(B64.decUrl(mk), "zenmerex-pair/1\n$what\n$devPk".encodeToByteArray())

    /** Device label sent with the join request: the proof, a space, then the name. */
    fun proofLabel(invite: Invite, publicKeyB64: String, name: String): String =
        "$PROOF${B64.encUrl(mac(invite.mk, "proof", publicKeyB64))} $name"

    /** Six-digit confirmation code, shown as `123 456`. */
    fun code(invite: Invite, publicKeyB64: String): String {
        val b = mac(invite.mk, "code", publicKeyB64)
        // The first four MAC bytes are read as an unsigned big-endian number and reduced modulo
        // 1,000,000. For example, bytes 00 00 00 2A give 42, which prints as "000 042".
        val n = (
            ((b[0].toLong() and 0xff) shl 24) or
                ((b[1].toLong() and 0xff) shl 16) or
                ((b[2].toLong() and 0xff) shl 8) or
                (b[3].toLong() and 0xff)
            ) % 1_000_000
        val s = n.toString().padStart(6, '0')
        return "${s.substring(0, 3)} ${s.substring(3)}"
    }

    /** Verifies the proof in a request's label; a mismatch yields [Request.Forged]. */
    fun check(invite: Invite, requested: ContourPairing.Status.Requested): Request {
        val label = requested.deviceLabel ?: ""
        // Only the first space separates proof from name, so the name may itself contain spaces.
        val proof = label.substringBefore(' ')
        val expected = PROOF + B64.encUrl(mac(invite.mk, "proof", requested.publicKey))
        // Compares the whole proof, including the "ha1:" prefix, in constant time. A missing or
        // empty label gives an empty proof, which is always Forged.
        if (!MessageDigest.isEqual(proof.encodeToByteArray(), expected.encodeToByteArray())) return Request.Forged
        // A blank name falls back to a default label.
        val name = label.substringAfter(' ', "").trim().ifBlank { "Новое устройство" }
        return Request.Genuine(requested, name, code(invite, requested.publicKey))
    }

    private const val PROOF = "ha1:"

    private const val GONE =
        "QR устарел — на устройстве, где вы вошли, откройте «Присоединить устройство» заново"

    // ---- Second phone ----

    /** Second device: joins through an [Invite]. */
    class NewDevice(
        private val invite: Invite,
        private val deviceLabel: String,
    ) {
        /** Reports progress through [onStep]; returns null on failure. */
        suspend fun run(onStep: (ContourPairing.PhoneJoin.Step) -> Unit): Credentials? {
            // Expiry is judged by this device's clock, before any network call.
            if (System.currentTimeMillis() > invite.expiresAt) return fail(onStep, GONE)
            onStep(ContourPairing.PhoneJoin.Step.Finding)
            // The label is built lazily from the public key, because that key exists only inside
            // Join. The proof and the code therefore bind the same key.
            val join = ContourPairing.Join(invite, deviceLabel) { pk -> proofLabel(invite, pk, deviceLabel) }
            try {
                join.request()
            } catch (_: ContourPairing.PairingGone) {
                return fail(onStep, GONE)
            } catch (e: Exception) {
                return fail(onStep, e.message ?: "Устройство не приняло запрос")
            }
            // The code is shown only after the request was accepted. It is derived from the same
            // public key that the first device checks with code().
            onStep(
                ContourPairing.PhoneJoin.Step.Confirm(
                    code(invite, join.publicKeyB64),
                ),
            )
            // A null result from await is reported as the confirmation timeout.
            return join.await()
                ?: fail(onStep, "На устройстве, где вы вошли, не подтвердили подключение за 10 минут")
        }

        private fun fail(
            onStep: (ContourPairing.PhoneJoin.Step) -> Unit,
            message: String,
        ): Nothing? {
            onStep(ContourPairing.PhoneJoin.Step.Failed(message))
            return null
        }
    }

    // ---- First phone ----

    /** First device: opens the pairing and approves requests. */
    class Offer(private val creds: Credentials) {

        suspend fun start(): Invite {
            val (pair, bound, exp) = ContourPairing.startPairing(creds)
            return Invite(
                serverUrl = creds.serverUrl,
                pairId = pair,
                secret = bound,
                expiresAt = exp,
                mk = B64.encUrl(Crypto.randomBytes(32)),
            )
        }

        suspend fun status(invite: Invite): ContourPairing.Status = ContourPairing.pairingStatus(creds, invite)

        suspend fun approve(invite: Invite, request: Request.Genuine) {
            ContourPairing.approvePairing(creds, invite, request.requested)
        }

        suspend fun cancel(invite: Invite) {
            ContourPairing.cancelPairing(creds, invite)
        }
    }

    /** Result of [check]. */
    sealed interface Request {
        /** [code] must be shown and compared with the one on the second phone. */
        data class Genuine(
            val requested: ContourPairing.Status.Requested,
            val name: String,
            val code: String,
        ) : Request

        /** The label's proof did not match the invite. */
        data object Forged : Request
    }
}
