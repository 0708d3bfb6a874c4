package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Аутентификация и линковка устройств через /v1/auth*: challenge-response
 * логин и device-link.
 */
object AuthService {
    /** Нормализовать raw-URL сервера: trim, без хвостового /, scheme по умолчанию,
     *  затем ServerMove.current. */
    fun normalizeServerUrl(raw: String): String {
        var url = raw.trim().trimEnd('/')
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        return ServerMove.current(url)
    }

    /**
     * Логин/регистрация challenge-response’ом: подписываем случайный challenge
     * secret’ом и шлём POST /v1/auth (с invite — кодом приглашения для регистрации).
     * Перед логином GET /v1/features: если включены contentKeys, добавляем
     * contentPublicKey и Ed25519-подпись префикса с этим ключом.
     */
    suspend fun loginWithSecret(serverUrl: String, secret: ByteArray, invite: String? = null): Credentials {
        // Any failure here leaves features null, so contentKeys is false and login goes on without
        // the content key fields.
        val features = runCatching { Http.request("GET", "$serverUrl/v1/features", null).jsonObject }.getOrNull()
        val challenge = Crypto.randomBytes(32)
        val signature = Crypto.ed25519Sign(secret, challenge)
        val publicKey = Crypto.ed25519PublicKey(secret)

        // The machine key is derived from the secret every time. It feeds the content key and is
        // returned in Credentials even when contentKeys is off.
        val machineKey = AccountKeys.machineKeyFromSecret(secret)
        val sharing = features?.get("features")?.jsonObject
            ?.get("sharing")?.jsonObject
        val contentKeys = sharing?.get("contentKeys")?.jsonObject
            ?.get("enabled")?.jsonPrimitive?.booleanOrNull == true

        val body = buildJsonObject {
            put("challenge", B64.enc(challenge))
            put("signature", B64.enc(signature))
            put("publicKey", B64.enc(publicKey))
            if (invite != null) put("invite", invite.trim())
            if (contentKeys) {
                val contentPublicKey = Crypto.boxPublicKey(machineKey)
                // The signed bytes are the NUL-terminated prefix followed by the box public key,
                // which ties that key to the account's Ed25519 key.
                val binding = CONTENT_KEY_BINDING_PREFIX + contentPublicKey
                val sig = Crypto.ed25519Sign(secret, binding)
                put("contentPublicKey", B64.enc(contentPublicKey))
                put("contentPublicKeySig", B64.enc(sig))
            }
        }
        val res = Http.request("POST", "$serverUrl/v1/auth", null, body).jsonObject
        val token = res["token"]?.jsonPrimitive?.contentOrNull ?: error("Сервер не дал доступ".toString())
        // The account's Ed25519 public key is stored base64url-encoded, while the request body
        // above uses plain B64.enc.
        return Credentials(serverUrl, token, machineKey, "secret", B64.encUrl(publicKey))
    }

    /** Префикс подписываемого payload для contentPublicKey. */
    private val CONTENT_KEY_BINDING_PREFIX: ByteArray =
        "Happy content key v1\u0000".encodeToByteArray()

    /**
     * Регистрация по приглашению: генерируем НОВЫЙ secret и логинимся с инвайтом.
     * Возвращает credentials + secret (для бэкап-фразы).
     */
    suspend fun createAccount(serverUrl: String, invite: String): Pair<Credentials, ByteArray> {
        // The caller must keep the returned secret, because it is the only copy of the new
        // account's key.
        val secret = Crypto.randomBytes(32)
        return loginWithSecret(serverUrl, secret, invite) to secret
    }

    /** Понятное сообщение по ошибке регистрации. */
    fun signUpError(e: Throwable): String = when ((e as? HttpException)?.errorCode) {
        "invite-invalid" -> "Такого кода приглашения нет — проверьте его или попросите новый."
        "invite-expired" -> "Срок приглашения истёк — попросите новое."
        "invite-used" -> "Это приглашение уже использовано — попросите новое."
        "signup-disabled" -> "На этом сервере аккаунт создаётся только по приглашению."
        else -> e.message ?: "Не удалось создать аккаунт"
    }

    // --- device-link (happier://terminal) ---

