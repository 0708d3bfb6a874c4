/*
 * Runs the flow for creating a people group. NewGroupPage hosts it in a sheet on wide windows or a
 * full-screen dialog otherwise, and newGroupPageContent picks the step from one shared
 * NewGroupDraft: the member picker while draft.members is null, the team-profile editor while
 * draft.editor is set, and the name-and-photo page otherwise. Each step writes into the draft, and
 * newGroupPageBack unwinds it one step at a time. createNewGroup freezes the draft into a
 * GroupCreationSubmission, calls the client, then pushes team profiles to assistants whose bot
 * joined. While busy or photoPreparing is set, back, close and create do nothing.
 */
package com.zenmerex.app.ui.people

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.groupTitle
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.pageColor
import com.zenmerex.app.ui.windowClass
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CircleButton
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.Hue
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.cardColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.ui.assistants.GroupAssistantPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import com.zenmerex.app.core.model.MachineInfo
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.platform.testTag
import com.zenmerex.app.platform.edgeSwipeBack
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard
import com.zenmerex.app.ui.assistants.TeamJoin
import com.zenmerex.app.ui.assistants.TeamProfileEditor
import androidx.compose.ui.graphics.luminance
import com.zenmerex.app.platform.DialogSystemBars
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.runtime.CompositionLocalProvider
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton

/**
 * The assistant row uses this as its second line: the groupTitle of the answers mode and the sees
 * title, joined by a middle dot.
 */
fun TeamProfiles.Profile.groupCreationSummary(): String =
    "${groupTitle(answers)} · ${sees.title}"

/** Keeps only the chosen ids in both whitelists; a whitelist mode left without
 *  anyone falls back to the owner / call audience. */
fun TeamProfiles.Profile.forChosenFriends(
    ids: Set<String>,
): TeamProfiles.Profile {
    // Each filter keeps the whitelist's order and drops ids not in ids. For example, [a, b, c]
    // with ids {b} gives [b].
    val members = answersWhitelist.filter { it in ids }
    val authors = seesWhitelist.filter { it in ids }
    // For example, answers Whitelist with answersWhitelist [x] and ids {y} leaves members empty,
    // so answers becomes Owner. Modes other than these two whitelist modes pass through unchanged.
    return copy(
        answers = if (answers == TeamProfiles.Answers.Whitelist && members.isEmpty())
            TeamProfiles.Answers.Owner else answers,
        sees = if (sees == TeamProfiles.Sees.Selected && authors.isEmpty())
            TeamProfiles.Sees.Call else sees,
        answersWhitelist = members,
        seesWhitelist = authors,
    )
}

/** Screen for creating a new group: a sheet on wide windows, a full-screen
 *  dialog otherwise, with a confirmation before closing. */
@Composable
fun NewGroupPage(
    client: HappierClient,
    onBack: () -> Unit,
    onCreated: (groupId: String) -> Unit,
    assistantsOnly: Boolean = false,
) {
    // Friends, own assistants and avatars for the picker are loaded once per client by
    // rememberGroupFriends.
    val friends = rememberGroupFriends(client)
    // The draft is keyed on client, so recompositions keep it and a different client starts a
    // fresh draft.
    val draft = remember(client) { NewGroupDraft() }
    val scope = rememberCoroutineScope()
    // wide selects the container here and is passed down, where it also decides the close cross,
    // the step dots and the action button's style.
    val wide = windowClass().sheetsAsDialogs
    val heading = if (assistantsOnly) "Группа ассистентов" else "Новая группа"
    // The back and close helpers set this flag when a submission exists but no group was made; the
    // AlertDialog below reads it.
    val confirmClose = remember { mutableStateOf(false) }
    // Both containers route their dismiss requests through back(), so a tap outside or the system
    // back unwinds one wizard step instead of closing at once.
    fun back() = newGroupPageBack(draft, onBack, onCreated, confirmClose)
    // The page content is built once as a composable lambda, and whichever container is chosen
    // below hosts it.
    val body = @Composable { newGroupPageContent(wide, client, friends, heading, onCreated, onBack, assistantsOnly, draft, confirmClose, scope) }
    // Wide windows get a sheet; narrow ones a full-screen dialog.
    if (wide) {
        val scheme = MaterialTheme.colorScheme
        // With no app tokens provided, the sheet is treated as light and uses pageColor().
        val dark = LocalAppTokens.current?.dark ?: false
        AdaptiveSheet(
            onDismiss = { back() },
            resizable = true,
            maxWidth = 560.dp,
            container = if (dark) scheme.surfaceContainer else pageColor(),
            scrim = scheme.scrim.copy(alpha = 0.4f),
            elevation = 0.dp,
            content = { NewGroupPageSheetContent(body) },
        )
    } else {
        Dialog(
            onDismissRequest = { back() },
            properties = fullScreenDialogProperties(),
            content = { NewGroupPageSystemBars(body) },
        )
    }
    if (confirmClose.value) {
        // The confirmation sits outside the sheet or dialog. Its exit button calls onBack
        // directly, so the draft and its pending submission are dropped without passing through
        // newGroupPageBack.
        AlertDialog(
            onDismissRequest = { confirmClose.value = false },
            confirmButton = { discardButton(onBack) },
            dismissButton = { keepEditingButton { confirmClose.value = false } },
            title = { discardTitle() },
            text = { discardText() },
        )
    }
}

