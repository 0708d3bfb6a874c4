/*
 * Renders one person's profile page. It collects the people cards, the account settings and our
 * own card from the client as state, derives this person's key changes and whether they are our
 * assistant, and runs an effect that looks up the claim a friend holds for our key. Flags for the
 * menu, busy, error, the sheets and the three confirmations are created here and handed to
 * pageContent, which draws the page and sets them. This function then shows the matching sheet or
 * dialog while a flag is true.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.assistants.TeamContextsSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.theme.LocalAppTokens

@Composable
fun PersonProfilePage(
    client: HappierClient,
    personId: String,
    name: String,
    handle: String?,
    sessionId: String,
    status: String,
    muted: Boolean,
    onMute: () -> Unit,
    onBack: () -> Unit,
    onGone: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)? = null,
    tabsAtTop: Boolean = false,
    panel: Boolean = false,
    onPlay: (() -> Unit)? = null,
) {
    // This scope is handed to the link, delete and block confirm buttons so their work runs in
    // coroutines tied to this composable.
    val scope = rememberCoroutineScope()
    // Each confirm flag shows its dialog while true, and dismissing the dialog sets it back to
    // false.
    val menu = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val confirmLink = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val cards by client.peopleCards.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val myCard by client.myPeopleCard.collectAsState()

    // Key changes are recomputed only when the person, the cards or the settings change, and hold
    // null when this person has none.
    val changed = remember(personId, cards, settings) { client.peopleKeyChanges()[personId] }
    // Ownership is judged from the settings, the person id and the directory's key for that id,
    // which may be null. It is also recomputed when our card changes.
    val mine = remember(personId, cards, settings, myCard) {
        People.isMyAssistant(settings, personId, client.peopleDirectory().keyOf[personId])
    }
    val teamOpen = remember { mutableStateOf(false) }
    // Claim this friend holds for our key; null when there is none or the lookup fails.
    val claim = remember(personId) { mutableStateOf<String?>(null) }
    // The chat's seq is null when the session is missing. It is used only as an effect key, so
    // activity in the chat re-runs the claim lookup.
    val chatSeq = client.sessions.collectAsState().value[sessionId]?.seq
    // Re-checks the claim when the person, our key, ownership or the chat changes.
    LaunchedEffect(personId, myCard?.key, mine, chatSeq) {
        // For our own assistants, or when our card has no key, the effect returns early and the
        // claim keeps its last value.
        if (mine) return@LaunchedEffect
        val key = myCard?.key ?: return@LaunchedEffect
        // Only an entry with this id and the Friend relation is asked. With no match the claim
        // becomes null, and an exception from either call also becomes null through getOrNull.
        claim.value = runCatching {
            client.friends().firstOrNull { it.id == personId && it.relation == People.Relation.Friend }
                ?.let { client.myAssistantClaimIn(it, key) }
        }.getOrNull()
    }

    val (gallery, picture) = rememberPersonPhotos(client, personId)
    // Back leaves the profile; the photo handler below takes it first while the photo is open.
    BackHandler(onBack = onBack)
    // The photo pull only works once a picture is loaded.
    val pull = rememberPhotoPull()
    pull.enabled = picture != null
    BackHandler(pull.open > 0f) { pull.close() }

    // When there are no tokens, the page is treated as light.
    val dark = LocalAppTokens.current?.dark == true
    val track = rememberProfileHeaderTrack()
    BoxWithConstraints(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).underBar(track),
    ) {
        // Every state holder is passed down, so the page content can flip the flags that open the
        // sheets and dialogs below.
        pageContent(
            picture, pull, track, sharedMedia, name, status, tabsAtTop, onBack, panel, personId, client, muted,
            onMute, onPlay, dark, gallery, busy, changed, mine, checking, settings, onOpenChat, teamOpen, handle,
            claim, confirmLink, error, menu, confirmDelete, confirmBlock,
        )
    }
    if (teamOpen.value) {
        // The sheet appears only when the bots map has an entry for this person. Otherwise nothing
        // is drawn even though teamOpen is true.
        OwnAssistants.bots(settings, client.sessions.value.values)[personId]?.let {
            TeamContextsSheet(client, it) { teamOpen.value = false }
        }
    }
    // Both the close callback and the result callback only clear the flag, and the result value is
    // ignored.
    if (checking.value) AddFriendSheet(client, { checking.value = false }, { _ -> checking.value = false })
    if (confirmLink.value) AlertDialog(
        onDismissRequest = { confirmLink.value = false },
        confirmButton = { linkDialogContent(scope, client, personId, claim, confirmLink, busy, error) },
        dismissButton = { cancelButton(confirmLink) },
        title = { linkTitle(name) },
        text = { linkText() },
    )
    // Delete acts on the session id while block acts on the person id and name, and both confirm
    // buttons also receive onGone.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = { deleteDialogContent(scope, onGone, client, sessionId, confirmDelete, busy, error) },
        dismissButton = { cancelButton(confirmDelete) },
        title = { deleteTitle() },
        text = { deleteText(name) },
        destructive = true,
    )
    if (confirmBlock.value) AlertDialog(
        onDismissRequest = { confirmBlock.value = false },
        confirmButton = { blockDialogContent(scope, onGone, client, personId, name, confirmBlock, busy, error) },
        dismissButton = { cancelButton(confirmBlock) },
        title = { blockTitle(name) },
        text = { blockText() },
        destructive = true,
    )
    // Full-screen photo viewer over the whole profile.
    if (pull.full) ProfilePhotosViewer(gallery.urls, gallery.index, name, { pull.full = false })
}
