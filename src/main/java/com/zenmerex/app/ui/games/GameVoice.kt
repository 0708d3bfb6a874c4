package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameSay
import com.zenmerex.app.ui.BarHint
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.VoiceOverOff
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.platform.rememberSoundOff
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.LocalChatRegistry
import kotlinx.coroutines.Job

/**
 * Voice state and tap/speaking hooks passed down the game views.
 */
class GameVoice(
  val gameId: String,
  val available: Boolean,
  val on: Boolean,
  val speaking: String?,
  val toggle: () -> Unit,
  /** Invoked with the tapped line. */
  val tapLine: (VoiceLine) -> Unit,
  val hint: BarHint?,
  val clearHint: () -> Unit,
) {
  val tap: (GameSay) -> Unit = { s -> tapLine(VoiceLine(keyOf(gameId, s), s.text)) }
  fun speaking(s: GameSay?) = s != null && speaking == keyOf(gameId, s)
  fun speaking(l: VoiceLine?) = l != null && speaking == l.key
  companion object {
    /**
     * The key joins game id, side key, ply and at, so the same text from another side, ply or
     * moment gets its own key.
     */
    fun keyOf(gameId: String, s: GameSay) = "game:$gameId:${s.side.key}:${s.ply}:${s.at}"
  }
}

@Composable
fun rememberGameVoice(
    view: GameView,
    chatId: String?,
    default: Boolean,
    replies: Boolean,
): GameVoice {
    val g = view.game
    val named = view.opponentName
    val line = view.lastSay?.let {
        VoiceLine(GameVoice.keyOf(g.id, it), it.text)
    }
    return rememberLineVoice(g.id, named, line, chatId, default, replies)
}

/**
 * Голос игры по готовой реплике `latest`: каждая новая реплика читается вслух один раз, если голос включён.
 */
@Composable
fun rememberLineVoice(
    id: String,
    name: String,
    latest: VoiceLine?,
    chatId: String?,
    default: Boolean,
    replies: Boolean,
): GameVoice {
    val registry = LocalChatRegistry.current
    // This is null without chatId or registry, and then speak does nothing.
    val chat = remember(registry, chatId) { chatId?.let { registry?.forSurface(it) } }
    // Намерение: говорит ли игра вслух. Пересоздаётся с игрой.
    val saidAloud = rememberSaveable(id) { mutableStateOf(default) }
    // This is a fresh identity per game id. stopAside uses it to stop only this voice's asides.
    val speakerKey = remember(id) { Any() }
    // Ключ нашей реплики, которая звучит прямо сейчас.
    val busyState = chat?.speakerState?.collectAsState()
    // Only keys starting with "game:<id>:" count, so speech from another source or another game
    // leaves speakingKey null.
    val speakingKey = (busyState?.value as? Speaker.State.Busy)?.key
        ?.takeIf { it.startsWith("game:$id:") }
    val soundOff = rememberSoundOff()
    // Подсказка в панели.
    val note = remember { mutableStateOf<BarHint?>(null) }
    // Подсказку о выключенном звуке показываем один раз за игру.
    val mutedHinted = remember(id) { mutableStateOf(false) }
    // Задание текущей реплики, чтобы её можно было прервать.
    val ambient = remember(id) { arrayOfNulls<Job>(1) }
    fun stopSpeaking() {
        ambient[0]?.cancel()
        ambient[0] = null
        chat?.stopAside(speakerKey)
    }
    fun speak(s: VoiceLine) {
        if (chat == null) return
        // With sound off nothing is queued. The hint shows once per game because mutedHinted
        // resets with id.
        if (soundOff()) {
            if (!mutedHinted.value) {
                mutedHinted.value = true
                note.value = BarHint("Звук на телефоне выключен", Icons.Outlined.VolumeOff)
            }
            return
        }
        // The previous line is cancelled first, so at most one line of this game is sounding.
        ambient[0]?.cancel()
        ambient[0] = chat.speakAside(s.key, s.text, speakerKey) { line -> note.value = BarHint(line) }
    }
    // Starting from the current key means a line already present when the game opens is never read
    // aloud. Only a later key triggers speech.
    var lastKey by remember(id) { mutableStateOf(latest?.key) }
    LaunchedEffect(latest?.key) {
        if (latest == null || latest.key == lastKey) return@LaunchedEffect
        lastKey = latest.key
        // Читаем только новую реплику и только пока голос включён.
        if (saidAloud.value && replies) speak(latest)
    }
    // Уход с экрана обрывает звучащую реплику.
    DisposableEffect(speakerKey, chat) { onDispose { stopSpeaking() } }
    val on = chatId != null && replies
    return GameVoice(
        id,
        on,
        saidAloud.value,
        speakingKey,
        on@ {
            val now = !saidAloud.value
            saidAloud.value = now
            // Выключение голоса сразу обрывает звучащую реплику.
            if (!now) stopSpeaking()
            note.value = if (now) {
                BarHint("Реплики вслух · голос ${Delegations.genitive(name)}", Icons.Outlined.RecordVoiceOver)
            } else {
                BarHint("Реплики без звука", Icons.Outlined.VoiceOverOff)
            }
        },
        speak@ { s ->
            // Нажатие на звучащую реплику останавливает её.
            if (speakingKey == s.key) stopSpeaking() else speak(s)
        },
        note.value,
        note@ { note.value = null },
    )
}
