/*
 * Shows another person's profile as a Compose page: a header picture that can be pulled open into
 * a photo, a top bar, cards about the person, and a menu that deletes the chat or blocks or
 * unblocks the person. PersonProfilePage creates all the page's MutableState flags (busy, error,
 * menu and dialog flags, claim) and passes them down through profileContent to profileBodyContent
 * and topBarActions, so rows, menu entries and dialogs all change the same objects. Actions go
 * through small helpers that set busy, clear error, launch a coroutine and write any failure text
 * into error. ProfileHeaderTrack gets window positions from the underBar and headerEdge modifiers,
 * and profileContent uses them to decide whether the top bar is drawn solid.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.TeamContextsSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.IconButton
import kotlinx.serialization.json.JsonObject
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.Tune
import com.zenmerex.app.core.assistants.Assistants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.games.PersonGamesBlock

// ── Публичные экраны ────────────────────────────────────────────────────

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
    // This scope launches the dialog actions (link, delete, block), so that work is cancelled if
    // the page leaves composition.
    val scope = rememberCoroutineScope()
    // The flags below are created once per page and shared by reference with every child that
    // reads or flips them; busy disables the menu and mute buttons and makes the key and link rows
    // ignore taps.
    val menu = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val confirmLink = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // These three flows are collected as state, so any update recomposes the page and re-runs the
    // remember blocks keyed on them.
    val cards by client.peopleCards.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val myCard by client.myPeopleCard.collectAsState()

    // Key changes are recomputed only when the person, the cards or the settings change, and hold
    // null when this person has none.
    val changed = remember(personId, cards, settings) { client.peopleKeyChanges()[personId] }
    // myCard is a key here as well, so ownership is checked again whenever the user's own card
    // changes, not only when cards or settings do.
    val mine = remember(personId, cards, settings, myCard) {
        People.isMyAssistant(settings, personId, client.peopleDirectory().keyOf[personId])
    }
    // Opens the team sheet below; it is set only from the own-assistant row.
    val teamOpen = remember { mutableStateOf(false) }
    // Claim this friend holds for our key; null when there is none or the lookup fails.
    val claim = remember(personId) { mutableStateOf<String?>(null) }
    // Reading this chat's seq makes it an effect key, so each new message in the session triggers
    // a fresh claim lookup.
    val chatSeq = client.sessions.collectAsState().value[sessionId]?.seq
    // Re-checks the claim when the person, our key, ownership or the chat changes.
    LaunchedEffect(personId, myCard?.key, mine, chatSeq) {
        // No claim is needed for a person who is already the user's assistant, and without the
        // user's own key there is nothing to look up, so claim keeps its last value in both cases.
        if (mine) return@LaunchedEffect
        val key = myCard?.key ?: return@LaunchedEffect
        // Only a friend entry with the same id and a Friend relation is asked for a claim; no such
        // friend gives null, and any thrown error is turned into null by getOrNull.
        claim.value = runCatching {
            client.friends().firstOrNull { it.id == personId && it.relation == People.Relation.Friend }
                ?.let { client.myAssistantClaimIn(it, key) }
        }.getOrNull()
    }

    // gallery gives the photo urls, index and count for the counter and viewer; picture is the
    // bitmap shown in the header, or null before it is loaded.
    val (gallery, picture) = rememberPersonPhotos(client, personId)
    // Back leaves the profile; the photo handler below takes it first while the photo is open.
    BackHandler(onBack = onBack)
    // The photo pull only works once a picture is loaded.
    val pull = rememberPhotoPull()
    // Set again on every recomposition, so the pull turns off again if the picture becomes null.
    pull.enabled = picture != null
    // This handler is enabled only while the photo is at least partly open, and it closes the
    // photo instead of leaving the page.
    BackHandler(pull.open > 0f) { pull.close() }

    // Missing theme tokens count as light, so the header uses the tone's light colour.
    val dark = LocalAppTokens.current?.dark == true
    val track = rememberProfileHeaderTrack()
    // BoxWithConstraints provides the maxWidth that profileContent uses as the photo's full size,
    // and underBar records the page's top edge in track.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).underBar(track),
    ) {
        profileContent(
            picture, pull, track, sharedMedia, name, status, tabsAtTop, onBack, panel, personId, client, muted,
            onMute, onPlay, dark, gallery, busy, changed, mine, checking, settings, onOpenChat, teamOpen, handle,
            claim, confirmLink, error, menu, confirmDelete, confirmBlock,
        )
    }
    // The sheet appears only if the person maps to one of the user's own bots; for anyone else the
    // flag can be true and nothing is shown.
    if (teamOpen.value) {
        OwnAssistants.bots(settings, client.sessions.value.values)[personId]?.let {
            TeamContextsSheet(client, it) { teamOpen.value = false }
        }
    }
    // Both the dismiss and the result callback only clear checking, so the sheet closes whatever
    // the check returned.
    if (checking.value) AddFriendSheet(client, { checking.value = false }, { _ -> checking.value = false })
    // Each of the three dialogs is shown while its own flag is true, and cancelButton closes it by
    // setting that same flag back to false.
    if (confirmLink.value) AlertDialog(
        onDismissRequest = { confirmLink.value = false },
        confirmButton = { linkDialogContent(scope, client, personId, claim, confirmLink, busy, error) },
        dismissButton = { cancelButton(confirmLink) },
        title = { linkTitle(name) },
        text = { linkText() },
    )
    // Deleting removes only the chat session; on success onGone lets the caller leave the page.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = { deleteDialogContent(scope, onGone, client, sessionId, confirmDelete, busy, error) },
        dismissButton = { cancelButton(confirmDelete) },
        title = { deleteTitle() },
        text = { deleteText(name) },
        destructive = true,
    )
    // Blocking also ends with onGone on success, while unblocking from the menu keeps the page
    // open.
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

/** Общий прогон действия: «занят» на время, при успехе — onGone, ошибка — в error. */
private fun personProfilePageRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onGone: () -> Unit,
    block: suspend () -> Unit
) {
    // busy and error are set before the launch, so the UI shows the running state in the same
    // frame as the tap.
    busy.value = true
    error.value = null
    // onGone runs only when block finishes without throwing; on a failure the page stays and the
    // error text is shown under the cards.
    scope.launch {
        runCatching { block() }
            .onSuccess { onGone() }
            .onFailure { error.value = ErrorText.of(it, "Не получилось") }
        // busy is cleared after both outcomes, which re-enables the menu and mute buttons.
        busy.value = false
    }
}

