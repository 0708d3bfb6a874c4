package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.net.Tunnels
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Подключение телефона к компьютеру в контуре.
 *
 *  - **QR**: компьютер показывает `zenmerex://pair?v=1#<base64url JSON>` — в нём
 *    ключ узла, PIN, каталог контура, `pairId`/`secret` очереди входа и срок.
 *  - Телефон находит узел в каталоге, сверяет подписанный маршрут и входит через [Join].
 */
object ContourPairing {

    /** Каталог контура по умолчанию. */
    const val DIRECTORY = "https://directory.example/contour"

    private const val PREFIX = "zenmerex://pair?v=1#"
    private val NODE_ID = Regex("[a-z2-7]{26}")
    private val PAIR_ID = Regex("[A-Za-z0-9_-]{1,128}")
    private val SECRET = Regex("[A-Za-z0-9_-]{43}") // base64url 32 байт без паддинга
    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

    /** Срок жизни QR по умолчанию. */
    const val QR_TTL_MS = 120_000L

    /** Потолок минимального возраста QR перед обновлением (иначе — половина срока). */
    const val QR_MIN_LIFE_MS = 30_000L

    private const val DAY_MS = 86_400_000L

    /** Что делать с показанным QR: ждать, обновить или считать истёкшим. */
    fun qrNext(
        status: Status?, now: Long, madeAt: Long, expiresAt: Long,
        openedAt: Long, renewForMs: Long, renews: Boolean = true,
    ): QrNext {
        // Requested is checked before expiry, so a QR the phone has already answered is kept even
        // after its lifetime ends. Gone triggers renewal even before expiry.
        val expiry = qrExpiry(madeAt, expiresAt)
        return when {
            // Телефон уже запросил вход — QR держим.
            status is Status.Requested -> QrNext.Wait
            // Не погашен и не истёк — ждём.
            status !is Status.Gone && now <= expiry -> QrNext.Wait
            // Погашенный или истёкший QR обновляем, пока открыто окно обновления
            // и QR прожил не меньше половины срока (но не больше потолка).
            renews && now - openedAt < renewForMs &&
                now - madeAt >= minOf((expiry - madeAt) / 2, QR_MIN_LIFE_MS) -> QrNext.Renew
            else -> QrNext.Expired
        }
    }

    /**
     * Срок партии QR: `expiresAt` сервера, если он от 1 мс до 20 минут после
     * `madeAt`, иначе `madeAt` + [QR_TTL_MS].
     */
    fun qrExpiry(madeAt: Long, expiresAt: Long): Long =
        madeAt + ((expiresAt - madeAt).takeIf { it in 1..1_200_000 }
            ?: QR_TTL_MS)

    // ── QR-инвайт ──

    /** Инвайт из QR: ключ и PIN узла, каталог, вход в очередь бэкенда и его срок. */
    data class Invite(
        val nodeId: String,
        val publicKey: String,
        val pin: String,
        val directory: String,
        override val pairId: String,
        override val secret: String,
        override val expiresAt: Long, // epoch ms
    ) : Target {
        /** Хост узла. */
        val host: String get() = "$nodeId.node.zenmerex"

        /** Адрес API узла по его хосту. */
        override val serverUrl: String get() = "https://$host"

        fun link(): String {
            val b64 = B64.encUrl(
                buildJsonObject {
                    put("v", 1); put("node", nodeId); put("key", publicKey); put("pin", pin)
                    put("dir", directory); put("pair", pairId); put("secret", secret); put("exp", expiresAt)
                }.toString().encodeToByteArray(),
            )
            return PREFIX + b64
        }
    }

    /** Куда стучаться за входом: адрес сервера, очередь и её секрет, срок. */
    interface Target {
        val serverUrl: String
        val pairId: String
        val secret: String
        val expiresAt: Long // epoch ms
    }

