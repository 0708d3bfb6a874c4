package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.TextButton

/** Speech status row with a stop button; shown only while the speaker is busy. */
@Composable
private fun ComposerSpeech(controller: ChatController, speaking: Speaker.State) {
    // Any state other than Busy returns before the Row, so the composable emits nothing while the
    // speaker is not busy.
    val busy = speaking as? Speaker.State.Busy ?: return
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description keeps the icon out of accessibility output; the label
        // beside it carries the meaning.
        Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // busy.speaking picks the label: true means audio is playing, false means it is still
        // being prepared. The weight(1f) lets the label take the leftover width, which pushes the
        // stop button to the row's end.
        AppText(
            if (busy.speaking) "Озвучиваю ответ" else "Компьютер готовит озвучку…",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A bound reference builds a new function object each time it is evaluated. Remembering it
        // keyed on controller keeps one callback across recompositions and replaces it only when
        // controller changes.
        TextButton(remember(controller) { controller::stopSpeaking }) { Text("Остановить") }
    }
}

private fun readShownRef(shown: MutableState<ReplyRef?>): ReplyRef? = shown.value

private fun writeShownRef(shown: MutableState<ReplyRef?>, ref: ReplyRef?) {
    shown.value = ref
}

private fun readAttachMenu(attachMenu: MutableState<Boolean>): Boolean = attachMenu.value

private fun writeAttachMenu(attachMenu: MutableState<Boolean>, z: Boolean) {
    attachMenu.value = z
}

/**
 * This returns the Dp's plain number, not pixels; for example, 56.dp gives 56f.
 */
private fun readMicSize(micSize: State<Dp>): Float = micSize.value.value

/**
 * The state is read at call time, so callers always get the newest drag handler.
 */
private fun readDrag(drag: State<(Float) -> Unit>): (Float) -> Unit = drag.value

private fun readRelease(release: State<(Float) -> Unit>): (Float) -> Unit = release.value

private fun readText(text: State<TextFieldValue>): TextFieldValue = text.value

private fun readReply(reply: State<ReplyRef?>): ReplyRef? = reply.value

private fun readAttachments(attachments: State<List<AttachmentDraft>>): List<AttachmentDraft> = attachments.value

private fun readDictation(dictation: State<Dictation?>): Dictation? = dictation.value

private fun readExplicit(explicit: State<Delivery?>): Delivery? = explicit.value

private fun readStarting(starting: State<String>): String = starting.value

private fun readSuggestions(suggestions: State<List<ChatController.Suggestion>>): List<ChatController.Suggestion> = suggestions.value

internal fun buzz(haptics: Haptics) {
    haptics.tap()
}

private fun readDeliveryMenu(deliveryMenu: MutableState<Boolean>): Boolean = deliveryMenu.value

private fun writeDeliveryMenu(deliveryMenu: MutableState<Boolean>, z: Boolean) {
    deliveryMenu.value = z
}

private fun readSendMenu(sendMenu: MutableState<Boolean>): Boolean = sendMenu.value

private fun writeSendMenu(sendMenu: MutableState<Boolean>, z: Boolean) {
    sendMenu.value = z
}

private fun readScheduleOpen(scheduleOpen: MutableState<Boolean>): Boolean = scheduleOpen.value

private fun writeScheduleOpen(scheduleOpen: MutableState<Boolean>, z: Boolean) {
    scheduleOpen.value = z
}