// Header of the group creation screen: an optional back button, a title
// and subtitle column, and an optional close button.
@Composable
fun GroupCreationHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
) {
    // The 60dp minimum keeps the header the same height whether or not the side buttons are shown.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onBack hides the back button. GroupNamePage passes null while a request or photo
        // preparation is running.
        if (onBack != null) {
            CircleButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                onClick = onBack,
            )
        }
        // weight(1f) lets the text column take the remaining width, which pushes the close button
        // to the end of the row.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is cut to one line with an ellipsis; the subtitle has no line limit.
            AppText(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (onClose != null) {
            CircleButton(
                icon = Icons.Outlined.Close,
                contentDescription = "Закрыть",
                onClick = onClose,
                danger = true,
            )
        }
    }
}

// Step indicator row and action button for group creation.
@Composable
private fun GroupCreationSteps(step: Int) {
    // The spoken description is one-based: step 0 reads as "Step 1 of 3".
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)
            .semantics { contentDescription = "Step ${step + 1} of 3" },
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Three dots are drawn, and the active one widens to an 18dp violet pill.
        // newGroupPageContent passes only 0 or 1, so the third dot is never active from there.
        repeat(3) { index ->
            val active = index == step
            Box(
                Modifier
                    .width(if (active) 18.dp else 6.dp)
                    .height(6.dp)
                    .background(
                        color = if (active) Hue.Violet.color() else MaterialTheme.colorScheme.outlineVariant,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * Draws a right-aligned pill button, or a spinner in its place while busy. fullWidth stretches the
 * button and switches its colour from blue to violet.
 */
@Composable
fun GroupCreationAction(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean,
    icon: ImageVector? = null,
    fullWidth: Boolean = false,
    busy: Boolean = false,
) {
    val hue = if (fullWidth) Hue.Violet else Hue.Blue
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // While busy the button is replaced, so onClick cannot fire again until the spinner goes
        // away.
        if (busy) {
            CircularProgressIndicator(Modifier.size(26.dp))
        } else {
            PillButton(
                title = title,
                onClick = onClick,
                modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                size = ButtonSize.Large,
                icon = icon,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(hue.deep, Color.White),
                elevated = true,
            )
        }
    }
}

/** 分组选择卡片：非创建模式用 PeopleCard；创建模式为可选标题 + 卡面，深色主题下卡面带描边。 */
@Composable
internal fun PickerCard(
    title: String?,
    creation: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Outside creation mode the card is handed to PeopleCard, and the early return skips the
    // creation styling below.
    if (!creation) {
        PeopleCard(title, Modifier.padding(bottom = 12.dp), content)
        return
    }
    Column(Modifier.padding(bottom = 12.dp)) {
        title?.let {
            AppText(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        val tokens = LocalAppTokens.current
        // Null tokens count as the light theme.
        val dark = tokens?.dark == true
        val scheme = MaterialTheme.colorScheme
        // In the dark theme the card gets a 0.5dp outlineVariant border and the
        // surfaceContainerHigh colour; in the light theme it has no border and uses cardColor().
        CardSurface(
            Modifier
                .fillMaxWidth()
                .then(if (dark) Modifier.border(0.5.dp, scheme.outlineVariant, peopleCardShape) else Modifier),
            peopleCardShape,
            if (dark) scheme.surfaceContainerHigh else cardColor(),
        ) { PickerCardContent(content) }
    }
}

/** 卡片内列表项之间的浅色分隔线。 */
@Composable
internal fun GroupCreationRowDivider() {
    // The divider starts 68dp in from the start edge, so it does not run under the leading part of
    // each row.
    HorizontalDivider(
        modifier = Modifier.padding(start = 68.dp, end = 12.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** The name-and-photo page of the people group creation flow: the header, the scrollable body
 * and, until the group is made, the create action. */
@Composable
private fun GroupNamePage(
    client: HappierClient,
    draft: NewGroupDraft,
    members: GroupCreationMembers,
    heading: String,
    friends: GroupFriends,
    wide: Boolean,
    onBack: () -> Unit,
    onClose: (() -> Unit)?,
    onCreate: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // me and machines are collected here and passed down as State, so the rows read the current
    // values when they compose or are tapped.
    val me = client.me.collectAsState()
    val machines = client.machines.collectAsState()
    val made = draft.made
    // working covers both a running create request and a photo still being prepared.
    val working = draft.busy || draft.photoPreparing
    val submission = draft.submission
    // Inputs also lock once a submission exists, so a retry sends exactly what the first attempt
    // froze.
    val editable = !working && submission == null
    // Each callback writes straight into the draft; the preparing callback feeds photoPreparing
    // and through it working.
    val choice = rememberGroupPhotoChoice(
        draft.photo != null,
        { picked -> draft.photo = picked },
        { draft.photo = null },
        { message -> draft.error = message },
        { preparing -> draft.photoPreparing = preparing },
    )
    // A pending submission shows the photo it was sent with.
    val photo = if (submission == null) draft.photo else submission.photo
    // Decoding runs again only when photo changes. A decode failure gives a null preview, and the
    // avatar then falls back to its text label.
    val preview = remember(photo) {
        photo?.let {
            runCatching { decodeImageBytes(it.bytes, 200) }.getOrNull()
        }
    }
    // Picked assistants, keyed by their session id.
    val bySession = draft.selection.assistants.values.associateBy { it.assistant.session.id }
    // People not already bound to an assistant.
    val peers = members.people.filterNot { members.bindings.containsKey(it.id) }
    // The set of peer ids is used to trim each assistant's stored whitelists to the people still
    // chosen.
    val peerIds = peers.map { it.id }.toSet()

    Column(Modifier.fillMaxSize()) {
        // The back button disappears while working; the close callback comes from the caller
        // already gated.
        GroupCreationHeader("Название и фото", heading, if (!working) onBack else null, onClose)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
        ) {
            groupNameItems(
                made, draft, onCreate, editable, choice, preview, members, onCreated, friends,
                peers, me, bySession, peerIds, client, machines,
            )
        }
        // A frozen submission turns the label into a retry. Otherwise a wide window reads "Создать
        // группу" and a narrow one "Создать".
        val action = if (draft.submission != null) {
            "Повторить создание"
        } else if (wide) {
            "Создать группу"
        } else {
            "Создать"
        }
        // Once the group is made the action goes away, and the made notice offers to open the
        // group instead.
        if (made == null) {
            GroupCreationAction(
                action,
                onCreate,
                !working && PeopleGroups.normalizeTitle(draft.name) != null,
                if (!wide) Icons.Outlined.Check else null,
                wide,
                working,
            )
        }
    }
}

/**
 * Lays out the identity card with avatar, photo buttons, name field and privacy switch, a progress
 * row while the photo is being prepared, and then either a create button or a note that the group
 * exists.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.groupNameContent(
    made: HappierClient.GroupMade?,
    draft: NewGroupDraft,
    onCreate: () -> Unit,
    editable: Boolean,
    photoChoice: PhotoChoice,
    previewPhoto: ImageBitmap?,
    members: GroupCreationMembers,
    onCreated: (String) -> Unit,
    friends: GroupFriends,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    peerIds: Set<String>,
    client: HappierClient,
    machines: State<Map<String, MachineInfo>>,
) {
    item(key = "identity") {
        EditorCard(
            title = "Основные данные",
            subtitle = "Название нужно. Доступ нельзя изменить после создания.",
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    Box(Modifier.clickable(enabled = editable) { photoChoice.open() }) {
                        // When the name does not normalize to a title, the avatar shows the
                        // placeholder label "ГР".
                        PersonAvatar(PeopleGroups.normalizeTitle(draft.name) ?: "ГР", "new-group", 68.dp, previewPhoto)
                    }
                    // The remove cross appears only when a preview exists and the page is
                    // editable.
                    if (editable && previewPhoto != null) {
                        androidx.compose.material3.IconButton(
                            onClick = photoChoice.remove,
                            modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                        ) { Icon(Icons.Outlined.Close, contentDescription = "Убрать фото", modifier = Modifier.size(13.dp)) }
                    }
                }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = photoChoice.open, enabled = editable) {
                    Icon(Icons.Outlined.Photo, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label switches to "change photo" as soon as a photo is chosen or one is
                    // still being prepared.
                    Text(if (previewPhoto != null || draft.photoPreparing) "Сменить фото" else "Выбрать фото")
                }
            }
            OutlinedTextField(
                value = draft.name,
                onValueChange = { value -> draft.name = value },
                label = { Text("Как назвать группу") },
                placeholder = { Text("Например, Марафон") },
                leadingIcon = { Icon(Icons.Outlined.Badge, null) },
                singleLine = true,
                enabled = editable,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Приватная",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = draft.isPrivate,
                    onCheckedChange = { draft.isPrivate = it },
                    enabled = editable,
                )
            }
        }
    }
    if (draft.photoPreparing) item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Готовим фото...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }

    item {
        Spacer(Modifier.height(6.dp))
        if (made == null) {
            // This button's enabled state checks busy, photoPreparing and the title, but not
            // whether a submission exists.
            Button(
                onClick = onCreate,
                enabled = !draft.busy &&
                    !draft.photoPreparing &&
                    PeopleGroups.normalizeTitle(draft.name) != null,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text(if (draft.busy) "Создаём..." else "Создать группу")
            }
        } else Text(
            "Группа уже создана. Дальше можно писать сообщения и добавлять новых участников в разделе Люди.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

private fun isConfirmCloseShown(confirmClose: MutableState<Boolean>): Boolean = confirmClose.value

private fun setConfirmCloseShown(
    confirmClose: MutableState<Boolean>,
    shown: Boolean,
) {
    // Writing this flag is what makes NewGroupPage show or hide the discard confirmation.
    confirmClose.value = shown
}

private fun closeNewGroupPage(
    draft: NewGroupDraft,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    confirmClose: MutableState<Boolean>,
) {
    // Closing does nothing while a request or photo preparation is running.
    if (draft.busy || draft.photoPreparing) return
    val made = draft.made
    when {
        // Once a group exists, closing opens it through onCreated rather than returning to the
        // previous screen.
        made != null -> onCreated(made.sessionId)
        // A submission without a made group asks before leaving, because the chosen members and
        // name would be lost.
        draft.submission != null -> setConfirmCloseShown(confirmClose, true)
        else -> onBack()
    }
}

// Одна кнопка «Назад» на любой странице мастера: от страницы ассистента — на сводку, от
// сводки — к участникам, от участников — назад со страницы.
private fun newGroupPageBack(
    draft: NewGroupDraft,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    confirmClose: MutableState<Boolean>,
) {
    // This is the same guard as in closeNewGroupPage, so back is ignored while work is running.
    if (draft.busy || draft.photoPreparing) return
    // The branches are checked in order. Made or submitted comes first, so a frozen attempt never
    // reopens the editor or the picker.
    when {
        // Группа уже создана или отправлена — назад идёт через закрытие.
        draft.made != null || draft.submission != null ->
            closeNewGroupPage(draft, onCreated, onBack, confirmClose)
        // От страницы ассистента — к сводке.
        draft.editor != null && draft.b3Page.value != GroupAssistantPage.Summary ->
            draft.b3Page.value = GroupAssistantPage.Summary
        // От сводки ассистента — к участникам.
        draft.editor != null -> draft.editor = null
        // От участников — на предыдущий шаг.
        draft.members != null -> draft.members = null
        else -> onBack()
    }
}

// Создаёт группу по зафиксированной заявке (повтор не пересобирает её), затем рассылает
// профили ассистентам, чьи боты не отпали и не ждут подтверждения.
private fun createNewGroup(
    draft: NewGroupDraft,
    scope: CoroutineScope,
    client: HappierClient,
    onCreated: (String) -> Unit,
    ownGroup: Boolean,
    members: GroupCreationMembers,
) {
    // Without a normalized title the call returns silently.
    val title = PeopleGroups.normalizeTitle(draft.name) ?: return
    // This blocks a second tap while a request runs, creating while the photo is prepared, and
    // creating again after a group is made.
    if (draft.busy || draft.photoPreparing || draft.made != null) return
    // busy is set before the coroutine starts, so a tap arriving before it runs is rejected by the
    // guard above.
    draft.busy = true
    draft.error = null
    // The photo is read here, before launch, so a change during the request does not affect the
    // first submission.
    val photo = draft.photo
    scope.launch {
        try {
            // A retry reuses the stored submission unchanged. Only the first attempt builds one
            // and saves it in the draft.
            val submitted =
                draft.submission ?: run {
                    // Peers are the chosen people with no assistant binding. Each profile's
                    // whitelists are trimmed to these ids.
                    val peers = members.people.filterNot { members.bindings.containsKey(it.id) }.map { it.id }.toSet()
                    GroupCreationSubmission(
                        title = title,
                        people = members.people,
                        photo = photo,
                        bindings = members.bindings,
                        profiles =
                            members.assistants.mapNotNull { assistant ->
                                val key = Assistants.avatarKey(assistant.session) ?: return@mapNotNull null
                                val profile = draft.profiles[assistant.session.id] ?: return@mapNotNull null
                                key to profile.forChosenFriends(peers)
                            }.toMap(),
                        connecting = members.connecting.map { it.session.id },
                    ).also { draft.submission = it }
                }
            // draft.uuid goes with every attempt and stays the same for the life of the draft. The
            // kind "assistants" is sent only for an assistants-only group.
            val made =
                client.createPeopleGroup(
                    submitted.title,
                    submitted.people,
                    submitted.photo,
                    draft.uuid,
                    if (ownGroup) "assistants" else null,
                    submitted.bindings,
                    submitted.profiles,
                    submitted.connecting,
                )
            // The push loop walks the current members.assistants, not the submission. Assistants
            // without a bot, or whose bot left or is pending, are skipped.
            for (assistant in members.assistants) {
                val botId = OwnAssistants.botOf(client.accountSettings.value, assistant) ?: continue
                if (botId in made.left || botId in made.pending) continue
                // A failed push is swallowed, so it neither stops the remaining pushes nor keeps
                // the group from opening.
                runCatching {
                    client.pushTeamProfile(assistant.session.machineId, Assistants.avatarKey(assistant.session), made.sessionId)
                }
            }
            // A clean result opens the group at once. Left or pending members, or a photo error,
            // are stored in made so the notice can show them.
            if (made.left.isEmpty() && made.pending.isEmpty() && made.photoError == null) {
                onCreated(made.sessionId)
            } else {
                draft.made = made
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The submission stays in the draft, so the next tap retries with the same data.
            draft.error = ErrorText.of(e, "Группа не создалась")
        } finally {
            // busy is cleared on success, failure and cancellation alike.
            draft.busy = false
        }
    }
}

/** One own assistant as a row; tapping it opens its editor when [editable]. */
@Composable
private fun assistantRow(
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    peers: List<People.Person>,
    machines: State<Map<String, MachineInfo>>,
    own: OwnPick,
) {
    // init is the stored profile trimmed to the current peers; it is used only for the row's
    // summary text.
    val a = own.assistant
    val init = draft.profiles[a.session.id]
        ?.let { profile -> profile.forChosenFriends(peerIds) }
    // Offline = the assistant has a bot but its machine is not known to be active.
    val onEdit: (() -> Unit)? = if (editable) {
        // The bot is looked up when the row is tapped: own.bot if known, otherwise from the
        // current account settings.
        remember(own, client, a, draft, peers, machines) {
            {
                val bot = own.bot ?: OwnAssistants.botOf(client.accountSettings.value, a)
                // For example, with a bot and no active entry for the assistant's machine, offline
                // is true; with no bot at all, offline is false.
                val offline = bot != null &&
                    machines.value[a.session.machineId]?.active != true
                draft.edit(own, peers, offline)
            }
        }
    } else null
    GroupCreationRowDivider()
    // Without a stored profile the row's subtitle falls back to "ваш ассистент".
    PersonLine(
        own.name, own.id,
        init?.let { it.groupCreationSummary() } ?: "ваш ассистент",
        40.dp, MaterialTheme.colorScheme.primary,
        onEdit,
        maxLines = 2,
    ) {
        assistantEditIcon(onEdit)
    }
}

private fun profileOf(me: State<People.Profile>): People.Profile =
    me.value

private fun machinesOf(machines: State<Map<String, MachineInfo>>):
    Map<String, MachineInfo> = machines.value

/** Store one assistant's profile and close the editor. */
private fun assignProfile(
    draft: NewGroupDraft, own: OwnPick,
    profile: TeamProfiles.Profile,
) {
    // The key is the session id, which is the same key assistantRow and the editor read back.
    draft.profiles[own.assistant.session.id] = profile
    draft.editor = null
}

/** A full-size column: the header (only when [summary]) above [content]. */
@Composable
private fun newGroupPageLayout(
    own: OwnPick,
    draft: NewGroupDraft,
    onCreated: (String) -> Unit, onBack: () -> Unit, closeWindow: () -> Unit,
    confirmClose: MutableState<Boolean>,
    summary: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header's back button goes through newGroupPageBack, the same unwinding as the system
    // back.
    Column(Modifier.fillMaxSize()) {
        if (summary) {
            GroupCreationHeader(
                title = own.name,
                subtitle = "Настройки в этой группе",
                onBack = remember(draft, onCreated, onBack) {
                    { newGroupPageBack(draft, onBack, onCreated, confirmClose) }
                },
                onClose = closeWindow,
            )
        }
        content()
    }
}

/** Creates the group from the given members. */
private fun createGroupAction(
    members: GroupCreationMembers,
    draft: NewGroupDraft,
    scope: CoroutineScope,
    client: HappierClient,
    onCreated: (String) -> Unit,
    assistantsOnly: Boolean,
): () -> Unit =
    { createNewGroup(draft, scope, client, onCreated, assistantsOnly, members) }

/** Store the loaded members in the draft, keeping only the assistants of the profiles. */
private fun applyMembers(
    draft: NewGroupDraft,
    people: List<People.Person>,
    connecting: List<Assistants.Assistant>,
    profiles: List<Pair<Assistants.Assistant, *>>,
    bindings: Map<String, String>,
    ignored: Map<*, *>,
) {
    // Only the assistant of each pair is kept, and the last argument is dropped. Setting members
    // moves newGroupPageContent on to the name page.
    draft.members = GroupCreationMembers(
        people,
        connecting,
        profiles.map { it.first },
        bindings,
    )
}

// Содержимое страницы новой группы: рамка, а в ней редактор профиля команды, страница названия
// группы или выбор участников — смотря на каком шаге черновик; на широком экране ниже — шаги.
@Composable
private fun newGroupPageContent(
    wide: Boolean, client: HappierClient, friends: GroupFriends, heading: String,
    onCreated: (String) -> Unit, onBack: () -> Unit, assistantsOnly: Boolean,
    draft: NewGroupDraft, confirmClose: MutableState<Boolean>, scope: CoroutineScope,
) {
    // На широком экране — окно фиксированной высоты; иначе страница на весь экран с отступами
    // системных панелей и клавиатуры и возвратом свайпом от края.
    val frameMod = Modifier.testTag("group-creation-frame")
        .fillMaxWidth()
        .then(
            if (wide) Modifier.height(690.dp)
            else Modifier.fillMaxSize().background(pageColor()).statusBarsPadding().navigationBarsPadding()
                .sheetImePadding().tapAwayHidesKeyboard()
                .edgeSwipeBack { newGroupPageBack(draft, onBack, onCreated, confirmClose) }
        )

    // The close callback, the editor and the members are read once per composition, and the when
    // below picks the step from them.
    Column(modifier = frameMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Крестик закрытия — только в окне на широком экране и пока группа не создаётся
        // и фото не готовится.
        val close: (() -> Unit)? = if (wide && !draft.busy && !draft.photoPreparing) ({ closeNewGroupPage(draft, onCreated, onBack, confirmClose) }) else null
        // The editor is checked before members, so an open profile editor covers the name page.
        val editor = draft.editor
        val members = draft.members
        // weight(1f) gives the step its remaining height, which keeps the step dots at the bottom
        // of the 690dp wide frame.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            when {
            // Этап профиля команды: профиль своего ассистента с уже выбранными участниками.
            editor != null -> {
                val own = editor.own
                // Only these peer ids survive in the initial profile shown by the editor.
                val peers = editor.peers.map { it.id }.toSet()
                // TeamJoin's callback stores the profile and closes the editor; onChooseOther
                // closes it without storing. page shares draft.b3Page, so back can return the
                // editor to its summary.
                TeamProfileEditor(
                    client, own.assistant, null, "в новой группе",
                    TeamJoin(editor.peers, editor.willWait) { profile -> newGroupPageProfilePicked(draft, own, profile) },
                    onChooseOther = { draft.editor = null },
                    initial = draft.profiles[own.assistant.session.id]?.forChosenFriends(peers),
                    page = draft.b3Page,
                ) { ready, submit ->
                    NewGroupEditorFooter(own, draft, onCreated, onBack, close, confirmClose, ready, submit)
                }
            }
            // Этап названия группы: по подтверждению группа создаётся.
            members != null -> GroupNamePage(
                client, draft, members, heading, friends, wide,
                { newGroupPageBack(draft, onBack, onCreated, confirmClose) },
                close,
                { createNewGroup(draft, scope, client, onCreated, assistantsOnly, members) },
                onCreated,
            )
            // Этап выбора участников.
            else -> MembersPickerPage(
                client, heading, friends, emptySet(),
                { newGroupPageBack(draft, onBack, onCreated, confirmClose) },
                false,
                failed = friends.failed,
                onNext = { selected, invites, removed, profiles, comments ->
                    applyMembers(draft, selected, invites, removed, profiles, comments)
                },
                assistantsOnly = assistantsOnly,
                selection = draft,
                onClose = close,
            )
            }
        }
        // Dot 0 shows while picking members; both the name page and the editor show dot 1.
        if (wide) GroupCreationSteps(step = if (draft.members == null) 0 else 1)
    }
}

@Composable
private fun ColumnScope.NewGroupPageSheetContent(body: @Composable () -> Unit) {
	// The sheet adds nothing around the body.
	body()
}

@Composable
private fun NewGroupPageSystemBars(body: @Composable () -> Unit) {
	// The system bar icons follow the luminance of the page color behind them.
	DialogSystemBars(light = pageColor().luminance() > 0.5f)
	// The system bars are set before the body is drawn.
	body()
}

@Composable
private fun NewGroupPageBackButton(onBack: () -> Unit) {
	// The footer uses this plain text button to step back.
	TextButton(onClick = onBack) { Text("\u041d\u0430\u0437\u0430\u0434") }
}

@Composable
private fun NewGroupPageCloseButton(confirmCloseDelegate: MutableState<Boolean>) {
	// Dismisses the close confirmation.
	TextButton(onClick = remember { { confirmCloseDelegate.value = false } }) {
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}
}

private fun Modifier.groupCreationStepDescription(step: Int): Modifier =
	this.semantics { contentDescription = "\u0428\u0430\u0433 ${step + 1} \u0438\u0437 3" }

@Composable
private fun PickerCardContent(content: @Composable ColumnScope.() -> Unit) {
	// The card's rows are stacked in a plain Column.
	Column(content = content)
}

private fun Modifier.groupPhotoDescription(): Modifier =
	this.semantics { contentDescription = "\u0424\u043e\u0442\u043e \u0433\u0440\u0443\u043f\u043f\u044b" }

private fun groupNamePagePhotoChanged(draft: NewGroupDraft, photo: HappierClient.GroupPhoto) {
	// These three setters are the only writes to the draft's photo, error and preparing fields in
	// this group.
	draft.photo = photo
}

private fun groupNamePageErrorChanged(draft: NewGroupDraft, error: String) {
	draft.error = error
}

private fun groupNamePagePreparingChanged(draft: NewGroupDraft, preparing: Boolean) {
	draft.photoPreparing = preparing
}

@Composable
private fun groupPhotoAvatar(preview: androidx.compose.ui.graphics.ImageBitmap?, draft: NewGroupDraft) {
    // also returns the preview itself, so the add-photo icon is drawn only when there is no
    // preview.
    preview
        ?.also {
            Box(Modifier.groupPhotoDescription()) {
                // The avatar gets the raw draft name, not the normalized title.
                PersonAvatar(draft.name, "new-group", 64.dp, it)
            }
        }
        ?: Icon(
            imageVector = Icons.Outlined.AddAPhoto,
            contentDescription = "Фото группы",
            tint = Hue.Violet.color()
        )
}

@Composable
private fun groupNameEditor(onCreate: () -> Unit, draft: NewGroupDraft) {
    // Pressing Done on the keyboard calls onCreate, which is the same action as the create button.
    OutlinedTextField(
        value = draft.name,
        onValueChange = {
                // Keep the name on a single line and cap it at 128 characters.
                input -> draft.name = input.replace('\n', ' ').take(128)
        },
        keyboardActions = KeyboardActions(onDone = { onCreate() })
    )
}

// Group-name row: a round photo button beside the name field.
private fun LazyListScope.groupNameItem(
    draft: NewGroupDraft,
    photosEnabled: Boolean,
    choosePhoto: PhotoChoice,
    onSubmit: () -> Unit,
    preview: ImageBitmap?,
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The round 64dp violet-tinted circle holds the photo button.
            Box(
                modifier = Modifier.size(64.dp)
                    .background(Hue.Violet.color().copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The click lambda is remembered per choosePhoto, so it is rebuilt only when that
                // changes.
                val onTakeOrChoose = remember(choosePhoto) { { choosePhoto.open() } }
                // photosEnabled locks the photo button and the name field together.
                IconButton(onTakeOrChoose, Modifier.fillMaxSize(), enabled = photosEnabled) {
                    groupPhotoAvatar(preview, draft)
                }
            }
            // Done submits the page; the keyboard scope is ignored.
            val onDone = remember(onSubmit) { { scope: KeyboardActionScope -> GroupNameDone(onSubmit, scope) } }
            // Every edit goes through GroupNameChanged, which enforces one line and the
            // 128-character cap.
            val onValueChange = remember(draft) { { value: String -> GroupNameChanged(draft, value) } }
            AppTextField(
                value = draft.name,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                enabled = photosEnabled,
                leadingIcon = { Icon(Icons.Filled.Groups, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = onDone),
                singleLine = true,
            )
        }
    }
}

// Lazy-list items of the group naming page: the created-group result, the error
// notice, and the members section with its picker card, assistant rows and friend lines.

@Composable
private fun madeItem(
    members: GroupCreationMembers,
    made: HappierClient.GroupMade,
    onCreated: (String) -> Unit,
    scope: LazyItemScope,
) {
    with(scope) {
        // Ids are mapped to names so left members can be named. An id not among the chosen people
        // reads as "Участник".
        val names = members.people.associate { it.id to it.name }
        // For example, left {p1: "r"} with p1 named N gives "N — r". The photo error, if any, is
        // appended as its own line.
        val problems = made.left.map { (id, reason) ->
            "${names[id] ?: "Участник"} — $reason"
        } + listOfNotNull(made.photoError)
        // With no problems a single success line is shown.
        val lines = if (problems.isEmpty()) listOf("Группа создана.")
        else listOf("Группа создана, но не всё получилось:") + problems
        // Each pending value is put at the start of a sentence saying it joins once its computer
        // is online and confirms support.
        val pendingLines = made.pending.values.map {
            "$it будет добавлен, когда компьютер появится в сети и подтвердит поддержку настроек истории."
        }
        // The lines are joined with newlines into one notice.
        val text = (lines + pendingLines).joinToString("\n")
        Notice(
            text = text,
            actionLabel = "Открыть группу",
            onAction = remember(onCreated, made) {
                {
                    onCreated(made.sessionId)
                }
            },
        )
    }
}

@Composable
private fun errorItem(
    message: String,
    scope: LazyItemScope,
) {
    with(scope) {
    Notice(message, isError = true)
    }
}

@Composable
private fun pickerContent(
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<Map<String, MachineInfo>>,
    scope: ColumnScope,
) {
    with(scope) {
    // The creator row comes first. A missing profile gives an empty person id.
    val profile = me.value
    PersonLine(name = "Вы", personId = profile?.id.orEmpty(), subtitle = "создатель", size = 40.dp, trailing = {})
    // Assistants with no pick in bySession get no row.
    members.assistants.forEach { assistant ->
        bySession[assistant.session.id]?.let { pick ->
            assistantRow(draft, peerIds, editable, client, peers, machines, pick)
        }
    }
    // Only unbound people get friend lines, each preceded by a divider.
    peers.forEach { person ->
        GroupCreationRowDivider()
        PersonLine(name = person.name, personId = person.id, subtitle = friendLine(person), size = 40.dp)
    }
    }
}

@Composable
private fun pickerBody(
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<Map<String, MachineInfo>>,
) {
    // The count is the people, plus the connecting assistants, plus one for the creator. For
    // example, 3 people and 1 connecting gives 5.
    val title = "Участники · ${members.people.size + members.connecting.size + 1}"

PickerCard(title = title, creation = true) {
        pickerContent(members, peers, me, bySession, draft, peerIds, editable, client, machines, this)
}
}

@Composable
private fun membersItem(
    friends: GroupFriends,
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<Map<String, MachineInfo>>,
    scope: LazyItemScope,
) {
    with(scope) {
    // Friend avatars are provided to the rows below through LocalPersonAvatars.
    CompositionLocalProvider(LocalPersonAvatars provides friends.faces) {
        pickerBody(
            members, peers, me, bySession, draft, peerIds, editable, client, machines,
        )
    }
    }
}


private fun LazyListScope.groupNameItems(
    made: HappierClient.GroupMade?,
    draft: NewGroupDraft,
    onCreate: () -> Unit,
    editable: Boolean,
    choice: PhotoChoice,
    preview: ImageBitmap?,
    members: GroupCreationMembers,
    onCreated: (String) -> Unit,
    friends: GroupFriends,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    peerIds: Set<String>,
    client: HappierClient,
    machines: State<Map<String, MachineInfo>>,
) {
    // The items appear in this order: name row, made notice, error notice, members card. The fixed
    // keys keep the members card's identity when the notices appear.
    groupNameItem(draft, editable, choice, onCreate, preview)
    if (made != null) {
        item(key = "made") { madeItem(members, made, onCreated, this) }
    }
    draft.error?.let { message -> item(key = "error") { errorItem(message, this) } }
    item(key = "members") {
        membersItem(
            friends,
            members,
            peers,
            me,
            bySession,
            draft,
            peerIds,
            editable,
            client,
            machines,
            this,
        )
    }
}

@Composable
private fun assistantEditIcon(onEdit: (() -> Unit)?) {
    // The arrow appears only when the row is editable.
    if (onEdit != null) {
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Friends to pick from (refreshed once the page opens), own assistants with their bots, and the members' photos. */
@Composable
internal fun rememberGroupFriends(client: HappierClient): GroupFriends {
    val friends by client.friends.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val avatars by client.avatars.collectAsState()
    var loaded by remember(client) { mutableStateOf(false) }
    var failed by remember(client) { mutableStateOf<String?>(null) }
    // The refresh runs once per client. A success clears failed, a failure sets a message, and
    // either way loaded becomes true.
    LaunchedEffect(client) {
        runCatching { client.friends() }.onSuccess { failed = null }.onFailure { failed = ErrorText.of(it, "Не удалось загрузить друзей") }
        loaded = true
    }
    // Each own assistant's bot is matched to a friend entry by id; the match is null when no
    // friend has that id.
    val own = remember(settings, sessions, friends) {
        Assistants.list(sessions.values, settings).map { a ->
            val bot = OwnAssistants.botOf(settings, a)
            OwnPick(a.session.id, a.name, friends.firstOrNull { it.id == bot }, a)
        }
    }
    // Only friend relations are kept, and bots are removed from them.
    val people = remember(friends, settings) { People.withoutBots(friends.filter { it.relation == People.Relation.Friend }, settings) }
    // people is null only while the load has not finished and the list is empty, so callers can
    // tell loading from an empty friend list.
    return GroupFriends(if (loaded || people.isNotEmpty()) people else null, failed, own, avatars)
}

@Composable
private fun discardButton(onBack: () -> Unit) = TextButton(onBack) { AppText("Выйти", color = MaterialTheme.colorScheme.error) }

@Composable
private fun keepEditingButton(onKeep: () -> Unit) = TextButton(onKeep) { AppText("Продолжить") }

@Composable
private fun discardTitle() = AppText("Выйти без группы?")

@Composable
private fun discardText() = AppText("Группа ещё не создана. Выбранные участники и название не сохранятся.")

/** The profile set in the team editor is kept for this assistant, and the editor closes. */
private fun newGroupPageProfilePicked(draft: NewGroupDraft, own: OwnPick, profile: TeamProfiles.Profile) {
    draft.profiles[own.assistant.session.id] = profile
    draft.editor = null
}

/** Under the team editor: back one step, the action that keeps the profile, and the close cross on wide windows. */
@Composable
private fun NewGroupEditorFooter(
    own: OwnPick, draft: NewGroupDraft, onCreated: (String) -> Unit, onBack: () -> Unit, close: (() -> Unit)?,
    confirmClose: MutableState<Boolean>, ready: Boolean, submit: () -> Unit,
) {
    // Back steps the wizard, the middle action saves the profile, and the close cross is shown
    // only when close is not null.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        NewGroupPageBackButton { newGroupPageBack(draft, onBack, onCreated, confirmClose) }
        // The action needs the editor to be ready and no create request running.
        Box(Modifier.weight(1f)) { GroupCreationAction("Готово · ${own.name}", submit, ready && !draft.busy) }
        if (close != null) androidx.compose.material3.IconButton(close) { Icon(Icons.Outlined.Close, "Закрыть") }
    }
}

/** Done on the keyboard submits the name page. */
private fun GroupNameDone(onSubmit: () -> Unit, scope: KeyboardActionScope) = onSubmit()

/** A typed name stays on one line and at most 128 characters. */
private fun GroupNameChanged(draft: NewGroupDraft, value: String) {
    // For example, "a\nb" becomes "a b", and a 200-character paste keeps only its first 128
    // characters.
    draft.name = value.replace('\n', ' ').take(128)
}

/** A friend row's second line: the handle, or "друг" when there is none. */
private fun friendLine(person: People.Person): String = person.handle ?: "друг"
