package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.IconButton
import kotlinx.serialization.json.JsonObject

/**
 * Menu entries for a person: delete always, block only for people who are not own assistants.
 */
@Composable
private fun ColumnScope.dropdownMenuContent(
    client: HappierClient,
    personId: String,
    menuOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    settings: State<JsonObject?>,
    confirmBlock: MutableState<Boolean>,
) {
    DropdownMenuItem(
        label = menuDeleteLabel,
        onClick = { menuOpen.value = false; confirmDelete.value = true },
        icon = menuDeleteIcon,
    )
    // Own assistants can't be blocked, so the block entry is only offered for other people.
    val isAssistant = OwnAssistants.bots(settings.value, client.sessions.value.values)[personId] != null
    if (!isAssistant) {
        DropdownMenuItem(
            label = menuBlockLabel,
            onClick = { menuOpen.value = false; confirmBlock.value = true },
            icon = menuBlockIcon,
        )
    }
}

@Composable
private fun RowScope.topBarActions(
    menuOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    client: HappierClient,
    personId: String,
    confirmDelete: MutableState<Boolean>,
    settings: State<JsonObject?>,
    confirmBlock: MutableState<Boolean>,
) {
    Box {
        // Disabled while busy, so no delete or block confirmation can be opened during a running
        // operation.
        IconButton(onClick = { menuOpen.value = true }, enabled = !busy.value, content = backIcon)
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            dropdownMenuContent(client, personId, menuOpen, confirmDelete, settings, confirmBlock)
        }
    }
}

/**
 * Lays out the scrolling body first and the top bar with its overflow menu above it.
 */
@Composable
private fun BoxWithConstraintsScope.profileContent(
    picture: ImageBitmap?, pull: PhotoPull, track: ProfileHeaderTrack,
    sharedMedia: @Composable ColumnScope.() -> Unit, name: String, status: String?,
    tabsAtTop: Boolean, onBack: () -> Unit, panel: Boolean, personId: String,
    client: HappierClient, muted: Boolean, onMute: () -> Unit, onPlay: () -> Unit,
    dark: Boolean, gallery: ProfileGallery, busy: MutableState<Boolean>,
    changed: PeopleKeys.Changed, mine: Boolean, checking: MutableState<Boolean>,
    settings: State<JsonObject?>, onOpenChat: (String) -> Unit,
    teamOpen: MutableState<Boolean>, handle: String?, claim: MutableState<String?>,
    confirmLink: MutableState<Boolean>, error: MutableState<String?>,
    menuOpen: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>,
) {
    // Measured width from the enclosing constraints, passed down for laying out the body.
    val width = maxWidth
    // Without a picture the pull is ignored and the photo stays fully closed (0f).
    val openFraction = if (picture != null) pull.open else 0f
    val bar = profileBarHeight()
    // True once the scrolled header has moved under the top bar.
    val overHeader = with(LocalDensity.current) { track.under(bar.toPx()) }

    // The pull's connection receives the body's nested scroll events, and the body's drawing is
    // clipped to this area.
    PeopleProfileBody(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .nestedScroll(pull.connection),
        sharedMedia,
        bar,
    ) {
        profileBodyContent(
            track = track, personId = personId, client = client,
            panel = panel, onBack = onBack, muted = muted, onMute = onMute, onPlay = onPlay,
            width = width, name = name, status = status, dark = dark,
            picture = picture, openFraction = openFraction, pull = pull,
            gallery = gallery, busy = busy, changed = changed, mine = mine,
            checking = checking, settings = settings, onOpenChat = onOpenChat,
            teamOpen = teamOpen, handle = handle, claim = claim,
            confirmLink = confirmLink, error = error,
        )
    }
    // Drawn after the body so the bar sits on top of it. The flag is true while tabs are pinned at
    // the top or the header has not yet scrolled under the bar.
    ProfileTopBar(
        name, status, tabsAtTop || !overHeader,
        onBack, panel, true,
    ) { topBarActions(menuOpen, busy, client, personId, confirmDelete, settings, confirmBlock) }
}

// Ends the lookup spinner whatever the lookup returned.
private fun onLookupDone(checking: MutableState<Boolean>): (String) -> Unit = {
    checking.value = false
}