/** «Разблокировать»: the person may ask and write again; the page stays open. */
private fun personProfilePageUnblock(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: HappierClient,
    personId: String,
) {
    // Same busy and error handling as personProfilePageRun, but no onGone, so the profile stays
    // open after unblocking.
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { unblockPersonAction(client, personId) }.onFailure { error.value = ErrorText.of(it, "Не получилось") }
        busy.value = false
    }
}

/** Привязка ассистента к человеку по введённому подтверждению. */
private fun personProfilePageLink(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: HappierClient,
    personId: String,
    claim: MutableState<String?>
) {
    // Failure text here differs from the other actions ("Не получилось подтвердить").
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            // claim is read when the coroutine runs, not when the dialog opened, so the latest
            // looked-up claim is sent; it may be null.
            val claimValue = claim.value
            client.linkMyAssistant(personId, claim = claimValue)
        }.onFailure { error.value = ErrorText.of(it, "Не получилось подтвердить") }
        busy.value = false
    }
}

/**
 * Menu entries for a person: delete always, block (unblock once blocked) only for people who are
 * not own assistants.
 */
@Composable
private fun ColumnScope.dropdownMenuContent(
    client: HappierClient,
    personId: String,
    menuOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    settings: JsonObject?,
    confirmBlock: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Delete is offered for every person, own assistants included.
    DropdownMenuItem(
        label = menuDeleteLabel,
        onClick = { menuOpen.value = false; confirmDelete.value = true },
        icon = menuDeleteIcon,
    )
    // Own assistants can't be blocked, so the block entry is only offered for other people.
    val isAssistant = OwnAssistants.bots(settings, client.sessions.value.values)[personId] != null
    // Three cases: an own assistant gets no block entry at all; a blocked other person gets
    // Unblock, which runs at once without a dialog; an unblocked other person gets Block, which
    // opens the confirmation first.
    if (!isAssistant && personId in People.blocked(settings)) {
        DropdownMenuItem(
            label = menuUnblockLabel,
            onClick = { menuOpen.value = false; personProfilePageUnblock(scope, busy, error, client, personId) },
            icon = menuBlockIcon,
        )
    } else if (!isAssistant) {
        DropdownMenuItem(
            label = menuBlockLabel,
            onClick = { menuOpen.value = false; confirmBlock.value = true },
            icon = menuBlockIcon,
        )
    }
}

