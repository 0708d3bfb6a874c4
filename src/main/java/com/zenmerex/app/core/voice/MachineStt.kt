/*
 * Handles speech recognition on the user's computer through machine RPC: it reads and changes the
 * recognition state, picks and tunes models, and transcribes voice recordings. The status, enable
 * and keepRecordings calls go through call, which turns every failure into a Status that message()
 * can show in chat. The model calls go through modelCall, which throws IllegalStateException with
 * a user-facing text instead. Every reply is decoded by parse. transcribe compresses the audio,
 * sends it with a timeout scaled to its length, and maps the node's errorCode to an SttException.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.text.Charsets

/**
 * Распознавание голосовых на компьютере пользователя: звук уходит ZenmeRex
 * на компьютере, модель распознаёт его там.
 * User-facing тексты — на русском.
 */
object MachineStt {

    const val NODE_VERSION = "0.2.14-w14"

    /** Размер модели распознавания, МБ. */
    private const val MODEL_MB = 181

    /** Состояние распознавания на компьютере. */
    enum class State { Ready, Off, Downloading, Failed, Unsupported, OldNode, Offline }

    /**
     * message() shifts done and total right by 20 to print megabytes, so they are read as byte
     * counts. Both default to 0 when the node sends no progress.
     */
    data class Status(
        val state: State,
        val done: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        /** Переключатель «хранить записи»; null — узел его не сообщает. */
        val keepRecordings: Boolean? = null,
        val recordingsDir: String? = null,
        /** Выбранная модель; null — узел её не сообщает. */
        val selectedModel: String? = null,
        /** Модель, которой узел распознаёт сейчас. */
        val recognisingModel: String? = null,
        /** Каталог моделей узла. */
        val models: List<MachineModels.Model> = emptyList(),
    )

    /**
     * Any state string not in the list, including a missing one, becomes OldNode. Missing progress
     * counters become 0. The other optional fields stay null, so "not reported" stays distinct
     * from a real value.
     */
    fun parse(r: JsonElement?): Status = Status(
        state = when (r.get("state").str) {
            "ready" -> State.Ready
            "off" -> State.Off
            "downloading" -> State.Downloading
            "failed" -> State.Failed
            "unsupported" -> State.Unsupported
            else -> State.OldNode
        },
        done = r.get("progress").get("done").long ?: 0,
        total = r.get("progress").get("total").long ?: 0,
        error = r.get("error").str,
        keepRecordings = r.get("keepRecordings").bool,
        recordingsDir = r.get("recordingsDir").str,
        selectedModel = r.get("selectedModel").str,
        recognisingModel = r.get("recognisingModel").str,
        models = MachineModels.parseModels(r.get("models")),
    )

    /** Узел не знает метода — см. MachineRetry. */
    private fun notThere(e: RpcException): Boolean = MachineRetry.lacks(e)

    /**
     * Never throws except on cancellation: every outcome is returned as a Status, with a default
     * timeout of 15 seconds.
     */
    private suspend fun call(
        client: HappierClient, machineId: String, method: String,
        params: JsonElement = jsonOf(), timeout: Long = 15_000,
    ): Status {
        // «Нет связи» отмечаем сразу, не ждём таймаут.
        if (client.machines.value[machineId]?.active == false)
            // Only an explicit active == false short-circuits. A machine missing from the map
            // still gets the RPC attempt.
            return Status(State.Offline)
        return try {
            parse(client.machineRpc(machineId, method, params, timeout))
        } catch (e: RpcException) {
            // A node that lacks the method is reported as OldNode with no error text. Other RPC
            // errors count as Offline and keep the exception message.
            if (notThere(e)) Status(State.OldNode) else Status(State.Offline, error = e.message)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // CancellationException is rethrown before this branch, so coroutine cancellation is
            // not swallowed as an Offline status.
            Status(State.Offline, error = e.message)
        }
    }

    suspend fun status(client: HappierClient, machineId: String): Status =
        call(client, machineId, "zenmerex.stt.status")

    /** Включить распознавание: компьютер скачивает модель. */
    suspend fun enable(client: HappierClient, machineId: String): Status =
        call(client, machineId, "zenmerex.stt.enable")

    /** Переключатель «хранить записи голосовых» на компьютере. */
    suspend fun keepRecordings(client: HappierClient, machineId: String, on: Boolean): Status =
        call(client, machineId, "zenmerex.stt.keepRecordings", jsonOf("enabled" to on))

    /** Выбрать модель распознавания. */
    suspend fun setModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.stt.model.set", MachineModels.pickParams(model))

    /** Параметры модели; reset — сбросить их. */
    suspend fun setModelParams(
        client: HappierClient, machineId: String, model: String,
        values: JsonObject? = null, reset: Boolean = false,
    ): Status = modelCall(
        client, machineId, "zenmerex.stt.model.params",
        MachineModels.knobsParams(model, values, reset),
    )

    /** Стереть файлы модели. */
    suspend fun removeModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.stt.model.remove", MachineModels.pickParams(model))

    /**
     * Unlike call, this throws on every failure. Only RpcException is translated. Other exceptions
     * from machineRpc propagate unchanged.
     */
    private suspend fun modelCall(
        client: HappierClient, machineId: String, method: String, params: JsonElement,
    ): Status {
        if (client.machines.value[machineId]?.active == false)
            throw IllegalStateException("Компьютер не на связи")
        val r = try {
            client.machineRpc(machineId, method, params, 15_000)
        } catch (e: RpcException) {
            throw IllegalStateException(
                if (notThere(e)) "Этот компьютер ещё не умеет выбирать модель — обновите ZenmeRex на нём"
                else "Нет связи с компьютером")
        }
        // ok=false — узел не принял запрос.
        if (r.get("ok").bool == false)
            // The request counts as rejected only when ok is explicitly false. A reply without ok
            // is parsed as a normal status.
            throw IllegalStateException(r.get("error").str ?: "Компьютер не принял выбор")
        return parse(r)
    }