    /**
     * The `return null` calls inside the inline lambda return from parse itself. Any exception,
     * such as a bad cast or bad base64, also yields null.
     */
    fun parse(text: String): Invite? = runCatching {
        val t = text.trim()
        if (!t.startsWith(PREFIX)) return null
        val raw = B64.decUrl(t.removePrefix(PREFIX)).decodeToString()
        val o = HJson.parseToJsonElement(raw) as JsonObject
        // Exact key set: a missing or extra field rejects the invite.
        if (o.keys != setOf("v", "node", "key", "pin", "dir", "pair", "secret", "exp")) return null
        if ((o["v"] as? JsonPrimitive)?.longOrNull != 1L) return null
        val node = parseStr(o, "node")?.takeIf { NODE_ID.matches(it) } ?: return null
        val key = parseStr(o, "key")?.takeIf { B64.dec(it).size == 32 } ?: return null
        // Binds the QR's node id to its key. A mismatched pair is rejected, not trusted
        // separately.
        if (nodeIdOf(B64.dec(key)) != node) return null
        val pin = parseStr(o, "pin")?.takeIf { B64.dec(it).size == 32 } ?: return null
        val dir = parseStr(o, "dir")?.takeIf { validOrigin(it) } ?: return null
        val pair = parseStr(o, "pair")?.takeIf { PAIR_ID.matches(it) } ?: return null
        val secret = parseStr(o, "secret")?.takeIf { SECRET.matches(it) } ?: return null
        // Only positivity is checked here. Comparison with the current time happens in
        // PhoneJoin.run.
        val exp = (o["exp"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: return null
        Invite(node, key, pin, dir, pair, secret, exp)
    }.getOrNull()

    private fun parseStr(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // ── identity ──

    /** `<base32(SHA-256(key))[:26]>` из публичного ключа компьютера. */
    fun nodeIdOf(publicKey: ByteArray): String {
        val d = Crypto.sha256(publicKey)
        val out = StringBuilder()
        var bits = 0; var value = 0
        // The accumulator is never masked. Bits above 32 drop off the Int, but after the loop at
        // most 12 low bits remain, and only bits up to index 11 are ever read.
        for (b in d) { value = (value shl 8) or (b.toInt() and 0xFF); bits += 8
            while (bits >= 5) { out.append(BASE32[(value ushr (bits - 5)) and 0x1F]); bits -= 5 } }
        if (bits > 0) out.append(BASE32[(value shl (5 - bits)) and 0x1F])
        // SHA-256 gives 256 bits, which makes 51 full characters plus one padded character. Only
        // the first 26 characters (130 bits) are kept, so the padded tail never reaches the
        // result.
        return out.substring(0, 26)
    }

    fun secretHash(secret: String): String = B64.encUrl(Crypto.sha256(secret.encodeToByteArray()))

    /**
     * https-адрес с хостом: не длиннее 200 символов, без пробелов, завершающего `/`,
     * query, фрагмента и userinfo.
     */
    fun validOrigin(text: String): Boolean = runCatching {
        // A trailing slash is rejected because callers append paths like "/directory/v1/resolve"
        // directly. Characters URI cannot parse make this return false.
        if (text.length > 200 || text.any { it.isWhitespace() } || text.endsWith("/")) return false
        val u = URI(text)
        u.scheme == "https" && !u.host.isNullOrEmpty() &&
            u.rawQuery == null && u.rawFragment == null && u.rawUserInfo == null
    }.getOrDefault(false)

    // ── route ──

    /**
     * Проверяет ответ каталога: формат, ключ узла, брокера, транспорт, сервисы,
     * challenge, подпись, PIN и время выдачи. Возвращает маршрут туннеля или
     * бросает [RouteRefused].
     */
    fun verifyRoute(answer: JsonObject, nodeId: String, pin: String,
                    now: Long = System.currentTimeMillis()): TunnelRoute {
        val route = answer["route"] as? JsonObject ?: throw RouteRefused("no route")
        // Exact field set, so the signed text in routeText covers every field present.
        if (route.keys != setOf("v", "nodeId", "publicKey", "broker", "pin", "transport", "services", "issuedAt"))
            throw RouteRefused("unexpected fields")
        if ((route["v"] as? JsonPrimitive)?.longOrNull != 1L) throw RouteRefused("version")
        fun s(k: String) = (route[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw RouteRefused(k)
        val id = s("nodeId")
        if (id != nodeId) throw RouteRefused("another node")
        val key = runCatching { B64.dec(s("publicKey")) }.getOrNull()?.takeIf { it.size == 32 }
            ?: throw RouteRefused("publicKey")
        // The key must hash to the requested nodeId, so a directory cannot substitute another key
        // under the same id.
        if (nodeIdOf(key) != id) throw RouteRefused("the key does not give the nodeId")
        val broker = s("broker").takeIf { validOrigin(it) } ?: throw RouteRefused("broker")
        val routePin = s("pin")
        if (s("transport") != "ws-tls13-mux1") throw RouteRefused("transport")
        // Допустимы только relay и stt, без повторов; relay обязателен.
        val services = (route["services"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content }
            ?: throw RouteRefused("services")
        // Non-primitive entries map to null and fail the allowed-set check. A duplicate such as
        // ["relay","relay"] is refused.
        if (services.isEmpty() || services.any { it !in setOf("relay", "stt") } ||
            services.toSet().size != services.size || "relay" !in services)
            throw RouteRefused("services")
        val issuedAt = (route["issuedAt"] as? JsonPrimitive)?.longOrNull
            ?: throw RouteRefused("issuedAt")
        val challenge = (answer["challenge"] as? JsonPrimitive)?.contentOrNull
            ?.takeIf { runCatching { B64.dec(it).size == 32 }.getOrDefault(false) }
            ?: throw RouteRefused("challenge")
        // A missing or non-primitive signature fails the cast inside runCatching and is reported
        // as "signature".
        val signature = runCatching { B64.dec((answer["signature"] as JsonPrimitive).content) }.getOrNull()
            ?: throw RouteRefused("signature")
        // The signature covers the challenge and every route field, so it is checked before the
        // pin and issuedAt comparisons, which rely on those fields.
        if (!Crypto.ed25519Verify(key, routeText(route, challenge).encodeToByteArray(), signature))
            throw RouteRefused("signature")
        if (routePin != pin) throw RouteRefused("pin")
        // Accepts issuedAt up to one day ahead of `now` and up to 400 days behind it.
        if (issuedAt > now + DAY_MS || issuedAt < now - 400 * DAY_MS)
            throw RouteRefused("issuedAt")
        return TunnelRoute("$id.node.zenmerex", broker, id, routePin)
    }

    /** Строка, которую подписывает компьютер: `zenmerex-route/1`, challenge и поля маршрута построчно. */
    fun routeText(route: JsonObject, challenge: String): String {
        // Services are sorted so the signed text does not depend on array order: ["stt","relay"]
        // gives "services:relay,stt". The hard casts assume verifyRoute has already validated the
        // shape.
        val services = (route["services"] as JsonArray).map { (it as JsonPrimitive).content }.sorted().joinToString(",")
        return listOf("zenmerex-route/1", "challenge:$challenge",
            "nodeId:${(route["nodeId"] as JsonPrimitive).content}",
            "publicKey:${(route["publicKey"] as JsonPrimitive).content}",
            "broker:${(route["broker"] as JsonPrimitive).content}",
            "pin:${(route["pin"] as JsonPrimitive).content}",
            "transport:${(route["transport"] as JsonPrimitive).content}",
            "services:$services",
            "issuedAt:${(route["issuedAt"] as JsonPrimitive).content}",
        ).joinToString("\n")
    }

    class RouteRefused(reason: String) : IllegalStateException(reason)

    suspend fun resolve(invite: Invite): TunnelRoute? {
        val answer = try {
            Http.request(
                "POST", invite.directory + "/directory/v1/resolve", null,
                buildJsonObject { put("nodeId", invite.nodeId) },
            )
        } catch (e: HttpException) {
            // 404 means the directory does not know the node, and callers treat null as offline.
            // Other HTTP errors propagate, and verifyRoute may throw RouteRefused.
            if (e.code == 404) return null
            throw e
        }
        return verifyRoute(answer.jsonObject, invite.nodeId, invite.pin)
    }

    // ── сервер: очередь входа (с аккаунтом) ──

    /** Начать вход: новый `secret`, его хэш бэкенду; вернуть `pairId`, `secret` и срок. */
    internal suspend fun startPairing(creds: Credentials): Triple<String, String, Long> {
        // Only the hash of the secret goes to the backend. The secret itself travels in the QR and
        // is presented by the phone.
        val secret = B64.encUrl(Crypto.randomBytes(32))
        val r = Http.request("POST", creds.serverUrl + "/v1/auth/pairing/start", creds.token,
            buildJsonObject { put("secretHash", secretHash(secret)) }).jsonObject
        val pairId = (r["pairId"] as JsonPrimitive).content
        // Expects an ISO-8601 instant. If it is missing or unparsable, the fallback is now + 120
        // s, the same as QR_TTL_MS.
        val expiresAtMs = runCatching { Instant.parse((r["expiresAt"] as JsonPrimitive).content).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis() + 120_000)
        return Triple(pairId, secret, expiresAtMs)
    }

    /** Статус входа: ждём / пришёл запрос / вход закрыт (404). */
    sealed interface Status {
        data object Waiting : Status
        data class Requested(val publicKey: String, val deviceLabel: String?, val confirmCode: String) : Status
        data object Gone : Status
        /** The request was answered and the phone is in; [label] is its device label. */
        data class Approved(val label: String?) : Status
    }

    /** Устройство аккаунта; `viaPairing` — привязано через очередь входа. */
    data class Device(
        val id: String, val label: String?, val viaPairing: Boolean,
        val linkedAt: Long, val revokedAt: Long?,
    )

    internal suspend fun pairingStatus(creds: Credentials, invite: Target): Status {
        return try {
            val r = Http.request("GET", creds.serverUrl + "/v1/auth/pairing/status?pairId=" +
                URLEncoder.encode(invite.pairId, "UTF-8"), creds.token).jsonObject
            // "approved" is an answered request; any other state but "requested", including a
            // missing one, counts as Waiting.
            val state = (r["state"] as? JsonPrimitive)?.contentOrNull
            if (state == "approved") Status.Approved((r["requestedDeviceLabel"] as? JsonPrimitive)?.contentOrNull)
            else if ((r["state"] as? JsonPrimitive)?.contentOrNull != "requested") Status.Waiting
            else Status.Requested(
                publicKey = (r["requestedPublicKey"] as JsonPrimitive).content,
                deviceLabel = (r["requestedDeviceLabel"] as? JsonPrimitive)?.contentOrNull,
                confirmCode = (r["confirmCode"] as JsonPrimitive).content,
            )
        } catch (e: HttpException) {
            if (e.code == 404) Status.Gone else throw e
        }
    }

    /** Одобрить запрос: отправить ответ для ключа устройства, затем погасить вход (ошибка гашения не важна). */
    internal suspend fun approvePairing(creds: Credentials, invite: Target, requested: Status.Requested) {
        Http.request("POST", creds.serverUrl + "/v1/auth/account/response", creds.token, buildJsonObject {
            put("publicKey", requested.publicKey)
            put("response", B64.enc(
                AuthService.linkResponse(creds.machineKey, B64.dec(requested.publicKey)),
            ))
        })
        // The response is already stored at this point, so a failed consume is ignored rather than
        // failing the approval.
        runCatching { cancelPairing(creds, invite) }
    }

    /** Погасить вход на сервере. */
    internal suspend fun cancelPairing(creds: Credentials, invite: Target) {
        Http.request("POST", creds.serverUrl + "/v1/auth/pairing/consume", creds.token,
            buildJsonObject { put("pairId", invite.pairId) })
    }

    /** Устройства аккаунта. */
    suspend fun devices(creds: Credentials): List<Device> {
        val r = Http.request("GET", creds.serverUrl + "/v1/zenmerex/devices", creds.token).jsonObject
        return (r["devices"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = (o["deviceId"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Элементы не-объекты и без `deviceId` пропускаются, остальные остаются в списке.
            Device(id, (o["label"] as? JsonPrimitive)?.contentOrNull,
                (o["via"] as? JsonPrimitive)?.contentOrNull == "pairing",
                (o["linkedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                (o["revokedAt"] as? JsonPrimitive)?.longOrNull)
        }
    }

    /** Отозвать устройство. */
    suspend fun revoke(creds: Credentials, deviceId: String) {
        Http.request("POST", creds.serverUrl + "/v1/zenmerex/devices/revoke", creds.token,
            buildJsonObject { put("deviceId", deviceId) })
    }

    // ── телефон: вход по инвайту ──

    /** Вход телефона по инвайту: найти узел в каталоге, поднять туннель и пройти [Join]. */
    class PhoneJoin(
        private val invite: Invite,
        private val deviceLabel: String,
        private val tunnel: (TunnelRoute) -> Unit = Tunnels::add,
    ) {
        sealed interface Step {
            data object Finding : Step
            data class Confirm(val code: String) : Step
            data class Failed(val message: String) : Step
        }

        /** Ждёт одобрения до 10 минут. */
        suspend fun run(onStep: (Step) -> Unit): Pair<Credentials, TunnelRoute>? {
            // Compares the phone's clock with the invite's expiry before any network call.
            if (System.currentTimeMillis() > invite.expiresAt)
                return fail(onStep, PairingGone().message!!)
            onStep(Step.Finding)
            // Only RouteRefused is turned into a step. Non-404 HTTP errors from resolve propagate
            // out of run.
            val route = try { resolve(invite) }
                catch (e: RouteRefused) { return fail(onStep,
                    "Это не тот компьютер, что показал QR (не сходится ${e.message}) — " +
                        "подключение отменено") }
                ?: return fail(onStep,
                    "Компьютер сейчас не на связи: ZenmeRex на нём должен быть запущен, " +
                        "а «Свой компьютер» — включён")
            // The tunnel is opened before any request to invite.serverUrl. Its host equals the
            // route host because verifyRoute checked id == nodeId.
            tunnel(route)
            // Дальше тот же вход, что и по QR: запрос → код → одобрение.
            val join = Join(invite, deviceLabel)
            // Any exception, including PairingGone and PairingTaken, becomes a Failed step with
            // its message.
            val code = try { join.request() } catch (e: Exception) {
                return fail(onStep, e.message ?: "Компьютер не принял запрос")
            }
            onStep(Step.Confirm(code))
            val creds = join.await()
                ?: return fail(onStep, "Компьютер не подтвердил подключение за 10 минут")
            return creds to route
        }

        /** Ошибка — не исключение, а шаг [Step.Failed]; результат — null. */
        private fun fail(onStep: (Step) -> Unit, message: String): Nothing? {
            onStep(Step.Failed(message)); return null
        }
    }

    enum class QrNext { Wait, Renew, Expired }

    // ── телефон: вход в аккаунт ──

    /** Вход этого телефона в аккаунт: запрос ключа → код → одобрение на компьютере. */
    class Join(
        val invite: Target,
        private val deviceLabel: String,
        private val label: (publicKeyB64: String) -> String = { deviceLabel },
    ) {
        // A fresh key pair per Join instance. A new instance cannot open a bundle sealed for an
        // earlier one.
        private val secret = Crypto.randomBytes(32)
        private val publicKey = Crypto.boxPublicKey(secret)
        val publicKeyB64: String = B64.enc(publicKey)

        /**
         * Отправить запрос ключа устройства и встать в очередь входа. Возвращает
         * код подтверждения для сверки с компьютером.
         */
        suspend fun request(): String {
            // The first call registers the device key and its response is ignored. await polls the
            // same endpoint later.
            Http.request("POST", invite.serverUrl + "/v2/auth/account/request", null,
                buildJsonObject { put("publicKey", publicKeyB64) })
            val r = try {
                Http.request("POST", invite.serverUrl + "/v1/auth/pairing/request", null, buildJsonObject {
                    put("pairId", invite.pairId); put("secret", invite.secret)
                    // The label is cut to 120 characters before sending.
                    put("publicKey", publicKeyB64); put("deviceLabel", label(publicKeyB64).take(120))
                }).jsonObject
            } catch (e: HttpException) {
                if (e.code == 404) throw PairingGone()
                // A 401 counts as taken only when the body carries the marker. Other 401s are
                // rethrown.
                if (e.code == 401 && e.body.contains("already_requested")) throw PairingTaken()
                throw e
            }
            return (r["confirmCode"] as? JsonPrimitive)?.contentOrNull
                ?: error("Компьютер не прислал код")
        }

        /** Дождаться одобрения и открыть присланный вход; null — если не успели за `timeoutMs`. */
        suspend fun await(timeoutMs: Long = 600_000, pollMs: Long = 1_500): Credentials? {
            val until = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < until) {
                // Network and HTTP errors are swallowed and polling continues until the deadline.
                // A request in flight can run past `until`.
                val r = runCatching {
                    Http.request("POST", invite.serverUrl + "/v2/auth/account/request", null, buildJsonObject {
                        put("publicKey", publicKeyB64)
                    }).jsonObject
                }.getOrNull()
                if (r != null && (r["state"] as? JsonPrimitive)?.contentOrNull == "authorized")
                    return open(r)
                delay(pollMs)
            }
            return null
        }

        private fun open(r: JsonObject): Credentials {
            val tokenBundle = (r["tokenEncrypted"] as? JsonPrimitive)?.contentOrNull
                ?: error("Компьютер не прислал вход")
            val token = Crypto.openBoxBundle(B64.dec(tokenBundle), secret)?.decodeToString()
                ?: error("Не удалось расшифровать вход")
            val sealed = (r["response"] as? JsonPrimitive)?.contentOrNull
                ?: error("Компьютер не прислал ключ")
            val opened = Crypto.openBoxBundle(B64.dec(sealed), secret)
                ?: error("Не удалось расшифровать ключ аккаунта")
            // The plaintext is a zero tag byte followed by the 32-byte account key. Any other
            // length or tag is refused.
            check(opened.size == 33 && opened[0] == 0.toByte()) { "Неизвестный формат ключа аккаунта" }
            val machineKey = opened.copyOfRange(1, 33)
            // Credentials point at the invite's server and are marked "app".
            return Credentials(invite.serverUrl, token, machineKey, "app")
        }
    }

    /** Компьютер с аккаунтом: выдаёт инвайты своего узла и ведёт очередь входа. */
    class Offer(
        private val creds: Credentials,
        private val nodeId: String,
        private val publicKey: String,
        private val pin: String,
        private val directory: String = DIRECTORY,
    ) {
        suspend fun start(): Invite {
            // Each call starts a new queue entry with a new secret, so every invite gets its own
            // pairId.
            val (pairId, secret, expiresAt) = startPairing(creds)
            return Invite(nodeId, publicKey, pin, directory, pairId, secret, expiresAt)
        }

        suspend fun status(invite: Target): Status = pairingStatus(creds, invite)

        suspend fun approve(invite: Target, requested: Status.Requested) {
            approvePairing(creds, invite, requested)
        }

        suspend fun cancel(invite: Target) {
            cancelPairing(creds, invite)
        }
    }

    /** Запрос вернулся 404: QR устарел или погашен. */
    class PairingGone : IllegalStateException("QR на компьютере устарел — откройте «Подключить телефон» заново")

    /** Запрос вернулся 401 `already_requested`: QR уже занят другим телефоном. */
    class PairingTaken : IllegalStateException("Этот QR уже отсканирован другим телефоном — покажите новый")
}
