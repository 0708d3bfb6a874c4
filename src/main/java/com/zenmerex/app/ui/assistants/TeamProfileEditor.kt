package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.launch

/** A person the assistant will share a group with. */
data class TeamPeer(val id: String, val name: String)

/** The pages of the group-assistant profile editor. */
enum class GroupAssistantPage(val title: String) {
    Summary("Ассистент в группе"),
    Answers("Кому отвечает"),
    Sees("Что видит"),
    Limits("Сколько говорит"),
}

/**
 * How an assistant behaves in a group ([chat], or a new group when null, named [where]): whom it
 * answers, what it sees, its notebook and its limits, starting from a preset. With [join] the
 * chosen profile goes to [TeamJoin.onAdd] (the group is still being made); without it the
 * profile is saved for the group at once. [footer] gets whether the profile can be used and the
 * action that uses it; [onChooseOther] goes back to picking another assistant.
 */
@Composable
fun TeamProfileEditor(
    client: HappierClient,
    assistant: Assistants.Assistant,
    chat: String?,
    where: String,
    join: TeamJoin?,
    onChooseOther: (() -> Unit)? = null,
    initial: TeamProfiles.Profile? = null,
    page: MutableState<GroupAssistantPage> = remember { mutableStateOf(GroupAssistantPage.Summary) },
    footer: @Composable (ready: Boolean, submit: () -> Unit) -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val key = Assistants.avatarKey(assistant.session)
    var profile by remember(assistant.session.id, chat) {
        mutableStateOf(initial ?: key?.let { TeamProfiles.effective(settings, it, chat) } ?: TeamProfiles.Profile())
    }
    var problem by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val peers = join?.peers.orEmpty()
    // A whitelist needs someone on it.
    val ready = !saving && (profile.answers != TeamProfiles.Answers.Whitelist || profile.answersWhitelist.isNotEmpty())
    val submit: () -> Unit = {
        if (join != null) join.onAdd(profile.copy(at = System.currentTimeMillis()))
        else {
            saving = true; problem = null
            scope.launch {
                runCatching { client.saveTeamProfile(assistant, chat, profile.copy(at = System.currentTimeMillis())) }
                    .onFailure { problem = ErrorText.of(it, "Не сохранилось") }
                saving = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (page.value != GroupAssistantPage.Summary) {
                IconButton(onClick = { page.value = GroupAssistantPage.Summary }, title = "Назад") { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                AppText(page.value.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                AppText("${assistant.name} $where", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (page.value) {
                GroupAssistantPage.Summary -> {
                    AppText("Как вести себя", style = MaterialTheme.typography.labelLarge)
                    val now = TeamProfiles.presetOf(profile)
                    TeamProfiles.Preset.entries.forEach { p ->
                        Pick(p.title, p.subtitle, p == now) { profile = profile.with(p) }
                    }
                    AppText("Подробнее", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                    Pick(GroupAssistantPage.Answers.title, profile.answers.title, false) { page.value = GroupAssistantPage.Answers }
                    Pick(GroupAssistantPage.Sees.title, profile.sees.title, false) { page.value = GroupAssistantPage.Sees }
                    Pick(GroupAssistantPage.Limits.title, "${profile.botTalk.title} · подряд до ${profile.burst}", false) { page.value = GroupAssistantPage.Limits }
                    Toggle("Блокнот группы", "Читает заметки группы", profile.notebook) { profile = profile.copy(notebook = it) }
                    Toggle("Пишет в блокнот", "Оставляет заметки для группы", profile.writeNotebook) { profile = profile.copy(writeNotebook = it) }
                    Toggle("Реакции", "Отвечает реакцией, когда слов не нужно", profile.react) { profile = profile.copy(react = it) }
                    if (onChooseOther != null) TextButton(onClick = onChooseOther) { AppText("Выбрать другого ассистента") }
                }
                GroupAssistantPage.Answers -> {
                    TeamProfiles.Answers.entries.forEach { a -> Pick(a.title, a.subtitle, a == profile.answers) { profile = profile.copy(answers = a) } }
                    if (profile.answers == TeamProfiles.Answers.Whitelist) {
                        AppText("Кому ещё отвечает лично", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                        peers.forEach { p ->
                            val on = p.id in profile.answersWhitelist
                            Toggle(p.name, null, on) { yes ->
                                profile = profile.copy(answersWhitelist = if (yes) profile.answersWhitelist + p.id else profile.answersWhitelist - p.id)
                            }
                        }
                    }
                }
                GroupAssistantPage.Sees -> {
                    TeamProfiles.Sees.entries.forEach { s -> Pick(s.title, null, s == profile.sees) { profile = profile.copy(sees = s) } }
                    if (profile.sees == TeamProfiles.Sees.Selected) {
                        peers.forEach { p ->
                            Toggle(p.name, null, p.id in profile.seesWhitelist) { yes ->
                                profile = profile.copy(seesWhitelist = if (yes) profile.seesWhitelist + p.id else profile.seesWhitelist - p.id)
                            }
                        }
                    }
                }
                GroupAssistantPage.Limits -> {
                    TeamProfiles.BotTalk.entries.forEach { b -> Pick(b.title, b.subtitle, b == profile.botTalk) { profile = profile.copy(botTalk = b) } }
                    AppText("Ответов подряд", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                    TeamProfiles.BURSTS.forEach { n -> Pick("До $n", null, n == profile.burst) { profile = profile.copy(burst = n) } }
                    AppText("Тратит в день", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                    TeamProfiles.DAILY_USD.forEach { usd ->
                        Pick(if (usd == 0.0) "Без ограничения" else "До $$usd", null, usd == profile.dailyUsd) { profile = profile.copy(dailyUsd = usd) }
                    }
                }
            }
            problem?.let { Notice(it, isError = true) }
        }
        footer(ready, submit)
    }
}

@Composable
private fun Pick(title: String, subtitle: String?, on: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            AppText(title)
            subtitle?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        if (on) Icon(Icons.Outlined.Check, "Выбрано", tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun Toggle(title: String, subtitle: String?, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            AppText(title)
            subtitle?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        Switch(on, onChange)
    }
}
