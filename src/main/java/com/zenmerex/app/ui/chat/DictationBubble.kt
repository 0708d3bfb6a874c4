/*
 * Draws the floating voice-dictation control. DictationBubble passes the modifier, layout and
 * orientation it gets from FloatingUnit to DictationPill, which shows the assistant's presence
 * together with the recording controls. The pill collects the dictator's state flow. A Recording
 * state turns on the listening presence, a polling timer and the reset and stop buttons; any other
 * state shows a spinner instead. The look comes from the prefs flow when prefs are given, and from
 * a remembered default otherwise.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLooked
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

// Плавающий шар голосового ввода.
@Composable
fun DictationBubble(
    dictator: Dictator,
    name: String,
    avatar: String?,
    prefs: AppPrefs,
    working: Boolean,
    onChat: (() -> Unit)?,
) {
    // The fourth lambda argument is ignored, and m becomes the pill's modifier.
    FloatingUnit(prefs) { m, layout, vertical, _ ->
        DictationPill(
            dictator, name, avatar, working, onChat, m,
            prefs = prefs, layout = layout, vertical = vertical,
        )
    }
}

// Пилюля диктовки: аватар, имя и управление записью; нажатие возвращает в чат.
@Composable
fun DictationPill(
    dictator: Dictator,
    name: String,
    avatar: String?,
    working: Boolean,
    onChat: (() -> Unit)?,
    modifier: Modifier = Modifier,
    prefs: AppPrefs? = null,
    layout: PresenceLayout = PresenceLayout.Pill,
    vertical: Boolean = false,
) {
    // Every new state emitted by the dictator triggers a recomposition here, which is how the pill
    // switches between recording and recognizing.
    val state by dictator.state.collectAsState()
    val recording = state is Dictation.Recording

    // Счётчик обновляется каждые 250 мс, пока идёт запись.
    var elapsed by remember { mutableLongStateOf(dictator.elapsedMs()) }
    // The recording flag is the effect's key, so the loop's condition never changes while the loop
    // runs. Each change of the flag cancels the running loop inside delay and starts a new effect.
    // When the flag becomes false, the loop does not run and elapsed keeps its last value.
    LaunchedEffect(recording) {
        while (recording) {
            elapsed = dictator.elapsedMs()
            delay(250)
        }
    }
    // Время записи в виде мм:сс.
    val time = "%02d:%02d".format(elapsed / 60_000, (elapsed / 1_000) % 60)
    // The no-op lambda is remembered so that the same instance is passed on every recomposition
    // when onChat is null.
    val backToChat = onChat ?: remember { {} }
    // Оформление берётся из настроек, без них — оформление по умолчанию.
    val fallback = remember { MutableStateFlow(PresenceLook()) }
    // The fallback flow is remembered, so collectAsState keeps collecting the same flow and does
    // not resubscribe on each recomposition.
    val prefsLook = prefs?.presenceLook ?: fallback
    val look by prefsLook.collectAsState()
    PresenceLooked(look) {
        PresenceArrangement(
            layout = layout,
            presence = Presence.ofChat(working, listening = recording),
            name = name,
            avatar = avatar,
            onTap = backToChat,
            onHold = backToChat,
            tapLabel = "Вернуться в чат",
            holdLabel = "Вернуться в чат",
            faceLabel = if (recording) "$name, идёт запись, $time" else "$name, распознаём запись и отправим",
            modifier = modifier,
            vertical = vertical,
            outfit = if (prefs != null) look.outfitToday() else Outfit.None,
            line = {
                Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The line slot gets no chat button. Only the trailing content below gets
                    // onChat.
                    DictationControls(dictator, recording, time, onChat = null)
                }
            },
        ) {
            DictationControls(dictator, recording, time, onChat)
        }
    }
}

// Во время записи: точка с таймером, сброс и остановка с отправкой; иначе индикатор распознавания.
// Кнопка чата показывается, только если передан onChat.
@Composable
private fun DictationControls(
    dictator: Dictator,
    recording: Boolean,
    time: String,
    onChat: (() -> Unit)?,
) {
    // Any state other than Recording counts as recognition in progress.
    if (recording) {
        Row(
            Modifier
                .padding(horizontal = 6.dp)
                .semantics(mergeDescendants = false) {
                    // Since descendants are not merged, the row announces itself as recording with
                    // the time.
                    contentDescription = "Идёт запись, $time"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Красная точка — признак идущей записи.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
            )
            AppText(
                time,
                Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Reset ends dictation without sending.
        IconButton(
            onClick = { dictator.finishDictation(send = false) },
            modifier = Modifier.size( 44.dp),
        ) { com.zenmerex.app.ui.AppGlyph(com.zenmerex.app.ui.AppIcons.Close, contentDescription = "Сбросить диктовку") }
        // Stop ends dictation with sending, and keepOpen is passed as true.
        IconButton(
            onClick = { dictator.finishDictation(send = true, keepOpen = true) },
            modifier = Modifier.size(44.dp),
        ) { com.zenmerex.app.ui.AppGlyph(com.zenmerex.app.ui.AppIcons.Stop, contentDescription = "Остановить запись и отправить у меня") }
    } else {
        // The 44 dp box gives the spinner the same footprint as one button, so the row keeps its
        // size when recording stops.
        Box(
            Modifier
                .size(44.dp)
                .semantics(mergeDescendants = false) { contentDescription = "Распознаём запись и отправим" },
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
    }
    // The chat button appears in both states whenever onChat is given.
    if (onChat != null) {
        IconButton(
            onClick = onChat,
            modifier = Modifier.size(44.dp),
        ) { com.zenmerex.app.ui.AppGlyph(com.zenmerex.app.ui.AppIcons.Chat, contentDescription = "В чат") }
    }
}