/**
 * The overflow button and its dropdown at the end of the top bar; the button is disabled while an
 * action runs, so no second action can start.
 */
@Composable
private fun RowScope.topBarActions(
    menuOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    client: HappierClient,
    personId: String,
    confirmDelete: MutableState<Boolean>,
    settings: JsonObject?,
    confirmBlock: MutableState<Boolean>,
    scope: CoroutineScope,
    error: MutableState<String?>,
) {
    Box {
        // backIcon draws the MoreVert "Ещё" icon, not a back arrow.
        IconButton(onClick = { menuOpen.value = true }, enabled = !busy.value, content = backIcon)
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            dropdownMenuContent(client, personId, menuOpen, confirmDelete, settings, confirmBlock, scope, busy, error)
        }
    }
}

/**
 * Lays out the scrolling body and the top bar above it in one BoxWithConstraints and decides
 * whether the bar is solid.
 */
@Composable
private fun BoxWithConstraintsScope.profileContent(
    picture: ImageBitmap?, pull: PhotoPull, track: ProfileHeaderTrack,
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)?, name: String, status: String?,
    tabsAtTop: Boolean, onBack: () -> Unit, panel: Boolean, personId: String,
    client: HappierClient, muted: Boolean, onMute: () -> Unit, onPlay: (() -> Unit)?,
    dark: Boolean, gallery: ProfileGallery, busy: MutableState<Boolean>,
    changed: PeopleKeys.Changed?, mine: Boolean, checking: MutableState<Boolean>,
    settings: JsonObject?, onOpenChat: ((String) -> Unit)?,
    teamOpen: MutableState<Boolean>, handle: String?, claim: MutableState<String?>,
    confirmLink: MutableState<Boolean>, error: MutableState<String?>,
    menuOpen: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>,
) {
    // The available width is the size the header grows to when the photo is fully open.
    val width = maxWidth
    // Without a loaded picture the header is treated as closed, whatever the pull's state.
    val openFraction = if (picture != null) pull.open else 0f
    // One bar height is used for the bar, the header padding, the counter offset and the
    // shared-media spacer.
    val bar = profileBarHeight()
    // True once the scrolled header has moved under the top bar.
    val overHeader = with(LocalDensity.current) { track.under(bar.toPx()) }

    // clipToBounds keeps the growing header inside the page, and the pull's nested-scroll
    // connection is attached to the scrolling column.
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
    // The bar is solid, with name and status, when tabs are at the top or the header has not yet
    // moved under the bar; the menu gets its own coroutine scope remembered inside the bar.
    ProfileTopBar(
        name, status, tabsAtTop || !overHeader,
        onBack, panel, true,
    ) { topBarActions(menuOpen, busy, client, personId, confirmDelete, settings, confirmBlock, rememberCoroutineScope(), error) }
}

// Ends the lookup spinner whatever the lookup returned.
private fun onLookupDone(checking: MutableState<Boolean>): (String) -> Unit = {
    checking.value = false
}

/**
 * Confirm button of the link dialog: closes the dialog and starts linking.
 */
