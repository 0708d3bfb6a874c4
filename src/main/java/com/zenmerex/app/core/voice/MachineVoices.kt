/*
 * Records, checks and forgets the owner's voice on a computer through machine RPC to its voices
 * module, and reads the owner's voice sample stored in the account. Every RPC method goes through
 * call, which refuses machines marked inactive, maps transport failures and replies with ok set to
 * false to VoicesException carrying a user-facing phrase, and returns the raw reply for parse or
 * check to read. parseAccount reads a sample record plus per-machine marker rows and keeps only
 * markers that name the current sample. checkLine and whyNotLine turn results and codes into lines
 * for the user.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Голос владельца на компьютере: запись, проверка и забывание через
 * machine-rpc модуля «Голоса», плюс запись голоса в аккаунте.
 */
object MachineVoices {
    /**
     * Inserted into every method name, giving names such as zenmerex.voices.status.
     */
    const val MODULE = "voices"
    /**
     * Base of both account keys, ACCOUNT_KEY and ON_PREFIX, so changing it moves where samples and
     * markers are looked up.
     */
    const val ACCOUNT_PREFIX = "@zenmerex/voice/v1/"

    /**
     * Built only by parse; at decides whether a sample exists at all, and the counts fall back to
     * 0 and are narrowed to Int.
     */
    data class Sample(
        val at: Long,
        val seconds: Int,
        val pieces: Int,
        val added: Int,
    )

    data class Status(
        val ready: Boolean,
        val sample: Sample?,
    )

    enum class Who { Owner, Other, Unsure }

    data class AccountSample(val id: String, val at: Long, val by: String, val seconds: Int)

    /** Запись голоса владельца в аккаунте. `on` — id компьютеров с локальной копией `sample.id`. */
    data class Account(val sample: AccountSample?, val on: Set<String>)

    /**
     * score is 0.0 when the reply has no numeric score, so 0.0 does not by itself mean a low
     * match.
     */
    data class Check(val who: Who, val score: Double)

    /**
     * code is the machine's errorCode, or offline or old_node set locally by call.
     */
    class VoicesException(message: String, val code: String? = null) : Exception(message)

    /** Разбор статуса. */
    fun parse(r: JsonElement?): Status {
        val s = r["sample"]
        /**
         * A sample counts as present only when at reads as a long; the other fields then default
         * to 0 if absent.
         */
        val sample = if (s["at"].long != null) Sample(
            at = s["at"].long ?: 0,
            seconds = (s["seconds"].long ?: 0).toInt(),
            pieces = (s["pieces"].long ?: 0).toInt(),
            added = (s["added"].long ?: 0).toInt(),
        ) else null
        /**
         * ready is true only for an explicit boolean true; a missing or non-boolean value reads as
         * false.
         */
        return Status(ready = r["ready"].bool == true, sample = sample)
    }

