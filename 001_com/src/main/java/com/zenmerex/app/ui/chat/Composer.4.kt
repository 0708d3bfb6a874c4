package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.emoji.EmojiEditing
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.Haptics

@Composable
private fun AnimatedVisibilityScope.ComposerSuggestions(
    suggestions: State<*>,
    controller: ChatController,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        suggestionsContent(suggestions, controller)
    }
}

private fun dragBy(
    drag: State<(Float) -> Unit>,
    delta: Float,
) {
    dragOf(drag)(delta)
}

private fun releaseWith(
    release: State<(Float) -> Unit>,
    velocity: Float,
) {
    releaseOf(release)(velocity)
}

private fun insertEmoji(
    controller: ChatController,
    composerCard: ColumnScope,
    fieldFocus: FocusRequester,
    e: String,
) {
    controller.setText(EmojiEditing.insert(controller.text.value, e))
    // A focus request that throws, for example when the requester is not attached to a field, is
    // swallowed so the inserted emoji still stays.
    composerCard.runCatching { fieldFocus.requestFocus() }
}

private fun toggleExpanded(
    onExpandedChange: (Boolean) -> Unit,
    expanded: Boolean,
    haptics: Haptics,
) {
    buzz(haptics)
    // The haptic fires before the toggle, and the new value is always the opposite of the one
    // passed in.
    onExpandedChange(!expanded)
}

@Composable
private fun AnimatedVisibilityScope.ReplyPreview(
    replyState: State<ReplyRef?>,
    haptics: Haptics,
    controller: ChatController,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    // Keep the last reply through the exit frames so the bar doesn't flash empty.
    val shown = remember { mutableStateOf(replyOf(replyState)) }
    val now = replyOf(replyState)
    // Only a non-null reply overwrites the held one, so after a cancel the previous reply keeps
    // rendering while the exit animation runs.
    if (now != null) setShownReply(shown, now)
    // Renders nothing until a reply has been seen at least once.
    val reply = shownReply(shown) ?: return
    // Keyed on haptics and controller so the cancel lambda stays the same object across
    // recompositions.
    val onCancel =
        remember(haptics, controller) {
            { buzz(haptics); controller.cancelReply() }
        }
    // No open action when the caller gives no handler.
    val onOpen =
        if (onOpenReply == null) null else remember(onOpenReply, reply) { { onOpenReply(reply) } }
    ReplyBar(
        reply = reply,
        onCancel = onCancel,
        onOpen = onOpen,
    )
}

@Composable
internal fun AttachmentRemoveIcon(attachment: AttachmentDraft) {
    // The attachment name goes into the description so each remove icon is told apart by screen
    // readers.
    Icon(Icons.Outlined.Close, contentDescription = "Убрать ${attachment.name}", modifier = Modifier.size(16.dp))
}
