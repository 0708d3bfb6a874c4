/*
 * Renders one row of a lazy chat list, chosen by index from the item list, and is handed to the
 * list as its per-item content function. For each index it resolves the message content to show,
 * may hide the row or strip attachments, and works out highlight, reply, ask and selection state.
 * It then wraps everything in a swipe-to-reply container around ChatScreenItemRowContent, which
 * gets nearly all of the shared state. Row freshness is tracked through seenKeys: each composed
 * row adds its key after composing, so the entry animation only applies before that.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.TimelineGrouping
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.RemoteFiles

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.functions.Function4

/**
 * Holds every value a row needs, so that a single instance can serve all indices of the list, and
 * exposes itself as the raw four-argument item function.
 */
internal class ChatScreenItemContent(
    private val items: List<ChatItem>,
    private val displayChat: ChatRef?,
    private val seenKeys: MutableSet<Any?>,
    private val searchKey: String?,
    private val selecting: MutableState<Set<Any?>?>,
    private val runs: Map<Any?, BubbleRuns.Look>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val appearReady: MutableState<Boolean>,
    private val highlightKey: MutableState<String?>,
    private val pickedKey: MutableState<String?>,
    private val agentName: String,
    private val sessions: State<List<SessionInfo>>,
    private val accountSettings: State<Any?>,
    private val controller: ChatController,
    private val today: State<Long>,
    private val dragSelect: DragSelect,
    private val foundWords: List<String>,
    private val onOpenSession: (SessionInfo) -> Unit,
    private val forgetsHere: Boolean,
    private val sessionId: State<String?>,
    private val chatItems: List<ChatItem>,
    private val forgetting: MutableState<Boolean>,
    private val session: SessionInfo,
    private val forgetAuthor: String,
    private val forwarding: MutableState<Boolean>,
    private val sourceTitle: String,
    private val mediaFiles: RemoteFiles,
    private val assistantChat: Boolean,
    private val latestReversed: State<Any?>,
    private val scope: CoroutineScope,
    private val bottomFollow: ChatBottomFollow,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Any?>,
    private val listState: LazyListState,
    private val openChatById: (String) -> Unit,
    private val machines: State<Any?>,
    private val memoryTraceShown: Boolean,
    private val memoryTrace: MemoryTraces.Settings,
    private val memoryVotes: Map<Any?, Any?>,
    private val openMemory: () -> Unit,
    private val phoneResults: Map<Any?, Any?>,
    private val reactionsByRow: Map<Any?, Any?>,
    private val reactionEmoji: EmojiKeyboardState,
    private val lastKeyOfRow: Map<Any?, Any?>,
    private val shownRows: Map<Any?, Any?>,
    private val ui: ChatScreenUi,
    private val prefs: AppPrefs,
    private val snackbar: SnackbarHostState,
    private val workspaceOpen: MutableState<Boolean>,
    private val activeOptionsKey: String,
    private val host: ChatScreenHost,
    private val buttonsByRow: Map<Any?, Any?>,
    private val speakingNow: Speaker.State,
    private val scheduleOpen: MutableState<Boolean>,
    private val scheduledHere: State<Any?>,
    private val accountsState: State<Any?>,
    private val genImages: State<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

  // Kept as a composable lambda so that invoke can forward the list's call to ItemContent with the
  // scope as receiver.
  private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index -> ItemContent(index) }

  // A composable lambda compiles to (scope, index, composer, changed), so the call is passed straight on.
  @Suppress("UNCHECKED_CAST")
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    (itemContent as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
  }

  // Builds the row for one index, with the composable calls in a fixed order across
  // recompositions.
  @Composable
  private fun ItemContent(index: Int) {
    // The index must be inside items; an index past the end throws.
    val originalItem: ChatItem = this.items[index]
    val content: MessageContent? = displayContent(this.displayChat, this.messageContents,
        this.client, originalItem)
    // When a display chat is set, a user or agent text item with no resolved content produces no
    // UI at all, leaving an empty slot in the list.
    if (this.displayChat != null && ((originalItem is ChatItem.User || originalItem is ChatItem.AgentText) &&
        content == null)) return
    // While content is at revision "pending", user rows lose their images, and agent text rows
    // lose both images and tool uses; other kinds and other revisions keep the original item.
    val item: ChatItem = if (!(content?.revision == "pending")) originalItem else when (originalItem)
    {
      is ChatItem.User -> originalItem
          .copy(
        imagePaths = emptyList()
          )
      is ChatItem.AgentText -> originalItem
          .copy(
        imagePaths = emptyList(),
        toolUses = emptyList()
          )
      else -> originalItem
    }
    // Reads seenKeys before the side effect below adds this key, so a row counts as fresh only on
    // its first composition after appearReady allows it.
    val fresh: Boolean = rememberFresh(item.key, this.appearReady.value, this.seenKeys)
    // SideEffect runs after a successful composition, which marks the key as seen without mutating
    // the set during composition itself.
    SideEffect(remember<() -> Unit>(this.seenKeys, item) { { seenKeys.add(item.key) } })
    val rowKey: Any? = item.key
    // A row is highlighted if its key equals the highlight key, the picked key or the search key;
    // a null key also matches any of these that are null.
    val highlighted: Boolean = (rowKey == this.highlightKey.value) || (rowKey == this.pickedKey.value) ||
        (rowKey == this.searchKey)
    // A highlighted row fades to primaryContainer at 55% alpha and back to transparent when it
    // stops matching, animated under the label "hl".
    val accent: Color = if (!highlighted) Color.Transparent else
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
    val hlColor: State<Color> = animateColorAsState(accent, label = "hl")
    // Only user items with no state and agent text items with no rejection can be replied to; the
    // reference itself is built from the original, unstripped item.
    val replyItem: ChatItem? = when (item) {
      is ChatItem.User -> item.takeIf { it.state == null }
      is ChatItem.AgentText -> item.takeIf { it.rejection == null }
      else -> null
    }
    val ref: ReplyRef? = if (replyItem == null) null else replyRefOf(this.messageContents,
        this.agentName, this.sessions, this.accountSettings, originalItem)
    // Replying only stores the reference on the controller; the callback is remembered per
    // controller and ref so that it is not rebuilt on every recomposition.
    val replyTarget: (() -> Unit)? = if (ref == null) null else remember<() -> Unit>(this.controller, ref){
        { controller.replyTo = ref }
    }
    // Uses the same eligibility rule as replies, so a row that can be replied to can also take a
    // question.
    val askItem: ChatItem? = when (item) {
      is ChatItem.User -> item.takeIf { it.state == null }
      is ChatItem.AgentText -> item.takeIf { it.rejection == null }
      else -> null
    }
    val askRef: ReplyRef? = if (askItem == null) null else replyRefOf(this.messageContents,
        this.agentName, this.sessions, this.accountSettings, originalItem)
    val askTarget: ((String) -> Unit)? = if (askRef == null) null else remember<(String) -> Unit>(this.controller, askRef){
        { question -> controller.ask(askRef, question) }
    }
    // A null set means selection mode is off; a non-null set, even an empty one, means it is on.
    val choosing: Set<Any?>? = this.selecting.value
    val pickable: Boolean = choosing != null && selectable(item)
    // Pickable rows slide in by 40dp while selection mode is on and slide back to 0dp when it
    // ends.
    val indent: State<Dp> = animateDpAsState(if (pickable) 40.dp else 0.dp, label = "select")
    // Built for any selectable item even outside selection mode; it then does nothing because the
    // set is null.
    val toggleSelect: (() -> Unit)? = if (!(selectable(item))) null else remember<() -> Unit>(this.selecting, item){
        {
          val chosen: Set<Any?>? = selecting.value
          if (chosen != null) {
            // Toggles membership, for example chosen {a, b} with key b becomes {a}, and with key c
            // becomes {a, b, c}.
            selecting.value = if (item.key in chosen) chosen - item.key else chosen + item.key
          }
        }
    }
    // A row with no precomputed look falls back to a default BubbleGroup and shows no day pill.
    val look: BubbleRuns.Look? = this.runs[item.key]
    val bubbleGroup: BubbleGroup = look?.group ?: BubbleGroup()
    Column {
        val day: Long? = look?.day
        // The day label is computed against today's value, so the pill text can change when that
        // state changes.
        if (day != null) DayPill(TimelineGrouping.dayLabel(day, today.value))
        // Both swipe and hover reply are switched off while selection mode is on, so these
        // gestures cannot set a reply during multi-select.
        val replySwipe: (() -> Unit)? = if (choosing == null) replyTarget else null
        // Order matters: width and entry animation come first, then the highlight background
        // paints behind the content.
        val modifier: Modifier = Modifier.fillMaxWidth().appearFromBelow(fresh)
            .background(hlColor.value)
        val hover: Modifier = if (choosing != null) Modifier else
            Modifier.hoverReply(replyTarget)
        // Passes the adjusted item, the resolved content and every shared state holder on to the
        // row body; a new value for any of them reaches the row through this object.
        @Suppress("UNCHECKED_CAST")
        val rowContent: @Composable () -> Unit = rememberComposableLambda(328982826, true,
            ChatScreenItemRowContent(dragSelect, item, pickable, choosing, selecting, indent,
            foundWords, searchKey, messageContents, onOpenSession, forgetsHere, sessionId, client,
            chatItems, forgetting, session, forgetAuthor, replyTarget, askTarget, forwarding,
            controller, sourceTitle, toggleSelect, bubbleGroup, content, mediaFiles, assistantChat,
            latestReversed, scope, bottomFollow, userScrolled, latestHead, listState, highlightKey,
            openChatById, sessions, accountSettings, machines, memoryTraceShown, memoryTrace,
            memoryVotes, openMemory, phoneResults, reactionsByRow, reactionEmoji, agentName,
            lastKeyOfRow, shownRows, ui, seenKeys, appearReady, prefs, snackbar, workspaceOpen,
            activeOptionsKey, displayChat, host, buttonsByRow, speakingNow, scheduleOpen,
            scheduledHere, accountsState, genImages)) as @Composable () -> Unit
        // Hover reply is chained after the base modifier, so it applies to the whole swipeable
        // row.
        SwipeToReply(replySwipe, modifier.then(hover), rowContent)
    }
  }
}
