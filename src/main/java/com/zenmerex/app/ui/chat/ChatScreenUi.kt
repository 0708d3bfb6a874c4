package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.assistants.AssistantPage

// The screen's local UI state: every transient sheet/panel flag and the small pieces of in-flight form
// state. Pure presentation state, no business logic here.
@Stable
class ChatScreenUi {
    var switchAsk by mutableStateOf<AccountSwitchAsk?>(null)
    /**
     * Backed by mutableIntStateOf, so the counter stays an unboxed Int and every change recomposes
     * its readers. It starts at 0.
     */
    var holdTick by mutableIntStateOf(0)
    var editingScheduled by mutableStateOf<ScheduledItem?>(null)
    /**
     * The edit and removal targets start null. A non-null value carries the item itself, so these
     * sheets need no separate open flag.
     */
    var removingScheduled by mutableStateOf<ScheduledItem?>(null)
    var removingPending by mutableStateOf<PendingItem?>(null)
    var paramsOpen by mutableStateOf(false)
    var voiceOpen by mutableStateOf(false)
    var trustOpen by mutableStateOf(false)
    var reactorsOf by mutableStateOf<List<Reaction>?>(null)
    var queueOpen by mutableStateOf(false)
    var attachOpen by mutableStateOf(false)
    var dirOpen by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    var renameOpen by mutableStateOf(false)

    /** Assistant status sheet. */
    var portraitOpen by mutableStateOf(false)
    var assistantSettingsOpen by mutableStateOf(false)
    var assistantSettingsPage by mutableStateOf<AssistantPage?>(null)
    var characterAsked by mutableStateOf(false)
    var infoOpen by mutableStateOf(false)
    var profileNotifyOpen by mutableStateOf(false)
    var profileFileRound by mutableIntStateOf(0)
    /**
     * Starts null. There is no separate flag, so the held Long is the only pending value.
     */
    var confirmRollback by mutableStateOf<Long?>(null)
    var signIn by mutableStateOf<TerminalLaunch?>(null)
    // Navigator task session sheet.
    var navigatorOpen by mutableStateOf(false)

    // Goal-driven execution sheet.
    var goalOpen by mutableStateOf(false)

    /** Multi-assistant swarm run sheet. */
    var delegateOpen by mutableStateOf(false)

    var exportOpen by mutableStateOf(false)
    /**
     * Kept apart from exportOpen so the two can change independently.
     */
    var exporting by mutableStateOf(false)
    var dropHover by mutableStateOf<FileDrop.State?>(null)

    /** Asks to roll the chat back to [seq]. */
    fun openRewind(seq: Long) {
        confirmRollback = seq
    }
}
