package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

// Composer layout: optional header, suggestion strip, composer card, starting status row and dictation status.
@Composable
private fun ComposerBody(
  modifier: Modifier,
  above: @Composable (() -> Unit)?,
  onHandleDrag: (Float) -> Unit,
  onHandleRelease: (Float) -> Unit,
  controller: ChatController,
  expanded: Boolean,
  suggestions: State<List<ChatController.Suggestion>>,
  emoji: EmojiKeyboardState,
  fieldFocus: FocusRequester,
  onExpandedChange: (Boolean) -> Unit,
  haptics: Haptics,
  reply: State<ChatController.Reply?>,
  onOpenReply: (ChatController.Reply) -> Unit,
  attachments: State<List<ChatController.Attachment>>,
  dictation: State<Dictation>,
  speaking: Speaker.State,
  text: State<TextFieldValue>,
  starting: State<String?>,
  toolbar: FormattingToolbar,
  busy: Boolean,
  delivery: Delivery,
  holdUntil: Long?,
  markdown: MarkdownVisualTransformation,
  onPickReply: (ChatController.Reply) -> Unit,
  enterToSend: Boolean,
  onPasteFiles: () -> Unit,
  requestInputFocus: Boolean,
  pendingCount: Int,
  onOpenQueue: () -> Unit,
  attachActions: List<Any>,
  onAttach: () -> Unit,
  deliveryMenu: MutableState<Boolean>,
  onMic: () -> Unit,
  haptic: HapticFeedback,
  sendMenu: MutableState<Boolean>,
  usageResetAt: Long?,
  scheduleOpen: MutableState<Boolean>,
) {
  Column(
    modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
  ) {
    // The optional header is placed first, above the suggestions and the card.
    if (above != null) above()
    // The strip animates out when the list is empty, so no blank row is left behind.
    AnimatedVisibility(visible = readSuggestions(suggestions).isNotEmpty()) {
      SuggestionStrip(suggestions, controller)
    }
    // The swipe handler is remembered per controller, so it reads these holders at call time and
    // always reaches the latest drag and release callbacks without being rebuilt.
    val drag = rememberUpdatedState(onHandleDrag)
    val release = rememberUpdatedState(onHandleRelease)
    val swipe = remember(controller) {
      // The selection check runs at each call rather than once here, so it sees the current text
      // and not the value from when the handler was created.
      ComposerSwipe(
        { controller.text.value.selection.collapsed },
        { forwardDrag(drag, it) },
        { forwardRelease(release, it) },
      )
    }
    // Only an expanded card takes weight 1 and fills the height left in the column. Otherwise it
    // keeps its own height.
    ComposerCard(
      expanded,
      if (expanded) Modifier.weight(1f) else Modifier,
      swipe,
    ) {
      ComposerCardContent(emoji, controller, fieldFocus, expanded, onExpandedChange, haptics, onHandleDrag, onHandleRelease, reply, onOpenReply, attachments, dictation, speaking, text, starting, toolbar, busy, delivery, holdUntil, markdown, onPickReply, enterToSend, onPasteFiles, requestInputFocus, pendingCount, onOpenQueue, attachActions, onAttach, deliveryMenu, onMic, haptic, sendMenu, usageResetAt, scheduleOpen)
    }
    // The status row exists only while the starting text is non-null. Null removes the spinner and
    // the label together.
    val s = readStarting(starting)
    if (s != null) {
      Row(
        modifier = Modifier.padding(start = 12.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp)
        Spacer(Modifier.width(8.dp))
        AppText(
          s,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }
    DictationStatus(controller.dictator, readDictation(dictation))
  }
}
