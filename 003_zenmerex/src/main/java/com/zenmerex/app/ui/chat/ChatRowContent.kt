/*
 * Draws one chat row from a bundle of state handed in whole, so the row needs no lookups of its
 * own. A full-width outer box joins the drag-selection gesture under the item's key. An inner box
 * indents the message content by the current indent. A search-hit flag is scoped to that content
 * through a composition local. When the row is pickable, a tinted overlay with a left-edge handle
 * covers it, and both write the shared selection state through toggleSelection and
 * dragHandleAction.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.RemoteFiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The class is itself a composable function type, so a caller invokes an instance just like a
 * composable lambda. Only dragSelect, item, pickable, choosing, selectingState, indentState,
 * foundWords and searchKey are read here. Every other field goes unchanged, in declaration order,
 * to FoundWordsContent, so adding or reordering a field means changing that call to match.
 */
private class ChatRowContent(
    private val dragSelect: DragSelect,
    private val item: ChatItem,
    private val pickable: Boolean,
    private val choosing: Set<String>?,
    private val selectingState: MutableState<Set<String>?>,
    private val indentState: State<Dp>,
    private val foundWords: List<SearchWords.Term>?,
    private val searchKey: String?,
    private val messageContents: SessionMessageContents,
    private val onOpenSession: ((String) -> Unit)?,
    private val forgetsHere: Boolean,
    private val sessionIdState: State<String?>,
    private val client: HappierClient,
    private val items: List<ChatItem>,
    private val forgettingState: MutableState<ChatForget.Ask?>,
    private val session: SessionInfo?,
    private val forgetAuthor: String?,
    private val onReply: (() -> Unit)?,
    private val onAsk: ((String) -> Unit)?,
    private val forwardingState: MutableState<ForwardRef?>,
    private val controller: ChatController,
    private val sourceTitle: String,
    private val onSelect: (() -> Unit)?,
    private val group: BubbleGroup,
    private val content: MessageContent?,
    private val mediaFiles: RemoteFiles,
    private val assistantChat: Boolean,
    private val latestReversedState: State<List<ChatItem>?>,
    private val scope: CoroutineScope,
    private val bottomFollow: ChatBottomFollow,
    private val userScrolledState: MutableState<Boolean?>,
    private val latestHeadState: State<Int?>,
    private val listState: LazyListState,
    private val highlightKeyState: MutableState<String?>,
    private val openChatById: (String) -> Unit,
    private val sessionsState: State<Map<String, SessionInfo?>?>,
    private val accountSettingsState: State<JsonObject?>,
    private val machinesState: State<Map<String, MachineInfo?>?>,
    private val memoryTraceShown: Boolean,
    private val memoryTrace: MemoryTraces.Settings?,
    private val memoryVotes: Map<String, MemoryTraces.Vote?>?,
    private val openMemory: () -> Unit,
    private val phoneResults: Map<String, PhoneActions.Result?>?,
    private val reactionsByRow: Map<String, List<Reaction?>?>?,
    private val reactionEmoji: EmojiKeyboardState,
    private val agentName: String?,
    private val lastKeyOfRow: Map<String?, String>?,
    private val shownRows: Map<String?, RawMessage>?,
    private val ui: ChatScreenUi?,
    private val seenKeys: Set<String>?,
    private val appearReadyState: MutableState<Boolean?>,
    private val prefs: AppPrefs,
    private val snackbar: SnackbarHostState,
    private val workspaceOpenState: MutableState<Boolean?>,
    private val activeOptionsKey: String?,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val buttonsByRow: Map<String, List<MessageButton?>?>?,
    private val speakingNow: Speaker.State?,
    private val scheduleOpenState: MutableState<Boolean?>,
    private val scheduledHereState: State<List<ScheduledItem?>?>,
    private val accountsState: State<ConnectedAccounts.State?>,
    private val genImagesState: State<List<HappierClient.FsEntry?>?>
) : @Composable () -> Unit {

    // Layout is an outer box that holds the content box and, when pickable, an overlay sibling.
    // Both children stack at the same origin, and the overlay is drawn last, so it sits on top.
    @Composable
    override fun invoke(){
        // Строка регистрируется в drag-выборе под своим ключом.
        Box(modifier = Modifier
            .fillMaxWidth()
            .dragSelectRow(dragSelect, item.key, selectable(item))) {
            // Reading indentState.value here, during composition, subscribes this row to indent
            // changes. When the indent changes, the row recomposes with the new start padding, and
            // the overlay below stays unindented.
            Box(modifier = Modifier.padding(start = indentState.value)) {
                // Найденные слова передаются только строке, совпавшей с поиском.
                CompositionLocalProvider(
                    LocalFoundWords provides (if (item.key == searchKey) {
                        // Only the row whose key equals searchKey gets the terms. For example,
                        // with searchKey "a7", the row keyed "a7" sees foundWords and every other
                        // row sees nothing.
                        foundWords
                    } else {
                        // Providing null, rather than skipping the provider, hides any terms an
                        // enclosing provider may have set, so non-matching rows never inherit
                        // another row's hits.
                        null
                    })
                ) { FoundWordsContent(item, messageContents, onOpenSession, forgetsHere, sessionIdState, client, items, forgettingState, session, forgetAuthor, onReply, onAsk, forwardingState, controller, sourceTitle, onSelect, group, content, mediaFiles, assistantChat, latestReversedState, scope, bottomFollow, userScrolledState, latestHeadState, listState, highlightKeyState, openChatById, sessionsState, accountSettingsState, machinesState, memoryTraceShown, memoryTrace, memoryVotes, openMemory, phoneResults, reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, seenKeys, appearReadyState, prefs, snackbar, workspaceOpenState, activeOptionsKey, displayChat, host, buttonsByRow, speakingNow, scheduleOpenState, scheduledHereState, accountsState, genImagesState) }
            }
            // When pickable is false, no overlay or handle is composed, so taps and drags go
            // straight to the message content.
            if (pickable) {
                // A null choosing set counts as empty, so every row shows unselected until a
                // selection exists. The tint and mark come from this parameter, while taps write
                // to selectingState.
                val selected: Boolean = (choosing ?: emptySet<String?>()).contains(item.key)
                // Оверлей выбора поверх всей строки: тап отмечает или снимает отметку.
                val background: Color = if (selected) {
                    // The tint is the theme primary color at 8% alpha, which marks the row while
                    // keeping the message readable through it. When the row is unselected, the
                    // overlay is fully transparent but still catches taps.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                } else {
                    Color.Transparent
                }
                // These strings become the click label that accessibility services announce. They
                // name the action a tap will take, so they flip with the selected state.
                val toggleLabel: String = if (selected) {
                    "Снять выбор"
                } else {
                    "Выбрать"
                }
                // matchParentSize sizes the overlay to the outer box after the content is
                // measured, so the overlay never changes the row's height. Because it is drawn on
                // top, taps in pick mode reach its clickable first. toggleSelection receives the
                // item and the mutable state, so the new set is written there instead of to
                // choosing.
                Box(modifier = Modifier
                    .matchParentSize()
                    .background(background)
                    .clickable(
                        onClickLabel = toggleLabel,
                        onClick = { toggleSelection(item, selectingState) }
                    )) {
                    // Ручка шириной 48dp у левого края для протягивания выбора.
                    Box(modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(48.dp)
                        .fillMaxHeight()
                        .dragSelectHandle(dragSelect, item.key) { dragHandleAction(item, selectingState) }) { SelectionMark(selected = selected, modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 12.dp)) }
                }
            }
        }
    }
}
