/*
 * Shared pieces of the assistant settings sheets. These include the title row, button labels, a
 * lookup of the group chats an assistant's bot belongs to, the engine group header and the model
 * and answer-mode pickers. The save helpers clear a note state and launch the request on the
 * caller's scope, so a failure text lands in that note. The file also holds a settings row layout
 * and an avatar picker. The avatar picker's busy flag blocks both dismissal and new taps while a
 * save runs.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.chat.permissionTitle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Title line of an assistant's sheet: its avatar, then [title] on one line. */
@Composable
internal fun AssistantSheetTitle(a: Assistants.Assistant, title: String) {
    Row(
        Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssistantAvatar(a, size = 28.dp)
        AppText(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shared button label contents, usable in any RowScope slot.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = { AppText("Отмена") }
internal val saveLabel: @Composable RowScope.() -> Unit = { AppText("Сохранить") }
internal val closeLabel: @Composable RowScope.() -> Unit = { AppText("Закрыть") }

/**
 * People group chats the assistant takes part in: the listed group chats whose members include
 * the assistant's bot (found by its avatar key in the account settings).
 */
internal fun teamGroupsOf(settings: JsonObject?, sessions: Collection<SessionInfo>, a: Assistants.Assistant): List<SessionInfo> {
    // The bot id comes from the assistant's avatar key through the account settings. Without
    // either, the result is an empty list.
    val bot = Assistants.avatarKey(a.session)?.let { People.myAssistantBot(settings, it) } ?: return emptyList()
    // Only listed chats that are groups and count the bot among their members are kept.
    return People.listedChats(sessions, settings).filter { s -> People.isGroup(s) && People.members(s.metadata).any { it.id == bot } }
}

/** The teams (people groups) the assistant lives in; [embedded] draws the list in place of a sheet. */
@Composable
fun TeamContextsSheet(client: HappierClient, a: Assistants.Assistant, embedded: Boolean = false, onDismiss: () -> Unit) {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    val teams = teamGroupsOf(settings, sessions.values, a).map { TeamContext(it.id, People.chatName(it, me?.id, names)) }
    val body: @Composable () -> Unit = {
        if (teams.isEmpty()) Hint("${a.name} пока не состоит ни в одной группе.")
        else Group { teams.forEach { t -> NavRow(t.title, icon = Icons.Outlined.Groups, hue = Hue.Violet) } }
    }
    // Embedded mode draws only the body, with no title and no sheet, so onDismiss is not used
    // there.
    if (embedded) body() else AdaptiveSheet(onDismiss) {
        AssistantSheetTitle(a, "Группы · ${a.name}")
        body()
    }
}

/**
 * Thin readers and writers over the callers' MutableState flags and note.
 */
internal fun isAsking(asking: MutableState<Boolean>): Boolean = asking.value
internal fun isResetting(resetting: MutableState<Boolean>): Boolean = resetting.value
internal fun setAsking(asking: MutableState<Boolean>, on: Boolean) { asking.value = on }
internal fun setResetting(resetting: MutableState<Boolean>, on: Boolean) { resetting.value = on }
internal fun setSaid(said: MutableState<String?>, text: String?) { said.value = text }

/** The assistant's engine (agent and account) as the group's header, with the engine's own controls in it. */
@Composable
internal fun AssistantEngineControls(client: HappierClient, a: Assistants.Assistant, models: List<ModelInfo>, content: @Composable () -> Unit) {
    // The header is null when the session has no current engine.
    val engine = AssistantEngine.current(a.session)?.let { AssistantEngine.label(it, models) }
    Group(header = engine) { content() }
}

/** The models the session's agent offers; a pick is handed to [onPick]. */
@Composable
internal fun EngineModelChoices(models: List<ModelInfo>, session: SessionInfo, onPick: (String) -> Unit) {
    if (models.isEmpty()) return
    // The model id "default" counts as no selection.
    PickerRow("Модель", models.map { Option(it.id, it.name, it.description) }, session.currentModelId?.takeIf { it != "default" },
        icon = Icons.Outlined.Memory, hue = Hue.Blue, onPick = onPick)
}

/** Who answers the agents' questions for me ([Assistants.AnswerMode]); [compact] leaves out the explanations. */
@Composable
internal fun AssignmentsAnswerMode(
    mode: Assistants.AnswerMode,
    enabled: Boolean = true,
    note: String? = null,
    compact: Boolean = false,
    label: String? = null,
    onPick: (Assistants.AnswerMode) -> Unit,
) {
    // Compact mode leaves out every option's subtitle, and label replaces the default row title.
    PickerRow(label ?: "Отвечает за меня", Assistants.AnswerMode.entries.map { Option(it, it.title, if (compact) null else it.subtitle) }, mode,
        subtitle = note, icon = Icons.Outlined.HowToReg, hue = Hue.Blue, enabled = enabled, onPick = onPick)
}

/** Saves the session's permission [mode]; a failure is left in [note]. */
internal fun permissionChanged(scope: CoroutineScope, note: MutableState<String?>, client: HappierClient, session: SessionInfo, mode: String) {
    // The old note is cleared before the launch, so only this attempt's failure is shown, with "не
    // сохранилось" as the fallback text.
    note.value = null
    scope.launch { runCatching { client.setPermissionMode(session.id, mode) }.onFailure { note.value = ErrorText.of(it, "не сохранилось") } }
}

/** Saves the assistant's answer mode when it changes; without an avatar key there is nothing to save. */
internal fun answerModeChanged(
    avatar: String?, current: Assistants.AnswerMode, scope: CoroutineScope, note: MutableState<String?>, client: HappierClient, want: Assistants.AnswerMode,
) {
    // With no avatar key, or no change of mode, nothing is sent and the note is left as it is.
    if (avatar == null || want == current) return
    note.value = null
    scope.launch { runCatching { client.setAnswerMode(avatar, want) }.onFailure { note.value = ErrorText.of(it, "не сохранилось") } }
}

/** The browser switch, then the cage row when the assistant has a cage. */
@Composable
internal fun AssistantBrowserRows(session: SessionInfo, browser: AssistantBrowserState, sandbox: AssistantSandboxState?) {
    AssistantBrowserRow(browser)
    if (sandbox != null) AssistantSandboxRow(sandbox)
}

/** A settings row: [icon], the [content] taking the free width, then [trailing]. */
@Composable
internal fun SettingsField(
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        icon?.invoke()
        // The weighted box takes all remaining width, which pushes trailing to the row's end.
        Box(Modifier.weight(1f)) { content() }
        trailing?.invoke()
    }
}

internal object SettingsIcons {
    @Composable fun BookOpen() = Icon(Icons.AutoMirrored.Outlined.MenuBook, null)
}

@Composable internal fun SettingsCloseGlyph() = Icon(Icons.Outlined.Close, "Закрыть")

@Composable internal fun SettingsText(text: String) = AppText(text)

/**
 * The avatar picker: every offered pack by section; a tap saves the pack for the assistant's
 * avatar [key] and closes the sheet. Without a key there is nothing to save it under.
 */
@Composable
internal fun AvatarSaveSheet(client: HappierClient, name: String, avatar: String?, key: String?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // busy is true while a save runs. It blocks dismissal and further taps, and nothing in this
    // function sets it back.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(onDismiss = { if (!busy.value) onDismiss() }) {
        AppText("Аватар · $name", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        // Without a key, only the notice is drawn and no pack is offered.
        if (key == null) {
            Notice("У ассистента ещё нет своего ключа — аватар некуда сохранить.")
        } else Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistantAvatars.Section.entries.forEach { section ->
                val packs = AssistantAvatars.packsIn(section)
                if (packs.isNotEmpty()) {
                    AppText(section.title, style = MaterialTheme.typography.labelLarge)
                    // Packs are laid out four per row, so ten packs give rows of 4, 4 and 2. A
                    // section with no packs is skipped.
                    packs.chunked(4).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            row.forEach { p ->
                                Column(Modifier.width(72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    AssistantAvatar(name, p.id, 56.dp, onClick = {
                                        if (!busy.value && p.id != avatar) {
                                            busy.value = true; error.value = null
                                            // The dismiss callback, the error state and the busy
                                            // flag are all handed to saveAvatarSelection along
                                            // with the pack id.
                                            scope.launch { saveAvatarSelection(client, key, p.id, onDismiss, error, busy) }
                                        }
                                    })
                                    AppText(p.title, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
            error.value?.let { Notice(it, isError = true) }
        }
    }
}

internal fun rightsPermissionTitle(mode: String?): String = permissionTitle(mode)

/** A face picture [image], cut round like [AssistantAvatar], drawn with [quality]. */
@Composable
internal fun FaceImage(image: ImageBitmap, contentDescription: String?, modifier: Modifier = Modifier, quality: FilterQuality = FilterQuality.Low) =
    Image(image, contentDescription, modifier.clip(CircleShape), contentScale = ContentScale.Crop, filterQuality = quality)

/** How a team's answers choice reads for a group, where the assistant runs in the group's cage (trial form). */
fun groupTitle(answers: TeamProfiles.Answers): String = answers.inTrial().let { it.trialTitle ?: it.title }