@Composable
private fun linkDialogContent(
    scope: CoroutineScope,
    client: HappierClient,
    personId: String,
    claim: MutableState<String?>,
    confirmLink: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The dialog is closed before linking starts, so busy and error show on the page and not in
    // the dialog.
    val lambdaResult = remember(scope, client, personId, claim) {
        {
            PersonProfilePageLambda25(confirmLink, false)
            personProfilePageLink(scope, busy, error, client, personId, claim)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Подтвердить") },
    )
}

/**
 * Dismiss button of the link dialog.
 */
@Composable
private fun cancelButton(confirmLink: MutableState<Boolean>) {
    // Sets whichever flag it is given to false, so it serves as the dismiss button of the link,
    // delete and block dialogs alike.
    val lambdaResult = remember {
        {
            PersonProfilePageLambda25(confirmLink, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Отмена") },
    )
}

/**
 * Title of the link dialog.
 */
@Composable
private fun linkTitle(name: String) {
    // The person's name is followed by " — ваш ассистент?".
    AppText(
        text = (name + " — ваш ассистент?"),
    )
}

// Closes the delete dialog and removes the chat session.
private fun confirmDeleteChat(
    confirmDelete: MutableState<Boolean>,
    client: HappierClient,
    sessionId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onGone: () -> Unit
) {
    // The dialog is closed first, then the deletion is launched; onGone runs only if it succeeds.
    PersonProfilePageLambda14(confirmDelete, false)
    // The block is built at click time from the current client and sessionId, then handed to
    // personProfilePageRun with busy, error and onGone.
    personProfilePageRun(scope, busy, error, onGone, personProfilePageBlock13(client, sessionId))
}

/**
 * Confirm button of the delete dialog.
 */
@Composable
private fun deleteDialogContent(
    scope: CoroutineScope,
    onGone: () -> Unit,
    client: HappierClient,
    sessionId: String,
    confirmDelete: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The click lambda is remembered and rebuilt only when scope, onGone, client or sessionId
    // change.
    val lambdaResult = remember(scope, onGone, client, sessionId) {
        {
            confirmDeleteChat(confirmDelete, client, sessionId, scope, busy, error, onGone)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Удалить") },
    )
}

/**
 * Dismiss button of the delete dialog.
 */
@Composable
private fun PersonProfilePageLambda45(confirmDelete: MutableState<Boolean>) {
    val lambdaResult = remember {
        {
            PersonProfilePageLambda14(confirmDelete, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Отмена") },
    )
}

/**
 * Text of the delete dialog.
 */
@Composable
private fun deleteText(name: String) {
    // Tells the user the chat is removed only on their side and comes back with a new message.
    AppText(
        text = ("Чат уберётся только у вас, у " + name + " он останется. Новое сообщение вернёт его."),
    )
}

// Closes the block dialog and blocks the person.
private fun confirmBlockPerson(
    confirmBlock: MutableState<Boolean>,
    client: HappierClient,
    personId: String,
    name: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onGone: () -> Unit
) {
    // Same order as for delete: close the dialog, then run the block with busy, error and onGone.
    PersonProfilePageLambda11(confirmBlock, false)
    personProfilePageRun(scope, busy, error, onGone, personProfilePageBlock17(client, personId, name))
}

/**
 * Confirm button of the block dialog.
 */
@Composable
private fun blockDialogContent(
    scope: CoroutineScope,
    onGone: () -> Unit,
    client: HappierClient,
    personId: String,
    name: String,
    confirmBlock: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Remembered per scope, onGone, client, person and name, since the block call takes the name
    // as well.
    val lambdaResult = remember(scope, onGone, client, personId, name) {
        {
            confirmBlockPerson(confirmBlock, client, personId, name, scope, busy, error, onGone)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Заблокировать") },
    )
}

/**
 * Dismiss button of the block dialog.
 */
@Composable
private fun PersonProfilePageLambda49(confirmBlock: MutableState<Boolean>) {
    val lambdaResult = remember {
        {
            PersonProfilePageLambda11(confirmBlock, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = { AppText("Отмена") },
    )
}

/**
 * Title of the block dialog.
 */
@Composable
private fun blockTitle(name: String) {
    // The name is placed between "Заблокировать " and "?".
    AppText(
        text = ("Заблокировать " + name + "?"),
    )
}

/**
 * The warning row for a changed key; tapping it opens the key check unless an action is already
 * running.
 */
@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_0(
    busy: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    PeopleItemRow("Ключ защиты изменился", Icons.Outlined.GppMaybe, color = RowColors.Red, description = "Сервер показывает другой ключ, чем раньше") {
        personProfilePageLambda35_1_4_0_0(busy, checking)
    }
}

/**
 * Rows shown when the person is one of the user's own assistants.
 */
@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_2(
    onOpenChat: ((String) -> Unit)?,
    own: Assistants.Assistant,
    teamOpen: MutableState<Boolean>,
) {
    // The chat row appears only when the caller supplies onOpenChat, and it opens the assistant's
    // own session id.
    if (onOpenChat != null) {
        PeopleItemRow("Открыть чат с ${own.name}", Icons.Outlined.AutoAwesome, color = RowColors.Violet, description = "Ваш личный разговор", onClick = { onOpenChat(own.session.id) })
    }
    // Opens TeamContextsSheet through teamOpen in PersonProfilePage.
    PeopleItemRow("С другими людьми", Icons.Outlined.Tune, color = RowColors.Blue, description = "Что ${own.name} знает и может в личке и в группах", onClick = { personProfilePageLambda28(teamOpen, true) })
}

@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_3(handle: String?) {
    // A missing handle is shown as a dash so the row keeps its height.
    PeopleInfoRow(handle ?: "—", "Имя пользователя")
}

/**
 * The link row: a plain label once the person is confirmed as the user's assistant, otherwise a
 * tappable offer that opens the confirmation.
 */
@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_4(
    mine: Boolean,
    busy: MutableState<Boolean>,
    confirmLink: MutableState<Boolean>,
) {
    // The confirmed row has no onClick, so it cannot be tapped.
    if (mine) {
        PeopleItemRow("Мой ассистент", Icons.Outlined.AutoAwesome, color = RowColors.Green, description = "Подтверждено вами: в группах он подписан вашим именем")
    } else {
        // Taps are ignored while another operation is in progress
        PeopleItemRow("Это мой ассистент", Icons.Outlined.AutoAwesome, color = RowColors.Blue, description = "Бот вашего ассистента: подтвердите, и в группах он будет подписан вашим именем", onClick = {
            if (!personProfilePageLambda4(busy)) {
                // Only opens the dialog; linking starts when the user confirms there.
                personProfilePageLambda25(confirmLink, true)
            }
        })
    }
}

/** Opens or closes the block confirmation. */
private fun PersonProfilePageLambda11(confirmBlock: MutableState<Boolean>, shown: Boolean) {
    // Used both to close the block dialog when it is confirmed and by the block dialog's cancel
    // path.
    confirmBlock.value = shown
}

/** Opens or closes the delete-chat confirmation. */
private fun PersonProfilePageLambda14(confirmDelete: MutableState<Boolean>, shown: Boolean) {
    // Called with false by confirmDeleteChat before the deletion starts.
    confirmDelete.value = shown
}

/** Opens or closes the «this is my assistant» confirmation. */
private fun PersonProfilePageLambda25(confirmLink: MutableState<Boolean>, shown: Boolean) {
    // cancelButton calls this for all three dialogs, so it clears whatever flag it is passed.
    confirmLink.value = shown
}

/** Same as [PersonProfilePageLambda25], as the rows call it. */
private fun personProfilePageLambda25(confirmLink: MutableState<Boolean>, shown: Boolean) = PersonProfilePageLambda25(confirmLink, shown)

/** Opens the assistant's team profile. */
private fun personProfilePageLambda28(teamOpen: MutableState<Boolean>, open: Boolean) {
    // Called with true from the team row; the sheet's dismiss sets the flag back to false
    // directly.
    teamOpen.value = open
}

/** Whether an action of the page is running. */
private fun personProfilePageLambda4(busy: MutableState<Boolean>): Boolean = busy.value

/** The work of «Удалить чат»: the chat with this person goes from the list. */
private fun personProfilePageBlock13(client: HappierClient, sessionId: String): suspend () -> Unit = PeopleProfileDeleteChat(client, sessionId)

/** The work of «Заблокировать»: the person is blocked under [name]. */
private fun personProfilePageBlock17(client: HappierClient, personId: String, name: String): suspend () -> Unit = PeopleProfileBlock(client, personId, name)

/** The changed-key row: opens the key check unless an action is running. */
private fun personProfilePageLambda35_1_4_0_0(busy: MutableState<Boolean>, checking: MutableState<Boolean>) {
    // A tap while busy does nothing, so the check sheet cannot open over a running action.
    if (!busy.value) checking.value = true
}

/** Where the page and its header picture lie, for the top bar. */
@Composable
private fun rememberProfileHeaderTrack(): ProfileHeaderTrack = remember { ProfileHeaderTrack() }

/** Records the page's top edge in [track]. */
private fun Modifier.underBar(track: ProfileHeaderTrack): Modifier =
    onGloballyPositioned { track.pageTop = it.positionInWindow().y }

/** Records the header picture's bottom edge in [track]. */
private fun Modifier.headerEdge(track: ProfileHeaderTrack): Modifier =
    onGloballyPositioned { track.headerBottom = it.positionInWindow().y + it.size.height }

/** The height of the profile's top bar. */
private fun profileBarHeight(): Dp = 56.dp

/**
 * Menu labels and icons; block and unblock share the same icon.
 */
private const val menuDeleteLabel = "Удалить чат"
private val menuDeleteIcon = Icons.Outlined.Delete
private const val menuBlockLabel = "Заблокировать"
private const val menuUnblockLabel = "Разблокировать"
private val menuBlockIcon = Icons.Outlined.Block

/** The icon of the top bar's menu button. */
private val backIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MoreVert, "Ещё") }

/**
 * Body of the link dialog: confirm only for the user's own assistant bot, whose messages in groups
 * will then carry the user's name.
 */
@Composable
private fun linkText() {
    AppText("Подтвердите, только если это бот вашего ассистента: в группах он будет подписан вашим именем.")
}

/**
 * Title of the delete dialog.
 */
@Composable
private fun deleteTitle() {
    AppText("Удалить чат?")
}

/**
 * Body of the block dialog: the person can no longer write or invite to groups, and the chat is
 * removed.
 */
@Composable
private fun blockText() {
    AppText("Он больше не сможет писать вам и звать вас в группы. Чат с ним уберётся.")
}

/**
 * The scrolling page under the top bar: [content], then the shared media, which gets a spacer of
 * the [bar]'s height to keep its pinned tabs clear of the bar.
 */
@Composable
private fun PeopleProfileBody(
    modifier: Modifier,
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)?,
    bar: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole body scrolls as one column, header included, which is what moves the header under
    // the bar.
    Column(modifier.verticalScroll(rememberScrollState())) {
        // Profile cards come first, so shared media always ends the page.
        content()
        // The spacer is handed to sharedMedia to place as it sees fit; nothing is added when
        // sharedMedia is null.
        sharedMedia?.invoke { Spacer(Modifier.height(bar)) }
    }
}

/**
 * The top bar: back (or close in a [panel]), then, when [solid], the name and status on the page
 * colour; otherwise it lies clear over the header picture. [actions] end the row.
 */
@Composable
private fun ProfileTopBar(
    name: String,
    status: String?,
    solid: Boolean,
    onBack: () -> Unit,
    panel: Boolean,
    showBack: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    // Fixed to the bar height; the background is drawn only when solid, so otherwise the header
    // shows through.
    Row(
        Modifier.fillMaxWidth().height(profileBarHeight())
            .then(if (solid) Modifier.background(MaterialTheme.colorScheme.background) else Modifier)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Inside a panel the button reads "Закрыть" with a close icon; on a full page it reads
        // "Назад" with an arrow; both call onBack.
        if (showBack) IconButton(onClick = onBack, title = if (panel) "Закрыть" else "Назад") {
            Icon(if (panel) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack, null)
        }
        // The weighted column takes the remaining width and pushes actions to the end even when it
        // is empty.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Name and status are hidden while the bar lies over the header, which already shows
            // them.
            if (solid) {
                AppText(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                status?.let { AppText(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
            }
        }
        // Receives the RowScope, so the menu sits at the row's end.
        actions()
    }
}

/**
 * The page itself: the header picture (taller as the photo is pulled open; a tap toggles it) with
 * the name, status and the chat, sound and game buttons, then the cards — a changed key, the own
 * assistant's chat, the handle and games, and the link to one's own assistant.
 */
@Composable
private fun ColumnScope.profileBodyContent(
    track: ProfileHeaderTrack, personId: String, client: HappierClient, panel: Boolean, onBack: () -> Unit,
    muted: Boolean, onMute: () -> Unit, onPlay: (() -> Unit)?, width: Dp, name: String, status: String?, dark: Boolean,
    picture: ImageBitmap?, openFraction: Float, pull: PhotoPull, gallery: ProfileGallery, busy: MutableState<Boolean>,
    changed: PeopleKeys.Changed?, mine: Boolean, checking: MutableState<Boolean>, settings: JsonObject?,
    onOpenChat: ((String) -> Unit)?, teamOpen: MutableState<Boolean>, handle: String?, claim: MutableState<String?>,
    confirmLink: MutableState<Boolean>, error: MutableState<String?>,
) {
    // The header colour comes from the person's id, so each person keeps the same tone; dark
    // chooses which variant.
    val tone = personTone(personId)
    // The header grows from 160dp toward the full width as the photo opens; with width 400dp and
    // openFraction 0.5 it is 160 + 240 * 0.5 = 280dp, and on a width under 160dp it stays at
    // 160dp.
    val side = 160.dp + (width - 160.dp).coerceAtLeast(0.dp) * openFraction
    // The bar's height is added so the picture also fills the space behind the top bar, and
    // headerEdge records the header's bottom for the solid-bar check.
    Box(
        Modifier.fillMaxWidth().height(side + profileBarHeight()).headerEdge(track)
            .background(if (dark) tone.dark else tone.light)
            .clickable(enabled = picture != null) { pull.toggle() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Once opening has begun, the photo fills and crops to the header; a closed header shows
        // the 120dp avatar instead.
        if (picture != null && openFraction > 0f) {
            androidx.compose.foundation.Image(picture, name, Modifier.matchParentSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        } else {
            Box(Modifier.padding(bottom = 12.dp)) { PersonAvatar(name, personId, 120.dp, picture) }
        }
        // The counter shows only with more than one photo and an open header; index 1 of 5 reads
        // "2 / 5", placed below the bar.
        if (gallery.count > 1 && openFraction > 0f) {
            AppText("${gallery.index + 1} / ${gallery.count}", Modifier.align(Alignment.TopEnd).padding(top = profileBarHeight(), end = 12.dp), color = androidx.compose.ui.graphics.Color.White)
        }
    }
    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AppText(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        status?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chat button returns through onBack and is hidden in a panel, where close already
            // does that.
            if (!panel) IconButton(onClick = onBack, title = "Чат") { Icon(Icons.AutoMirrored.Outlined.Chat, null) }
            // Mute is disabled while busy; the label and icon show what a tap will do.
            IconButton(onClick = onMute, title = if (muted) "Включить звук" else "Без звука", enabled = !busy.value) {
                Icon(if (muted) Icons.Outlined.NotificationsOff else Icons.Outlined.NotificationsActive, null)
            }
            // The game button appears only when the caller passes onPlay.
            if (onPlay != null) IconButton(onClick = onPlay, title = "Сыграть") { Icon(Icons.Outlined.SportsEsports, null) }
        }
    }
    Column(Modifier.padding(horizontal = 12.dp)) {
        // The key warning comes first, with a hint telling the user to compare the friend's card.
        if (changed != null) {
            PeopleCard { personProfilePageLambda35_1_4_0(busy, checking) }
            PeopleHint("Попросите друга открыть «Люди» → «Пригласить друга» и сверьте его карточку: если ключ тот же, предупреждение уйдёт.")
            Spacer(Modifier.height(8.dp))
        }
        // An assistant is looked up only on the user's own profile.
        val own = if (mine) OwnAssistants.bots(settings, client.sessions.value.values)[personId] else null
        // An own assistant gets the chat and team rows; everyone else gets the handle row and
        // their games block.
        if (own != null) {
            PeopleCard { personProfilePageLambda35_1_4_2(onOpenChat, own, teamOpen) }
            Spacer(Modifier.height(12.dp))
        } else {
            PeopleCard { personProfilePageLambda35_1_4_3(handle) }
            Spacer(Modifier.height(12.dp))
            PersonGamesBlock(client, personId, name)
        }
        // The link card appears only without an assistant session: as a static label when mine is
        // true, or as a tappable offer when a claim was found for someone not yet confirmed.
        if (own == null && (mine || claim.value != null)) {
            PeopleCard { personProfilePageLambda35_1_4_4(mine, busy, confirmLink) }
            Spacer(Modifier.height(12.dp))
        }
        // The last action's failure text stays under the cards until the next action clears it.
        error.value?.let { AppText(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
    }
}

/** A row of a profile card: a tinted icon, [title] and [description]; tappable with [onClick]. */
@Composable
private fun PeopleItemRow(title: String, icon: ImageVector, color: Color, description: String? = null, onClick: (() -> Unit)? = null) {
    // Only a row with onClick is made clickable; the padding is applied after clickable, so the
    // whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The color argument only tints the icon; title and description use the default text
        // colours.
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        // The weighted text column takes the rest of the row, and the description is left out when
        // it is null.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            AppText(title)
            description?.let { AppText(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** A value with its grey [label] under it. */
@Composable
private fun PeopleInfoRow(value: String, label: String) {
    // Same padding as PeopleItemRow, so both row kinds line up inside a card.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        AppText(value)
        AppText(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