    /**
     * Разбор deep link happier://terminal?key=<b64url X25519-pub>[&server=<url>].
     * null — не наш формат. serverUrl — куда слать ответ; null, если не http(s).
     * Вместо query допускается голый base64url-ключ без '=' и '&'.
     */
    class LinkTarget(val publicKey: ByteArray, val serverUrl: String?)

    fun parseLink(raw: String): LinkTarget? {
        val s = raw.trim()
        if (!s.startsWith("happier://terminal")) return null
        val query = s.substringAfter('?', "")
        if (query.isEmpty()) return null
        /**
         * Pairs with no '=' or an empty name are dropped, and values are URL-decoded. With a
         * duplicate name, toMap keeps the last value.
         */
        val params = query.split('&').mapNotNull { kv ->
            val i = kv.indexOf('=')
            if (i <= 0) return@mapNotNull null
            kv.substring(0, i) to URLDecoder.decode(kv.substring(i + 1), "UTF-8")
        }.toMap()
        // key=<pk>&server=<url>; query без '=' и '&' — голый ключ.
        val keyB64 = params["key"] ?: run {
            if ('=' in query || '&' in query) return null
            query
        }
        val pk = runCatching { B64.decUrl(keyB64) }.getOrNull() ?: return null
        /**
         * Only a 32-byte X25519 public key is accepted.
         */
        if (pk.size != 32) return null
        /**
         * A server that is not http(s) gives a null serverUrl; the link itself is still accepted.
         */
        val server = params["server"]?.let {
            (it.startsWith("http://") || it.startsWith("https://")).let { ok -> if (ok) it.trimEnd('/') else null }
        }
        return LinkTarget(pk, server)
    }

    /** Ответ для линкуемого устройства: 0x00 || machineKey, запечатанный box bundle'ом
     *  на его X25519-ключ. */
    fun linkResponse(machineKey: ByteArray, computerPublicKey: ByteArray): ByteArray {
        // The leading 0x00 marks a ready machine key. finish expects 33 bytes starting with 0 for
        // this form.
        val plain = byteArrayOf(0) + machineKey
        return Crypto.sealBoxBundle(plain, computerPublicKey)
    }

    /**
     * Апрув deep-link: GET request/status; not_found → Expired, authorized → AlreadyUsed;
     * иначе POST /v1/auth/response → Approved.
     */
    enum class ApproveResult { Approved, AlreadyUsed, Expired }

    /** throws — сеть/шифрование или устройство без supportsV2. */
    suspend fun approveLink(creds: Credentials, target: LinkTarget): ApproveResult {
        val pkB64 = B64.enc(target.publicKey)
        val status = Http.request(
            "GET",
            "${creds.serverUrl}/v1/auth/request/status?publicKey=" + URLEncoder.encode(pkB64, "UTF-8"),
            null,
        ).jsonObject
        val st = status["status"]?.jsonPrimitive?.contentOrNull
        // The status is checked before supportsV2, so an expired or used link is reported without
        // an error.
        if (st == "not_found") return ApproveResult.Expired
        if (st == "authorized") return ApproveResult.AlreadyUsed
        if (status["supportsV2"]?.jsonPrimitive?.booleanOrNull != true)
            error("Это устройство просит старый формат ключа — обновите его".toString())
        Http.request(
            "POST",
            "${creds.serverUrl}/v1/auth/response",
            creds.token,
            buildJsonObject {
                put("publicKey", pkB64)
                put("response", B64.enc(linkResponse(creds.machineKey, target.publicKey)))
            },
        )
        return ApproveResult.Approved
    }

    /**
     * Device-link со стороны апп. Апп регистрирует свой X25519-ключ
     * (POST /v1/auth/request), показывает happier://terminal?key=<pk>&server=<url> (QR/ссылка),
     * поллит статус; когда запрос авторизован — расшифровываем ответ и получаем
     * credentials. Так новое устройство получает ключ БЕЗ ручного ввода recovery phrase.
     */
    class AppLinkRequest(val serverUrl: String) {
        /**
         * This private key is never sent; only its public key leaves the device.
         */
        private val secret = Crypto.randomBytes(32)           // наш приватный (X25519)
        private val publicKey = Crypto.boxPublicKey(secret)   // отдаём на сервер
        /**
         * Registration sends only the SHA-256 of claimSecret. The raw value is sent only at claim
         * time.
         */
        private val claimSecret = Crypto.randomBytes(32)
        /** b64 pubkey — для запросов к серверу. */
        val publicKeyB64: String = B64.enc(publicKey)

