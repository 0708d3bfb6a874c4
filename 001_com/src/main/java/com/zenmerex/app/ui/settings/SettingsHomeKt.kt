package com.zenmerex.app.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.ui.theme.LocalExtraColors
import kotlinx.serialization.json.JsonObject

/** The online pulse — success when up, the quiet outline when asleep. */
@Composable
fun onlineColor(on: Boolean) =
    if (on) LocalExtraColors.current.success else MaterialTheme.colorScheme.outlineVariant

// Readers for the state delegates of the profile card, the premium badge, the limits tile and the AI tiles.

private fun profileCardProfile(delegate: State<People.Profile>): People.Profile = delegate.value

private fun myBadgePremium(delegate: State<Premium.State>): Premium.State = delegate.value

private fun limitsTileState(delegate: State<ConnectedAccounts.State>): ConnectedAccounts.State = delegate.value

private fun limitsTileSessions(delegate: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = delegate.value

// The latest time any of a card's accounts' sessions ran; 0 when none matches.
private fun limitRingsUsedAt(sessions: Collection<SessionInfo>, state: ConnectedAccounts.State, c: LimitCards.Card): Long = sessions.filter { s ->
    s.agent?.id == c.agentId &&
        (c.account?.let { a ->
            val accountOfSession = ConnectedAccounts.accountOfSession(state, s.metadata)
            // A card with an account counts a session only when the session's metadata resolves to
            // that same account key. The elvis branch runs only for cards with no account. There,
            // only computer-login cards count, and only sessions that carry no account choice and
            // ran on one of the card's machines.
            accountOfSession?.key == a.key
        } ?: (c.kind == LimitCards.Kind.ComputerLogin &&
            ConnectedAccounts.choiceOfSession(s.metadata) == null &&
            s.machineId in c.machines))
}.maxOfOrNull { maxOf(it.updatedAt, it.thinkingAt ?: 0L) } ?: 0L

private fun aiTilesSessions(delegate: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = delegate.value

private fun aiTilesSettings(delegate: State<JsonObject>): JsonObject = delegate.value

private fun aiTilesMachines(delegate: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = delegate.value
