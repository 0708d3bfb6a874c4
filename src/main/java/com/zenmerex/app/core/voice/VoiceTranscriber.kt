package com.zenmerex.app.core.voice

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.createTempDirectory
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Расшифровка голосовых: распознавание делает компьютер с ZenmeRex, маршрут к нему
 * находит [SpeechNodeFinder]. Готовый текст кладётся в [VoiceTranscripts].
 */
class VoiceTranscriber(
    private val client: HappierClient,
    private val prefs: AppPrefs
) {

    companion object {
        private const val TAG = "VoiceText"

        /** Текст вместо пустой расшифровки. */
        const val EMPTY = "(в записи нет слов)"

        /** Где в настройках включается распознавание речи. */
        private const val WHERE = "«Настройки → Компьютеры → компьютер → Распознавание речи»"

        /** Расшифровки идут строго по одной. */
        private val one = Mutex()

        /** Подсказки пользователю: общая и по состоянию распознавания на компьютере. */
        val WORDS = SttWords(
            "Расшифровку делает ваш компьютер с ZenmeRex. Поставьте на нём распознавание речи: $WHERE."
        ) { status, machine ->
            when (status.state) {
                MachineStt.State.Ready -> ""
                MachineStt.State.Off ->
                    "На компьютере «$machine» выключено распознавание речи. Включите его — компьютер один раз скачает модель."
                MachineStt.State.Downloading ->
                    "Компьютер «$machine» скачивает модель распознавания" +
                        (if (status.total > 0L) ": ${status.done * 100 / status.total} %" else "") +
                        ". Нажмите ещё раз через пару минут."
                MachineStt.State.Failed ->
                    "Компьютер «$machine» не смог скачать модель распознавания" +
                        (status.error?.let { ": ${it.take(160)}" } ?: "") + "."
                MachineStt.State.Unsupported ->
                    "Компьютер «$machine» не распознаёт речь. Распознавание есть в ZenmeRex на компьютере с Windows: $WHERE."
                MachineStt.State.OldNode ->
                    "Обновите ZenmeRex на компьютере «$machine» — тогда он сможет расшифровывать голосовые."
                MachineStt.State.Offline ->
                    "Компьютер «$machine» не в сети. Включите его и нажмите ещё раз."
            }
        }

        /**
         * Пишет в [out] WAV для распознавания: речь из видео, если [source] не WAV и она
         * в нём нашлась; иначе декодированный WAV или, если не вышло, байты как есть.
         */
        fun pcmCopy(source: File, out: File): File {
            // Only non-WAV sources go through videoSpeech. If it returns null, the file falls
            // through to the WAV path.
            if (!isWav(source)) videoSpeech(source)?.let { samples ->
                out.writeBytes(PlayFiles.pcmWav(ImaAdpcm.Pcm(samples, 16000)))
                return out
            }
            val bytes = source.readBytes()
            // больше 12 МиБ не декодируем
            val pcm = if (bytes.size <= 12L * 1024 * 1024) ImaAdpcm.decodeWav(bytes) else null
            // When decodeWav returns null, or the file is over the limit, the original bytes are
            // copied unchanged.
            out.writeBytes(if (pcm != null) PlayFiles.pcmWav(pcm) else bytes)
            return out
        }

        private fun isWav(f: File): Boolean = runCatching {
            FileInputStream(f).use { s ->
                val head = ByteArray(4)
                // A short read or any failure, such as a missing file, counts as not WAV.
                s.read(head) == 4 && head.decodeToString() == "RIFF"
            }
        }.getOrDefault(false)
    }

    /** Распознавание недоступно: текст для пользователя и, если есть, действие для его включения. */
    private class Unavailable(override val message: String, val action: SttAction?) : Exception(message)

    val store: VoiceTranscripts
        get() = client.voiceTranscripts

    private val nodes = SpeechNodeFinder(client)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch { store.load() }   // подгружаем сохранённые расшифровки
    }

    fun tap(item: PlayItem, action: SttAction? = null) {
        val id = item.id
        // Working ignores the tap, Done toggles folding, and anything else (no state or a failure)
        // starts a new recognition.
        when (store.states.value[id]) {
            is VoiceTranscripts.State.Working -> return
            is VoiceTranscripts.State.Done -> store.fold(id, id !in store.folded.value)
            else -> {
                // Marked as working before the launch, so a second tap right away returns early.
                store.working(id)
                scope.launch {
                    runCatching { recognise(item, action) }.onFailure {
                        AppLog.w(TAG, "voice ${id.take(12)}: ${it.message}")
                        // Unavailable keeps its own message and action. Other errors get generic
                        // text and no action.
                        val why = (it as? Unavailable)?.let { f -> f.message to f.action }
                            ?: (ErrorText.of(it, "Не удалось расшифровать") to null)
                        store.failed(id, why.first, why.second)
                    }
                }
            }
        }
    }

    /**
     * Holds the mutex shared by every instance. Text is checked again under the lock because a
     * recognition queued earlier may already have stored it.
     */
    private suspend fun recognise(item: PlayItem, action: SttAction?): Unit = one.withLock {
        val id = item.id
        if (store.text(id) != null) return@withLock   // уже расшифровано
        // Сначала включаем распознавание на компьютере, если нас об этом попросили.
        action?.enableOn?.let { nodes.enableStt(it) }
        // Компьютер, на котором живёт чат этой записи.
        val mine = item.chat?.let { client.sessions.value[it]?.machineId }
        store.put(id, words(chatMachine = mine, fresh = action != null) { dir ->
            item.fetch { f -> pcmCopy(f, File(dir, "voice.wav")) }
        })
    }

    /**
     * Расшифровка голосового из файла [source]; текст кладётся в [VoiceTranscripts] под [id].
     *
     * @throws SttException запись слишком большая или распознавание оборвалось.
     */
    suspend fun hear(id: String, source: File, chatMachine: String?): String = one.withLock {
        // Same re-check as in recognise: stored text is returned without recognising again.
        store.text(id)?.let { return it }
        // The 12 MiB limit is 12 * 1024 * 1024 = 12,582,912 bytes, the same limit pcmCopy uses for
        // decoding. Larger sources fail before any route is chosen.
        if (withContext(Dispatchers.IO) { source.length() } > 12L * 1024 * 1024) {
            throw SttException("Запись больше голосового — без расшифровки", false)
        }
        words(chatMachine, fresh = false) { dir ->
            pcmCopy(source, File(dir, "voice.wav"))
        }.also { store.put(id, it) }
    }

    /**
     * Выбирает, где распознавать, готовит WAV во временной папке через [wav] и распознаёт его
     * по частям. Папка удаляется в любом случае.
     *
     * @param fresh передаётся в [SpeechNodeFinder.sttRoute].
     */
    private suspend fun words(chatMachine: String?, fresh: Boolean, wav: suspend (File) -> File): String {
        val h = SttRoutes.server(prefs.resolveStt(client.happierSttConfig()))
        // A chat machine that is not among the known machines is treated as absent.
        val mine = chatMachine?.takeIf { client.machines.value.containsKey(it) }
        val (server) = nodes.sttRoute(h, mine, fresh, WORDS)
        // An action is kept only when it has a machine to enable on.
        if (server is SttRoute.Unavailable) throw Unavailable(server.message, server.action?.takeIf { it.enableOn != null })
        val dir = withContext(Dispatchers.IO) { createTempDirectory("zenmerex-voice-") }
        try {
            val recording = wav(dir)
            val text = try {
                val parts = LongSpeech.planOf(recording)
                LongSpeech.recognise(recording, parts) { piece ->
                    SpeechNodeFinder.recognise(client, server, piece, prefs.sttLanguage, SttHints.prompt(client, prefs), client.happierSttConfig()?.model)
                }
            } catch (e: SttException) {
                // сбой на компьютере: забываем, что о нём известно про распознавание
                if (server is SttRoute.Machine) nodes.forgetStt(server.machineId)
                throw e
            }
            // A blank result is stored as EMPTY, so store.text is non-null afterwards.
            return text.ifBlank { EMPTY }
        } finally {
            // Runs on success and on failure alike.
            withContext(Dispatchers.IO) { dir.deleteRecursively() }
        }
    }
}