        /** happier://terminal?key=<pk-b64url>&server=<url> — для QR/ссылки на новое устройство. */
        val deepLink: String
            get() = "happier://terminal?key=${B64.encUrl(publicKey)}&server=${URLEncoder.encode(serverUrl, "UTF-8")}"

        internal fun open(response: ByteArray): ByteArray? = Crypto.openBoxBundle(response, secret)

        /** Зарегистрировать ожидающий запрос на линковку. */
        suspend fun register() {
            val body = buildJsonObject {
                put("publicKey", publicKeyB64)
                put("supportsV2", true)
                put("claimSecretHash", B64.encUrl(Crypto.sha256(claimSecret)))
            }
            // При 400 повторяем без claimSecretHash.
            try {
                Http.request("POST", "$serverUrl/v1/auth/request", null, body)
            } catch (e: com.zenmerex.app.core.net.HttpException) {
                // On 400 the request is registered without claimSecretHash.
                if (e.code == 400) {
                    Http.request(
                        "POST",
                        "$serverUrl/v1/auth/request",
                        null,
                        buildJsonObject {
                            put("publicKey", publicKeyB64)
                            put("supportsV2", true)
                        },
                    )
                } else {
                    throw e
                }
            }
        }

        /**
         * Ждать авторизации и вернуть credentials (null при таймауте или протухшем запросе).
         * Статус читаем через GET /request/status, ответ — через POST /request/claim
         * с claimSecret.
         */
        suspend fun await(timeoutMs: Long = 600_000): Credentials? {
            val start = System.currentTimeMillis()
            // The timeout is wall-clock time. With the 1500 ms pause, the 600000 ms default allows
            // at most about 400 polls.
            while (System.currentTimeMillis() - start < timeoutMs) {
                // A network or parse failure gives a null state, and polling simply continues.
                val state = runCatching {
                    Http.request(
                        "GET",
                        "$serverUrl/v1/auth/request/status?publicKey=" + URLEncoder.encode(publicKeyB64, "UTF-8"),
                        null,
                    ).jsonObject["status"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                if (state == "not_found") return null // запрос протух
                if (state == "authorized") {
                    val claimed = runCatching {
                        Http.request(
                            "POST", "$serverUrl/v1/auth/request/claim",
                            null,
                            buildJsonObject {
                                put("publicKey", publicKeyB64)
                                put("claimSecret", B64.encUrl(claimSecret))
                            },
                        ).jsonObject
                    }.getOrElse {
                        // Claim не удался: повторный POST /request отдаёт state/token.
                        Http.request(
                            "POST", "$serverUrl/v1/auth/request",
                            null,
                            buildJsonObject {
                                put("publicKey", publicKeyB64)
                                put("supportsV2", true)
                            },
                        ).jsonObject
                    }
                    // A null result means the response was not usable yet, so polling continues.
                    finish(claimed)?.let { return it }
                }
                delay(1500)
            }
            return null
        }

        private fun finish(res: JsonObject): Credentials? {
            // The claim response reports "state", not "status" as in the status call.
            if (res["state"]?.jsonPrimitive?.contentOrNull != "authorized") return null
            val token = res["token"]?.jsonPrimitive?.contentOrNull ?: return null
            val sealed = res["response"]?.jsonPrimitive?.contentOrNull ?: return null
            val opened = Crypto.openBoxBundle(B64.dec(sealed), secret)
                ?: error("Не удалось расшифровать ответ Happier".toString())
            // [0x00, machineKey(32)] — готовый ключ; [secret(32)] — из него выводим machineKey.
            val mk = when {
                // The 33-byte form is the one produced by linkResponse. A bare 32 bytes is treated
                // as an account secret.
                opened.size == 33 && opened[0] == 0.toByte() -> opened.copyOfRange(1, 33)
                opened.size == 32 -> AccountKeys.machineKeyFromSecret(opened)
                else -> error("Неизвестный формат ключа".toString())
            }
            return Credentials(serverUrl, token, mk, "app")
        }
    }
}
