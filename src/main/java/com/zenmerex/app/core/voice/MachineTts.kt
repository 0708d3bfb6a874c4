package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Client side of the voice that runs on the computer: its state, voices, video
 * cards and speech, all over machine RPC.
 */
object MachineTts {

    /** The oldest node build that answers these calls; named in the [State.OldNode] message. */
    const val NODE_VERSION = "0.2.14-w16"

    // Sample phrase for trying out a voice.
    const val PREVIEW = "Здравствуйте! Так я буду читать вам ответы ассистента. " +
        "Если голос нравится, выберите его."

    /** Card choice meaning "the computer decides". */
    const val AUTO = "auto"

    /**
     * Offline, and sometimes OldNode, also come from failed calls, not only from the node's
     * answer.
     */
    enum class State { Ready, Off, Preparing, NoGpu, Failed, Unsupported, OldNode, Offline }

    data class Voice(
        val id: String,
        val name: String,
        val builtin: Boolean,
        /** A ready-made voice, not one made from a recording. */
        val standard: Boolean = false,
        /** "m" or "f", shown in the subtitle of a standard voice. */
        val gender: String? = null,
        /** One short phrase shown in the subtitle of a standard voice. */
        val note: String? = null,
    ) {
        /** What the picker shows under the name. */
        val subtitle: String get() = when {
            // A standard voice gets the standard subtitle even when it is also builtin. Missing
            // gender and note are left out of the subtitle.
            standard -> listOfNotNull(
                "Готовый", when (gender) { "m" -> "мужской"; "f" -> "женский"; else -> null }, note,
            ).joinToString(" · ")
            builtin -> "Синтетический, входит в модель"
            else -> "Из записи"
        }
    }

    /**
     * Every field but state has a default, so a failed call can be reported as Status(state)
     * alone.
     */
    data class Status(
        val state: State,
        val stage: String? = null,
        val done: Long = 0,
        val total: Long = 0,
        val device: String? = null,
        val accel: String? = null,
        val rtf: Double? = null,
        val error: String? = null,
        val voices: List<Voice> = emptyList(),
        /** The download was cancelled; reported by the computer, not guessed here. */
        val downloadCancelled: Boolean = false,
        /** The voice model on the computer. */
        val model: String? = null,
        /** Which voice is speaking. */
        val speaking: String? = null,
        /** The models this computer offers. */
        val models: List<MachineModels.Model> = emptyList(),
    )

    fun parse(r: JsonElement?): Status {
        /**
         * A missing or unrecognised state is read as OldNode.
         */
        val state = when (r["state"].str) {
            "ready" -> State.Ready
            "off" -> State.Off
            "preparing" -> State.Preparing
            "no_gpu" -> State.NoGpu
            "failed" -> State.Failed
            "unsupported" -> State.Unsupported
            else -> State.OldNode // no known state: a node older than this protocol
        }
        /**
         * Missing progress leaves done and total at 0, which hides the percentage in the message.
         */
        return Status(
            state = state,
            stage = r["stage"].str,
            done = r["progress"]["done"].long ?: 0,
            total = r["progress"]["total"].long ?: 0,
            device = r["device"]["name"].str,
            accel = r["device"]["accel"].str,
            rtf = (r["rtf"] as? JsonPrimitive)?.doubleOrNull,
            error = r["error"].str,
            // A voice without an id is skipped; one without a name is shown by its id.
            voices = r["voices"].arr.orEmpty().mapNotNull { v ->
                val id = v["id"].str ?: return@mapNotNull null
                Voice(
                    id = id,
                    name = v["name"].str ?: id,
                    builtin = v["builtin"].bool == true,
                    standard = v["standard"].bool == true,
                    gender = v["gender"].str,
                    note = v["note"].str,
                )
            },
            // Cancellation arrives as state=failed with errorCode=cancelled.
            downloadCancelled = state == State.Failed && r["errorCode"].str == "cancelled",
            model = r["model"].str,
            speaking = r["speaking"].str,
            models = MachineModels.parseModels(r["models"]),
        )
    }

    /**
     * Throws the node's error when it answers `{ok:false,...}` instead of
     * reading that answer as a state; otherwise parses the status.
     */
    private fun statusOrError(r: JsonElement, fallback: String): Status {
        // Only an explicit ok:false throws. An answer without ok is parsed as a status.
        if (r["ok"].bool == false) throw IllegalStateException(r["error"].str ?: fallback)
        return parse(r)
    }

    /** Switch the voice model on the computer. */
    suspend fun setModel(client: HappierClient, machineId: String, model: String): Status {
        // Unlike status, this throws when the computer cannot be reached or refuses.
        val r = call(client, machineId, "zenmerex.tts.model.set", MachineModels.pickParams(model))
        return statusOrError(r, "не удалось выбрать модель")
    }

