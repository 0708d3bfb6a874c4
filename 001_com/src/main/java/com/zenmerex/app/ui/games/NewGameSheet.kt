package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.games.tables.TableStart

@Composable
fun NewGameSheet(
    client: HappierClient,
    ask: NewGameAsk,
    onDismiss: () -> Unit,
    onAsk: ((NewGameAsk) -> Unit)? = {},
    onSideSet: (() -> Unit)? = {},
    onLook: (() -> Unit)? = {},
    onTable: ((TableStart) -> Unit)? = {},
    onFriend: ((GameKind) -> Unit)? = null,
    onStart: (GameKind, GamePlayer, Side) -> Unit,
) {
    // A table game gets its own setup sheet.
    if (ask.table != null) {
        val tableKind = ask.table
        AdaptiveSheet(onDismiss = onDismiss, fullHeight = false) {
            askSheetContent(client, ask, tableKind, onAsk, onSideSet, onLook, onTable, this)
        }
        // Returning here keeps the regular sheet and the model sheet out of a table game.
        return
    }
    val sessionMap by client.sessions.collectAsState()
    val settingsJson by client.accountSettings.collectAsState()
    // Rebuilt only when sessions or account settings change.
    val assistants = remember(sessionMap, settingsJson) {
        Assistants.list(sessionMap.values, settingsJson)
    }
    val kind = ask.kind
    // Picked once, on first composition: the requested assistant, else the first listed assistant,
    // else the friend option when onFriend is given, else null. Later changes to the list do not
    // reset it.
    var who by remember {
        mutableStateOf(
            ask.assistant
                ?: assistants.firstOrNull()?.let { Assistants.avatarKey(it.session) }
                ?: if (onFriend != null) FRIEND else null
        )
    }
    var color by remember { mutableStateOf(ask.side ?: Side.White) }
    var models by remember { mutableStateOf(false) }
    // Null when the friend option is chosen or the key matches no listed assistant.
    val assistant = assistants.firstOrNull { Assistants.avatarKey(it.session) == who }
    val prefs = GameSettings.of(settingsJson)

    AdaptiveSheet(onDismiss = onDismiss, fullHeight = false) {
        chosenSheetContent(assistants, onFriend, assistant, kind, prefs, client, onStart, who, { value -> who = value }, models, { value -> models = value }, color, { value -> color = value }, this)
    }

    // The model sheet opens only for an agent opponent. The delegated who cannot be smart-cast,
    // hence the !!.
    if (models && assistant != null && who != null) {
        GameModelSheet(client, assistant, who!!, remember { { models = false } })
    }
}

private const val ENGINES_RPC = "zenmerex.games.engines"

/** The sentinel "assistant" key meaning a human opponent instead of an agent. */
private const val FRIEND = "@friend"