    /**
     * Вызов модуля на машине. Ошибки превращаются в [VoicesException]
     * с человеческой фразой и кодом (коды — те, что машина кладёт в errorCode).
     */
    private suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: JsonElement?,
        timeoutMs: Long,
        checking: Boolean = false,
    ): JsonElement {
        // Only an explicit active == false stops the call early; a machine absent from the map
        // still gets the RPC.
        if (client.machines.value[machineId]?.active == false)
            throw VoicesException("Компьютер не на связи", code = "offline")

        val r = try {
            client.machineRpc(machineId, method, params ?: JsonObject(emptyMap()), timeoutMs)
        } catch (e: RpcException) {
            // When MachineRetry.lacks(e) holds, the failure is reported as old_node; any other RPC
            // failure is reported as offline.
            throw if (MachineRetry.lacks(e)) VoicesException(
                "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём",
                code = "old_node",
            ) else VoicesException("Нет связи с компьютером", code = "offline")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "$method: ${e.message}")
            throw VoicesException(
                "Нет связи с компьютером — проверьте, что он включён, и повторите",
                code = "offline",
            )
        }
        // A null reply is treated as the machine not answering.
        r ?: throw VoicesException("Компьютер не ответил", code = "offline")
        // ok true returns the reply, ok false throws with the machine's code, and a reply without
        // a boolean ok falls through and is returned unchecked.
        r["ok"].bool?.let { ok ->
            if (ok) return r
            val code = r["errorCode"].str
            AppLog.w(TAG, "$method: $code ${r["error"].str}")
            throw VoicesException(failure(code, checking), code = code)
        }
        return r
    }

    /** errorCode → фраза для пользователя. */
    private fun failure(code: String?, checking: Boolean): String = when (code) {
        "bad_audio", "bad_request" -> "Компьютер не смог прочитать запись — попробуйте ещё раз"
        "too_short" -> if (checking) "Скажите фразу подлиннее"
        else "Слишком мало речи — прочитайте все предложения вслух"
        "too_long" -> "Запись слишком длинная"
        "no_sample" -> "Голос на этом компьютере ещё не записан"
        "no_module" -> "На компьютере ещё нет модуля «Голоса»"
        "forgotten" -> "Голос забыт — запишите его заново, если нужно"
        else -> "Не получилось — попробуйте ещё раз"
    }

    /**
     * status and forget share a 15-second timeout; enroll allows 120 seconds and check allows 60,
     * since they upload audio.
     */
    suspend fun status(client: HappierClient, machineId: String): Status =
        parse(call(client, machineId, "zenmerex.$MODULE.status", jsonOf(), 15_000))

    /** `add`: дозаписать вместо перезаписи. */
    suspend fun enroll(client: HappierClient, machineId: String, wav: ByteArray, add: Boolean = false): Status =
        parse(call(client, machineId, "zenmerex.$MODULE.enroll", jsonOf(
            "audio" to B64.enc(ImaAdpcm.compress(wav)),
            "add" to add,
        ), timeoutMs = 120_000))

    /**
     * The WAV is ADPCM-compressed and then Base64-encoded; checking = true makes too_short ask for
     * a longer phrase instead of asking the user to read all the sentences.
     */
    suspend fun check(client: HappierClient, machineId: String, wav: ByteArray): Check {
        val r = call(client, machineId, "zenmerex.$MODULE.check", jsonOf(
            "audio" to B64.enc(ImaAdpcm.compress(wav)),
        ), timeoutMs = 60_000, checking = true)
        // Any other or missing value for who, including an unknown word, becomes Unsure.
        val who = when (r["who"].str) {
            "owner" -> Who.Owner
            "other" -> Who.Other
            else -> Who.Unsure
        }
        // Reads the primitive's text, so both 0.82 and "0.82" give 0.82.
        return Check(who, (r["score"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0)
    }

    /**
     * Returns the status after forgetting, parsed the same way as status.
     */
    suspend fun forget(client: HappierClient, machineId: String): Status =
        parse(call(client, machineId, "zenmerex.$MODULE.forget", jsonOf(), 15_000))

    /** Фразы, которые владелец читает вслух при записи голоса. */
    val PHRASES = listOf(
        "Съешь же ещё этих мягких французских булок да выпей чаю.",
        "Широкая электрификация южных губерний даст мощный толчок подъёму сельского хозяйства.",
        "Завтра в девять утра напомни мне позвонить в банк и заказать продукты.",
        "Включи, пожалуйста, музыку потише и расскажи, какая погода будет вечером.",
        "Чудный день: шёл пушистый снег, и в парке пахло хвоей и горячим чаем.",
        "Это мой голос — слушай только меня, даже если рядом говорят другие.",
    )

    /**
     * Turns each Who into the line shown after a test check.
     */
    fun checkLine(c: Check): String = when (c.who) {
        Who.Owner -> "Это вы — голос узнан"
        Who.Other -> "Не похоже на ваш голос — в разговоре такая фраза покажется с кнопкой «Это я»"
        Who.Unsure -> "Похоже на вас, но не наверняка — в разговоре решит то, кто говорил перед этим"
    }

    /**
     * Tag for the AppLog warnings written in call.
     */
    private const val TAG = "Voices"

    /** Account key holding the owner's voice sample. */
    private const val ACCOUNT_KEY = ACCOUNT_PREFIX + "sample"

    /** Prefix of per-machine markers; the rest of the key is the machine id. */
    private const val ON_PREFIX = ACCOUNT_PREFIX + "on/"

    /**
     * Without a sample id, the set of machines is empty even if marker rows exist. For example,
     * with sample id a, marker on/m1 with sampleId a and marker on/m2 with sampleId b, the set is
     * {m1}.
     */
    fun parseAccount(rows: Map<String, JsonElement?>): Account {
        val s = rows[ACCOUNT_KEY]
        val id = s["id"].str ?: return Account(sample = null, on = emptySet())
        val sample = AccountSample(
            id = id,
            at = s["at"].long ?: 0,
            by = s["by"].str ?: "",
            seconds = (s["seconds"].long ?: 0).toInt(),
        )
        // Machines whose marker points at this very sample.
        val on = rows
            .filter { (k, v) -> k.startsWith(ON_PREFIX) && v["sampleId"].str == sample.id }
            .keys.mapTo(mutableSetOf()) { it.removePrefix(ON_PREFIX) }
        return Account(sample, on)
    }

    /**
     * Fetches the rows with voiceSampleRecords and applies the same parsing as parseAccount.
     */
    suspend fun account(client: HappierClient): Account =
        parseAccount(client.voiceSampleRecords())

    /** Почему ассистент слышит всех рядом, а не только владельца; null — если сказать нечего. */
    fun whyNotLine(code: String?, machine: String, always: Boolean): String? = when (code) {
        "no_module" -> "Слышу всех рядом: на компьютере «$machine» нет модуля «Голоса» — его можно скачать в «Мой голос»"
        "arriving" -> "Слышу всех рядом: ваш голос ещё в пути на компьютер «$machine» — со следующего разговора буду слушать только вас"
        else -> if (!always) null else
            "Ассистент слышит всех рядом. Чтобы он слушал только вас, запишите свой голос: «Настройки → Голос и речь → Мой голос»."
    }

}