    /** Save the model's settings on the computer, or reset them. */
    suspend fun setModelParams(
        client: HappierClient, machineId: String, model: String,
        values: JsonObject? = null, reset: Boolean = false,
    ): Status = statusOrError(
        call(client, machineId, "zenmerex.tts.model.params",
            MachineModels.knobsParams(model, values, reset)),
        "не удалось сохранить настройки модели",
    )

    /** Delete a model from the computer. */
    suspend fun removeModel(client: HappierClient, machineId: String, model: String): Status =
        statusOrError(
            call(client, machineId, "zenmerex.tts.model.remove", MachineModels.pickParams(model)),
            "не удалось удалить модель",
        )

    /**
     * Carries the state to show for a call that never got an answer. The message is the state's
     * name.
     */
    class TtsUnavailable(val state: State) : Exception(state.name)

    // A call that does not reach the computer becomes TtsUnavailable with the
    // state to show, instead of a raw network error.
    private suspend fun call(
        client: HappierClient, machineId: String, method: String, params: JsonElement = jsonOf(),
        timeoutMs: Long = 15_000,
    ): JsonElement {
        // A computer known to be off is reported without waiting for a timeout.
        if (client.machines.value[machineId]?.active == false) throw TtsUnavailable(State.Offline)
        return try {
            client.machineRpc(machineId, method, params, timeoutMs)
        } catch (e: RpcException) {
            // An RpcException that MachineRetry.lacks accepts is shown as OldNode. Any other
            // RpcException is shown as Offline.
            throw TtsUnavailable(if (MachineRetry.lacks(e)) State.OldNode else State.Offline)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown before the generic catch below, so a cancelled
            // caller is not reported as an Offline computer.
            throw e
        } catch (e: Exception) {
            throw TtsUnavailable(State.Offline)
        }
    }

    /**
     * Never throws TtsUnavailable; an unreachable computer becomes a Status holding only that
     * state.
     */
    suspend fun status(client: HappierClient, machineId: String): Status =
        try { parse(call(client, machineId, "zenmerex.tts.status")) }
        catch (e: TtsUnavailable) { Status(state = e.state) }

    /** Turn the voice on the computer on. */
    suspend fun enable(client: HappierClient, machineId: String): Status =
        try { parse(call(client, machineId, "zenmerex.tts.enable")) }
        catch (e: TtsUnavailable) { Status(state = e.state) }

    /** One video card as the node reports it. */
    data class Card(
        val description: String,
        val kind: String,
        val totalMiB: Long,
    ) {
        // What sits under the name of a card in the picker: its kind and its memory.
        val subtitle: String get() {
            // An unknown kind is left out. With no kind and no memory, the subtitle is empty.
            val role = when (kind) {
                "gpu" -> "дискретная"
                "igpu" -> "встроенная"
                else -> null
            }
            val memory = if (totalMiB > 0) {
                // %.0f rounds to whole GB. For example, 8192 MiB gives "8 ГБ" and 1536 MiB gives
                // "2 ГБ". The locale is fixed so the text does not follow the device language.
                val gb = totalMiB / 1024.0
                String.format(Locale.forLanguageTag("ru"), "%.0f ГБ", gb)
            } else null
            return listOfNotNull(role, memory).joinToString(" · ")
        }
    }

    /**
     * choice is AUTO or a card named by the computer; inUse may be null.
     */
    data class Cards(
        val choice: String,
        val inUse: String?,
        val list: List<Card>,
    )

    fun parseCards(r: JsonElement?): Cards? {
        /**
         * Anything but ok:true, including a missing ok, gives null. A missing choice means AUTO.
         */
        if (r["ok"].bool != true) return null
        val choice = r["choice"].str ?: AUTO
        return Cards(
            choice = choice,
            inUse = r["inUse"].str,
            list = r["cards"].arr.orEmpty().mapNotNull { c ->
                // A card without a description is skipped.
                Card(
                    description = c["description"].str ?: return@mapNotNull null,
                    kind = c["kind"].str.orEmpty(),
                    totalMiB = c["totalMiB"].long ?: 0,
                )
            },
        )
    }

    /** The cards on the computer, or null when it cannot be reached. */
    suspend fun cards(client: HappierClient, machineId: String): Cards? =
        try { parseCards(call(client, machineId, "zenmerex.tts.cards", timeoutMs = 60_000)) }
        catch (e: TtsUnavailable) { null }