    /** Понятное сообщение для чата — с причиной. */
    fun message(status: Status, machine: String): String = when (status.state) {
        // Ready needs no explanation, so an empty string is returned.
        State.Ready -> ""
        State.Off -> "Диктовка на компьютере «$machine» выключена. Включите её — " +
                "компьютер один раз скачает модель распознавания (181 МБ), и речь будет " +
                "распознаваться на нём, а не на нашем сервере."
        // The percentage is shown only when total > 0, which avoids dividing by zero. For example,
        // done = 52428800 and total = 189792256 give 27 % and "50 из 181 МБ", using integer
        // division and shifts.
        State.Downloading -> "Компьютер «$machine» скачивает модель распознавания" +
                (if (status.total > 0) ": ${status.done * 100 / status.total} % " +
                    "(${status.done shr 20} из ${status.total shr 20} МБ)" else "") + ". " +
                "Обычно это несколько минут."
        // The node's error text is cut to 160 characters to keep the chat message short.
        State.Failed -> "Компьютер «$machine» не смог скачать модель распознавания" +
                (status.error?.let { ": ${it.take(160)}" } ?: "") + "."
        State.Unsupported -> "На компьютере «$machine» нет распознавания речи: диктовка " +
            "работает через ZenmeRex на компьютере с Windows."
        State.OldNode -> "Компьютер «$machine» пока не распознаёт речь: на нём раздел " +
            "«Этот компьютер» старше 0.2.14-w14. Обновите его кнопкой «Обновить» в " +
            "настройках ZenmeRex на ПК."
        State.Offline -> "Компьютер «$machine» не на связи. Диктовка работает через него — " +
            "включите компьютер и ZenmeRex на нём."
    }

    /**
     * Распознать голосовое на компьютере.
     *
     * @return распознанный текст
     * @throws SttException с причиной
     */
    suspend fun transcribe(
        client: HappierClient, machineId: String, audio: File, language: String?, prompt: String?,
        onlyMe: Boolean = false,
    ): String {
        // File reading and compression are blocking work, so they run on the IO dispatcher.
        val adpcm = withContext(Dispatchers.IO) { ImaAdpcm.compress(audio.readBytes()) }
        // The compressed data must start with a RIFF header. The size check keeps the four-byte
        // String read in range. Otherwise the recording is refused with the flag false, because
        // resending the same file cannot help.
        if (adpcm.size < 4 || String(adpcm, 0, 4, Charsets.US_ASCII) != "RIFF")
            throw SttException(
                "Эта запись сделана для сервера распознавания, компьютер её не примет — запишите заново",
                false)
        // The timeout is 90 s plus 1.5 s per second of audio plus one millisecond per 16 bytes,
        // capped at 300 s. For example, 60 s of audio in 480000 bytes gives 90000 + 90000 + 30000
        // = 210000 ms.
        val seconds = ImaAdpcm.seconds(adpcm)

        // A null or blank language falls back to "ru", and the result is lowercased. A blank
        // prompt and a false onlyMe are both passed as null.
        val params = jsonOf(
            "audio" to B64.enc(adpcm),
            "format" to "wav",
            "language" to (language?.takeIf { it.isNotBlank() } ?: "ru").lowercase(),
            "prompt" to prompt?.takeIf { it.isNotBlank() },
            "onlyMe" to (if (onlyMe) true else null),
        )
        // Таймаут растёт с длиной записи, но не больше 5 минут.
        val timeout = minOf(300_000L, 90_000L + (seconds * 1500).toLong() + adpcm.size / 16)

        val r = try {
            client.machineRpc(machineId, "zenmerex.stt.transcribe", params, timeout)
        } catch (e: RpcException) {
            // A node that does not know the transcribe method is reported with the flag true.
            if (notThere(e))
                throw SttException(
                    "Компьютер не принимает диктовку: ZenmeRex на нём старше 0.2.14-w14 — обновите его",
                    true)
            // MachineRetry.notReached picks the short offline text. Any other RPC error includes
            // the exception message.
            throw SttException(
                if (MachineRetry.notReached(e)) "Компьютер сейчас не на связи"
                else "Нет связи с компьютером: ${e.message}",
                true)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Any other exception becomes a connection error with the flag true. Cancellation was
            // rethrown just above.
            throw SttException("Нет связи с компьютером: ${e.message}", true)
        }

        // Success requires ok to be exactly true. A missing text gives an empty string, and the
        // result is trimmed.
        if (r.get("ok").bool == true) return (r.get("text").str ?: "").trim()

        // The flag is false for faults in the recording itself (too_long, empty, bad_audio,
        // bad_request). It is true for busy, not-ready and unknown codes. Unknown codes append the
        // node's error text, cut to 160 characters.
        throw when (r.get("errorCode").str) {
            "busy" -> SttException("Компьютер распознаёт другую запись, повторите", true)
            "not_enabled", "no_model", "downloading" -> SttException(
                "Диктовка на компьютере ещё не готова — проверьте ещё раз", true)
            "too_long" -> SttException("Запись длиннее 10 минут", false)
            "empty" -> SttException("Запись пустая", false)
            "bad_audio", "bad_request" -> SttException(
                "Компьютер не смог прочитать запись", false)
            else -> SttException(
                "Ошибка распознавания на компьютере" +
                    (r.get("error").str?.let { ": ${it.take(160)}" } ?: ""),
                true)
        }
    }
}
