package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import kotlinx.serialization.json.JsonObject

// Menu entries are keyed by the tab's enum name.
private fun inboxMenuLambda10(
    onTab: (InboxModel.Tab) -> Unit,
    it: String
) {
    // valueOf matches names exactly, case included; a key that is not a Tab constant name throws
    // IllegalArgumentException rather than leaving the tab unchanged.
    onTab(InboxModel.Tab.valueOf(it))
}
@Composable
private fun inboxMenuLambda2(
    model: InboxModel,
    tab: InboxModel.Tab,
    onTab: (InboxModel.Tab) -> Unit,
    modifier: Modifier
) {
    InboxMenu(model, tab, onTab, modifier)
}
@Composable
private fun failureRowLambda1(
    s: SessionInfo,
    settings: JsonObject,
    onOpen: (() -> Unit)?,
    onHide: () -> Unit
) {
    FailureRow(s, settings, onOpen, onHide)
}
@Composable
private fun decisionCardLambda3(
    s: SessionInfo,
    busy: String?,
    source: String,
    settings: JsonObject,
    onOpen: (() -> Unit)?,
    onAllow: (Any?) -> Unit,
    onDeny: (Any?) -> Unit,
    held: List<*>,
    senderName: (Any?) -> Any?,
    onHeld: (Any?, Any?) -> Unit
) {
    DecisionCard(s, busy, source, settings, onOpen, onAllow, onDeny, held, senderName, onHeld)
}

/** Index of the answer's type: -1 for no answer, 0 for Failed, 1 for Ok, 2 otherwise. */
private fun PeerHolds.Answer?.answerIndex() = when (this) {
    // Null is matched before the type checks so it keeps -1; any Answer that is neither Failed nor
    // Ok maps to 2.
    null -> -1
    is PeerHolds.Answer.Failed -> 0
    is PeerHolds.Answer.Ok -> 1
    else -> 2
}