    // Pick the card the voice runs on.
    suspend fun setCard(client: HappierClient, machineId: String, card: String): Status {
        val r = call(client, machineId, "zenmerex.tts.card.set", jsonOf("card" to card))
        // The same rule as statusOrError: only an explicit ok:false throws.
        if (r["ok"].bool == false) {
            throw IllegalStateException(r["error"].str ?: "не удалось выбрать видеокарту")
        }
        return parse(r)
    }

    /** Start reading [text] aloud; returns the job id, or null when the node refuses. */
    suspend fun speak(
        client: HappierClient, machineId: String, text: String, voiceId: String?,
        readAll: Boolean = false, seed: Int? = null, stress: Boolean = true,
    ): String? {
        val r = call(client, machineId, "zenmerex.tts.speak",
            speakParams(text, voiceId, readAll, seed, stress))
        // Even with ok:true, the result is null when the answer has no jobId.
        return if (r["ok"].bool == true) r["jobId"].str else null
    }

    /** Wake the model up before somebody is waiting for it. Best-effort, nothing back. */
    suspend fun warm(client: HappierClient, machineId: String) {
        // Only TtsUnavailable is swallowed; cancellation still propagates.
        try { call(client, machineId, "zenmerex.tts.warm", timeoutMs = 10_000) }
        catch (e: TtsUnavailable) { /* an unreachable computer is ignored here */ }
    }

    /** What goes over the wire for one phrase. */
    fun speakParams(
        text: String, voiceId: String?, readAll: Boolean, seed: Int?, stress: Boolean = true,
    ): JsonObject = jsonOf(
        "text" to text,
        "voiceId" to voiceId,
        "lang" to "ru",
        "readAll" to readAll,
        // The seed goes only when set, and stress only when it is turned off.
        *listOfNotNull(
            seed?.let { "seed" to it },
            if (!stress) "stress" to false else null,
        ).toTypedArray(),
    )

    /** A non-negative integer seed typed in [text], or null. */
    fun seedOf(text: String): Int? =
        text.trim().toIntOrNull()?.takeIf { it >= 0 }

    data class Chunk(val index: Int, val pcm: ShortArray, val rate: Int) {
        /**
         * The rate is raised to at least 1 so a zero rate does not divide by zero. For example, 24
         * 000 samples at 24 000 Hz are 1.0 s.
         */
        val seconds: Double get() = pcm.size.toDouble() / rate.coerceAtLeast(1)
    }

    data class Read(
        val chunks: List<Chunk>,
        val done: Boolean,
        val error: String?,
        /** How far ahead the computer is, as it reports it. */
        val lead: Double = 0.0,
        val warning: String? = null,
        /** What this job cost the computer, when the node reports it. */
        val metrics: Metrics? = null,
    )

    data class Metrics(
        val model: String,
        val firstMs: Long?,
        val rtf: Double?,
        /** Who exactly was measured. */
        val name: String? = null,
    )

    // No metrics without the model they belong to.
    fun metricsOf(r: JsonElement?): Metrics? {
        /**
         * The model and the other figures are read from the same metrics object.
         */
        val model = r["metrics"]["model"].str ?: return null
        return Metrics(
            model,
            firstMs = r["metrics"]["firstMs"].long,
            rtf = (r["metrics"]["rtf"] as? JsonPrimitive)?.doubleOrNull,
            name = r["metrics"]["name"].str,
        )
    }

