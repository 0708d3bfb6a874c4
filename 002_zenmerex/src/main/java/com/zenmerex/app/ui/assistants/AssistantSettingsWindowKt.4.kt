package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.LocalGlassState
import com.zenmerex.app.ui.common.twoColumns
import com.zenmerex.app.ui.memory.LocalMemoryNav
import com.zenmerex.app.ui.memory.MemoryNav
import dev.chrisbanes.haze.rememberHazeState

/**
 * Default is a no-op, so restart actions used outside this window do nothing unless a caller
 * provides its own handler.
 */
private val LocalAssistantRestart: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf<() -> Unit> { { } }
/**
 * Defaults to true; this window overrides it with the current column mode.
 */
private val LocalRestartInMenu: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// The settings window's content: glass, restart action and memory navigation provided to the
// whole tree, the panes laid out by the available width, and the restart and avatar sheets on top.
@Composable
private fun AssistantSettingsWindowContent(
    restartOpen: MutableState<Boolean>,
    nav: MemoryNav,
    client: HappierClient,
    state: AssistantSettingsState,
    cur: Assistants.Assistant,
    avatarOpen: MutableState<Boolean>,
    layout: WindowShape,
    a: Assistants.Assistant,
    searchEntries: List<*>,
    page: MutableState<AssistantPage>,
    query: MutableState<String>,
    openPage: (AssistantPage) -> Unit,
    session: SessionInfo,
    online: Boolean,
    machines: State<*>,
    searching: MutableState<Boolean>,
    onOpenApp: (String) -> Unit,
    onDismiss: () -> Unit,
    rights: RightsNavigation,
    startPage: AssistantPage?,
    prefs: AppPrefs,
    chat: ChatController,
) {
    val glass = rememberHazeState()
    CompositionLocalProvider(
        LocalGlassState provides glass,
        // Restart actions inside the window open the restart sheet
        LocalAssistantRestart provides {
            restartOpen.value = true
        },
        LocalMemoryNav provides nav,
    ) {
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // BoxWithConstraints content runs again when the width changes, so layout.wide follows the
        // current column mode.
        val wide = twoColumns(maxWidth)
        layout.wide = wide
        // Restart appears in the menu only in the two-column layout.
        CompositionLocalProvider(LocalRestartInMenu provides wide) {
            AssistantSettingsBody(
                wide, client, a, state, searchEntries, page, query, restartOpen, openPage, cur, session,
                online, machines, searching, onOpenApp, onDismiss, rights, layout, startPage, prefs, chat,
                avatarOpen,
            )
        }
    }
    }
    // Both sheets sit outside the providers above, so they see the default restart and memory-nav
    // locals rather than the window's. Each dismissal clears its own open flag.
    if (restartOpen.value) AssistantRestartSheet(client, state) { restartOpen.value = false }
    // The avatar comes from cur, not a.
    if (avatarOpen.value) AvatarSaveSheet(client, cur.name, cur.avatar, Assistants.avatarKey(cur.session)) { avatarOpen.value = false }
}