    /**
     * Asks for the job's chunks from index from, letting the node hold the call up to waitMs.
     */
    suspend fun read(
        client: HappierClient, machineId: String, jobId: String, from: Int,
        waitMs: Long = 20_000,
    ): Read {
        // The RPC timeout is the node's wait plus 15 s, so the long poll ends on the node before
        // the call times out. With the default 20 000 ms wait, the timeout is 35 000 ms.
        val r = call(client, machineId, "zenmerex.tts.read", jsonOf(
            "jobId" to jobId, "from" to from, "waitMs" to waitMs,
        ), timeoutMs = waitMs + 15_000)
        // A missing or false ok ends the job: done is true, so a polling loop stops instead of
        // asking again.
        if (r["ok"].bool != true) {
            return Read(emptyList(), done = true, error = r["error"].str ?: "озвучка прервалась")
        }
        val chunks = chunksOf(r)
        // The total length is cut to tenths, not rounded. For example, 2.37 s is logged as 2.3 s.
        AppLog.i("Voice", "read $jobId from $from: ${chunks.size} pieces, " +
            "${chunks.sumOf { it.seconds } .let { (it * 10).toInt() / 10.0 }} s, " +
            "done=${r["done"].bool == true}")
        return Read(
            chunks = chunks,
            done = r["done"].bool == true,
            error = r["error"].str,
            lead = (r["lead"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
            warning = r["warning"].str,
            metrics = metricsOf(r),
        )
    }

    /** Decodes the audio chunks of a read answer; audio this app cannot read is an error. */
    fun chunksOf(r: JsonElement?): List<Chunk> =
        r["chunks"].arr.orEmpty().mapNotNull { c ->
            val p = c["audio"].str ?: return@mapNotNull null
            // A chunk without audio is skipped, but audio that fails to decode fails the whole
            // read. A missing index becomes 0.
            val wav = ImaAdpcm.decodeWav(B64.dec(p)) ?: throw IllegalStateException(
                "компьютер прислал звук, который это приложение не читает — обновите ZenmeRex",
            )
            Chunk(c["index"].long?.toInt() ?: 0, wav.samples, wav.rate)
        }

    suspend fun cancel(client: HappierClient, machineId: String, jobId: String) {
        // A failure here is ignored.
        try { call(client, machineId, "zenmerex.tts.cancel", jsonOf("jobId" to jobId)) } catch (e: Throwable) {}
    }

    suspend fun addVoice(client: HappierClient, machineId: String, name: String, audio: ByteArray): Voice {
        val r = try {
            // The computer processes the recording, so the timeout is longer than usual.
            call(client, machineId, "zenmerex.tts.voice.add",
                jsonOf("name" to name, "audio" to B64.enc(audio)), timeoutMs = 60_000)
        } catch (e: TtsUnavailable) {
            // The message uses the word "компьютер" in place of a machine name.
            throw IllegalStateException(message(Status(state = e.state), "компьютер"))
        }
        // A missing ok is treated as a refusal too.
        if (r["ok"].bool != true) {
            // A rejected recording gets a hint on what to record instead.
            val error = if (r["errorCode"].str == "bad_audio")
                "Нужна запись WAV или MP3 на 3–30 секунд"
            else r["error"].str ?: "Компьютер не принял запись"
            throw IllegalStateException(error)
        }
        val voice = r["voice"]
        // A voice made from a recording is never builtin or standard.
        return Voice(
            id = voice["id"].str ?: throw IllegalStateException("нет id"),
            name = voice["name"].str ?: name,
            builtin = false,
        )
    }

    /**
     * The answer is not read. An unreachable computer still throws TtsUnavailable.
     */
    suspend fun removeVoice(client: HappierClient, machineId: String, voiceId: String) {
        call(client, machineId, "zenmerex.tts.voice.remove", jsonOf("voiceId" to voiceId))
    }

    /** The device the voice runs on and its acceleration, e.g. "name · Vulkan". */
    fun runsOn(status: Status?): String? {
        // No device means no line at all. An unknown accel shows the device name alone.
        val device = status?.device ?: return null
        val accel = when (status.accel) {
            "cuda" -> "CUDA"
            "vulkan" -> "Vulkan"
            else -> null
        }
        return listOfNotNull(device, accel).joinToString(" · ")
    }

    /** One line on what is happening with the voice on [machine]; empty when it is ready. */
    fun message(status: Status, machine: String): String = when (status.state) {
        // Ready gives an empty string, so there is nothing to show.
        State.Ready -> ""
        State.Off -> "Голос на компьютере «$machine» выключен. Включите — компьютер проверит видеокарту и один раз скачает модель (~2,3 ГБ)."
        State.Preparing -> when (status.stage) {
            "devices" -> "Компьютер «$machine» проверяет видеокарту…"
            "engine" -> "Компьютер «$machine» скачивает движок голоса…"
            "trial" -> "Компьютер «$machine» пробует голос…"
            else -> "Компьютер «$machine» скачивает модель голоса" +
                (if (status.total > 0) ": ${status.done * 100 / status.total} % (${status.done shr 20} из ${status.total shr 20} МБ)" else "") +
                "."
        }
        State.NoGpu -> "Озвучка на компьютере «$machine» недоступна" +
            (status.error?.let { ": $it" } ?: "") +
            ". Голос работает на видеокарте NVIDIA или другой видеокарте с памятью от 4 ГБ."
        State.Failed ->
            // Cancellation is signalled by the computer (downloadCancelled), not
            // inferred here from words in the error text.
            if (status.downloadCancelled) "Загрузка голоса на компьютере «$machine» отменена. Её можно начать снова."
            else "Не удалось включить голос на компьютере «$machine»" +
                (status.error?.let { ": ${it.take(160)}" } ?: "") + "."
        State.Unsupported -> "Компьютер «$machine» не озвучивает ответы: голос работает в ZenmeRex на компьютере с Windows."
        State.OldNode -> "Компьютер «$machine» пока не озвучивает ответы: раздел «Этот компьютер» там старше $NODE_VERSION — обновите его кнопкой «Обновить» в настройках."
        State.Offline -> "Компьютер «$machine» не на связи — озвучка работает, когда он включён."
    }
}
