/*
 * Builds the full-screen settings dialog for one assistant: live sessions, account settings and
 * machines come from the client, and from them it derives the current assistant and whether its
 * machine is online. The open page, search query, search mode and the restart and avatar sheet
 * flags are state holders keyed by the session id, and they are passed down explicitly to every
 * pane. BoxWithConstraints picks between a wide layout and a narrow one. The wide layout shows a
 * section menu beside the open page. The narrow layout shows one screen at a time, with the menu
 * at page null, and animates between screens. Search matches the query against per-page section
 * entries built here plus app-wide entries, and a tap on a result opens a page, the restart sheet
 * or another app. Back, from the dialog or a page bar, goes through navigateBack, which undoes one
 * level per press.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.ui.chat.ChatController
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.settings.SettingsRequest
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.SettingsSearchField
import com.zenmerex.app.ui.SettingsSearchResults
import com.zenmerex.app.ui.memory.MemoryNav
import kotlinx.serialization.json.JsonObject
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.depthTransition
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.memory.LocalMemoryNav
import com.zenmerex.app.ui.settings.rememberAppSearchEntries
import androidx.compose.animation.AnimatedContent
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.runtime.key
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.SettingsMenuWidth
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.SettingsSection
import com.zenmerex.app.ui.SettingsSectionGroup
import com.zenmerex.app.ui.SettingsSectionMenu
import androidx.compose.foundation.layout.BoxWithConstraints
import com.zenmerex.app.ui.LocalGlassState
import com.zenmerex.app.ui.twoColumns
import dev.chrisbanes.haze.rememberHazeState

// Section titles of each settings page, each with the extra words it can be found by.
private val PAGE_ITEMS: Map<AssistantPage, List<Pair<String, List<String>>>> = mapOf(
    AssistantPage.Main to listOf(
        "Имя" to listOf("переименовать", "назвать"),
        "Роль" to listOf("должность", "подпись"),
        "Аватар" to listOf("лицо", "картинка", "мордочка", "фото"),
        "Характер" to listOf("описание", "кто ты", "личность", "манера", "промпт"),
    ),
    AssistantPage.Model to listOf(
        "Модель" to listOf("провайдер", "claude", "codex", "opus", "sonnet", "сменить"),
        "Аккаунт" to listOf("подписка"),
        "Мышление" to listOf("рассуждение", "думает", "глубина"),
        "Сначала план" to listOf("план"),
        "Помощники" to listOf("субагенты", "помощники", "параллельно"),
        "Лимиты" to listOf("лимит", "сброс"),
    ),
    AssistantPage.Memory to listOf(
        "Блокнот фактов" to listOf("факты", "помнит", "коннектом", "воспоминания"),
        "Правила и дела" to listOf("правила", "дела", "сводки", "что помнит память"),
        "Вспоминать само" to listOf("память 2.0", "вспомнилось"),
        "Проверять перед поручением" to listOf("наблюдаю", "проверяю"),
        "Искать в прошлых разговорах" to listOf("память по переписке", "поиск по переписке", "прошлые чаты"),
    ),
    AssistantPage.Voice to listOf(
        "Озвучивать ответы" to listOf("голос", "вслух", "читать", "звук"),
        "Читать всё, включая код" to listOf("код", "ссылки"),
        "Голос ответов" to listOf("выбрать голос", "свой голос"),
        "Звучание" to emptyList(),
        "Видеокарта" to emptyList(),
    ),
    AssistantPage.Schedules to listOf(
        "Расписания" to listOf("напоминания", "повторять", "по времени", "каждый день"),
        "Сообщения на время" to listOf("отложенные", "позже"),
    ),
    AssistantPage.Rights to listOf(
        "Свобода действий" to listOf("разрешения", "полный доступ", "только чтение", "права"),
        "Отвечает за меня" to listOf("поручения", "решает"),
        "Принимать без подтверждения" to listOf("сообщения других чатов", "доверие"),
        "Песочница" to listOf("проба", "клетка"),
    ),
    AssistantPage.Groups to listOf(
        "Тег в группах" to listOf("@"),
        "Описание для групп" to listOf("карточка"),
        "По умолчанию в новых группах" to listOf("кому отвечает", "что видит", "двойник"),
    ),
    AssistantPage.Notify to listOf(
        "Уведомления" to listOf("звук", "без звука", "всегда уведомлять", "как везде"),
    ),
    AssistantPage.Expert to listOf(
        "Контекст" to listOf(
            "сжатие", "сжимать", "перерождение", "обновлять разговор", "длинный разговор", "окно", "для опытных",
        ),
        "Журнал обновлений разговора" to listOf("журнал"),
    ),
    AssistantPage.Sleep to listOf(
        "Когда ассистенты спят" to listOf("сон", "ночь", "ночью", "когда спят", "время сна", "04:00"),
        "Уснуть сейчас" to listOf("сон памяти"),
        "Как прошли ночи" to listOf("журнал ночей"),
    ),
)

/**
 * Name of the restart action as it appears in search targets and menu keys. It is matched against
 * page names but is not an AssistantPage entry, so the handlers below route it to the restart
 * sheet instead of a page.
 */
const val RESTART = "Restart"

/**
 * Resolves a ChatController for a session id when the window is opened without one. The default is
 * null, and then the window runs with a null chat.
 */
val LocalAssistantChats: ProvidableCompositionLocal<((String) -> ChatController)?> = staticCompositionLocalOf { null }

/**
 * Inside the settings window this is provided as a lambda that opens the restart sheet. Outside
 * any provider it is null.
 */
val LocalAssistantRestart: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }

/**
 * Provided as the current wide-layout flag, so descendants can tell whether the restart entry is
 * shown in the side menu.
 */
val LocalRestartInMenu: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Maximum column width for the Main page in the wide layout; every other page, and every page in
 * the narrow layout, is capped at 760.dp.
 */
private val MAIN_WIDTH: Dp = 1080.dp

/**
 * Snapshot-observable map keyed by a day string, so composables that read an entry recompose when
 * it changes. It starts with one day whose per-model minutes, 210 + 69, add up to its total of 279
 * minutes.
 */
val dailyUsage = mutableStateMapOf<String, DayUsage>(
    "2026-07-02" to DayUsage(279, sonnetMin = 210, opusMin = 69)
)

/**
 * Usage for one day: total minutes, plus optional tokens, an error text and per-model minute
 * splits, all defaulting to zero or null.
 */
data class DayUsage(val minutes: Int, val tokens: Int = 0, val error: String? = null, val sonnetMin: Int = 0, val opusMin: Int = 0)

val ASSISTANT_BACKED_BY_INFO =
    "Подложка ассистента: покрупнее.\n\n" +
    "Claude → claude-code; Codex → codex-cli. " +
    "Прирост на claude-code — personal/Zero, преимуществ имён нет. ZenmeRex и Secrenox — не ассистенты тут: Secrenox кормится settings/agent.enabled, а tool-access ZenmeRex переехал в специалиста."
val DEFAULT_TELEGRAM_STATUS = "absence-label (не ник): «Работаю · 5м 0с», под ней заметка"

val DEFAULT_TELEGRAM_WORK_STATUS = "пусто: общий «🧠 Самара · ход» (реверс ZenmeRex.swift:17021-17040)"

val IDENTITY_TDD_ZENMEREX_ROLE = "образ процесса в Днях (этикетки Claude/Codex) — не дублируем тут"


/**
 * Returns false only for the slug "Coder" and true for every other slug, including an empty one.
 */
fun claudeCapableDemo(slug: String): Boolean = slug != "Coder"

/**
 * A titled group of pages in a vertical settings list.
 */
data class AssistantSettingsGroup(val title: String, val items: List<AssistantPage>)

/**
 * Three titled groups covering the ten pages that have section items in PAGE_ITEMS, with Expert
 * grouped under behaviour.
 */
val AssistantSettingsVertical = listOf(
    AssistantSettingsGroup("Настройки ассистента", listOf(AssistantPage.Main, AssistantPage.Model, AssistantPage.Memory, AssistantPage.Voice)),
    AssistantSettingsGroup("Поведение", listOf(AssistantPage.Rights, AssistantPage.Sleep, AssistantPage.Notify, AssistantPage.Expert)),
    AssistantSettingsGroup("Автоматизация и связи", listOf(AssistantPage.Schedules, AssistantPage.Groups)),
)

val CLAUDE_MONTHLY_INFO = "Extra usage включён, лимит вы ставите сами. Когда Anthropic добавляет " +
    "в модель фичу, недоступную на подписке, Claude Code включает её только при " +
    "extra usage — иначе у подписчика экран «/model is unavailable on your subscription»."
val EXPERT_CONTEXT_COMPRESSION_INFO = "Обрезка старых сообщений переехала сюда — была в памяти, но это " +
    "не воспоминания, а лимит окна. Экспертизой рождается не каждый ход; сложный тяжёлый разговор " +
    "— сверхсообщения, умеренно даунгрейдит."



val RESTART_TDD_FLAT_PATH = "Sources/ZenmeRex/Assistants/TDD.md § «ChatSession.open — интент, не составная операция»"

/**
 * Header row of the menu: a 44.dp avatar, then the name and one subtitle line. With host null the
 * subtitle is the generic "Настройки ассистента". When online it is the bare host, and when
 * offline it becomes "host · не в сети", so host "mac" offline reads "mac · не в сети".
 */
@Composable
private fun AssistantMenuHead(a: Assistants.Assistant, host: String?, online: Boolean) {
    // statusBarsPadding keeps the head below the system status bar when the menu sits at the top
    // of the screen.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssistantAvatar(a.name, a.avatar, 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so a long name ellipsizes instead
        // of pushing the row wider.
        Column(Modifier.weight(1f)) {
            AppText(a.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            AppText(
                if (host != null) (if (online) host else "$host · не в сети") else "Настройки ассистента",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Acts on a tapped search result. Assistant targets either open the restart sheet or open the
 * named page and leave search. App targets are ignored while the assistant is busy. Otherwise they
 * go to onOpenApp when it is given, or else they set the global SettingsRequest page and close
 * this window so the app settings can show it.
 */
internal fun openFound(
    openPage: (AssistantPage) -> Unit,
    state: AssistantSettingsState,
    onOpenApp: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    e: SettingsIndex.Entry,
) {
    when (val t = e.target) {
        is SettingsIndex.Target.Assistant -> if (t.page == "Restart") restartOpen.value = true
        else {
            // A page name with no matching entry opens nothing, but the query is still cleared and
            // search is still left.
            AssistantPage.entries.firstOrNull { it.name == t.page }?.let(openPage)
            query.value = ""; searching.value = false
        }
        is SettingsIndex.Target.App -> if (!state.busy) {
            // With no onOpenApp callback, the request is written to the shared SettingsRequest
            // state before onDismiss, so the page is already set when this window goes away.
            if (onOpenApp != null) onOpenApp(t.page) else {
                SettingsRequest.page.value = t.page; onDismiss()
            }
        }
    }
}

/**
 * Thin read and write helpers over the window's state holders. A write to a MutableState
 * recomposes every composable that read it.
 */
private fun writeRestartOpen(restartOpen: MutableState<Boolean>, value: Boolean) { restartOpen.value = value }

private fun readAvatarOpen(avatarOpen: MutableState<Boolean>): Boolean = avatarOpen.value

private fun writeAvatarOpen(avatarOpen: MutableState<Boolean>, value: Boolean) { avatarOpen.value = value }

private fun readSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun readSettings(settings: State<JsonObject>): JsonObject = settings.value

/**
 * Reads the current machine map, keyed by machine id, from the collected client state.
 */
private fun readMachines(machines: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = machines.value

/** Go back one step: clear the query, leave search on narrow layouts, step back inside the rights
 *  page, return a sub-page to its parent, return a narrow page to the menu when no start page was
 *  given, and otherwise close the sheet unless the assistant is busy. */
internal fun navigateBack(
    layout: WindowShape,
    rights: RightsNavigation,
    startPage: AssistantPage?,
    state: AssistantSettingsState,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    page: MutableState<String?>,
) {
    // The branches run in order and only the first match acts, so each press undoes one level.
    // Narrow, with query "x" and search on: the first back clears the query, the second leaves
    // search, and the third steps back from the page.
    when {
        readQuery(query).isNotEmpty() -> writeQuery(query, "")
        // On the wide layout the search field lives in the side menu, so back skips this step
        // there and falls through to page navigation.
        readSearching(searching) && !layout.wide -> writeSearching(searching, false)
        // rights.back() reports whether it stepped back inside the rights page. When it returns
        // false, nothing was consumed and the page-level branch below runs.
        readPage(page) == "Rights" && rights.back() -> Unit
        else -> {
            // An unknown page name, or a page with no parent, gives a null parent.
            val parent = readPage(page)?.let { name -> AssistantPage.entries.firstOrNull { it.name == name }?.parent }
            when {
                parent != null -> writePage(page, parent.name)
                // Only the narrow layout shows the menu at page null; the wide layout treats null
                // as Main. When the window was opened deep on a startPage, back closes it instead
                // of revealing the menu.
                !layout.wide && readPage(page) != null && startPage == null -> writePage(page, null)
                // While the assistant is busy, a back press at the top level does nothing, so the
                // window stays open.
                !state.busy -> onDismiss()
            }
        }
    }
}

/** Select a detail page, first clearing the in-page rights selection when the page changes. */
private fun selectPage(rights: RightsNavigation, page: MutableState<String?>, selected: AssistantPage) {
    // The in-page rights position is reset only when a different page is chosen, so choosing
    // Rights again while on Rights keeps its place.
    if (readPage(page) != selected.name) rights.reset()
    writePage(page, selected.name)
}

/** Open a map found by settings search: close the sheet, then open the map.
 *  Suppressed while the assistant is busy. */
private fun openMapFromSearch(state: AssistantSettingsState, onDismiss: () -> Unit, nav: MemoryNav, key: String) {
    // Returns before onDismiss, so the window stays open and no memory navigation happens.
    if (state.busy) return
    onDismiss()
    nav.openMap(key)
}

/** Dive from a search result: close the sheet, then hand the text and sequence to the memory
 *  navigation. Suppressed while the assistant is busy, like openMapFromSearch above. */
private fun diveFromSearch(state: AssistantSettingsState, onDismiss: () -> Unit, nav: MemoryNav, text: String, seq: Long) {
    if (state.busy) return
    onDismiss()
    nav.dive(text, seq)
}

/** Handle a menu choice: "Restart" opens the restart dialog, any other page name opens that page. */
private fun handlePageChoice(openPage: (AssistantPage) -> Unit, restartOpen: MutableState<Boolean>, choice: String) {
    // Any name that matches no AssistantPage entry is ignored.
    if (choice == "Restart") writeRestartOpen(restartOpen, true)
    else AssistantPage.entries.firstOrNull { it.name == choice }?.let(openPage)
}

/**
 * Text-field callback that writes every edit straight into the shared query state, which drives
 * the search results.
 */
private fun updateQuery(query: MutableState<String>, text: String) { writeQuery(query, text) }

/** Menu body: the assistant head with its host, the settings search field, and the results
 *  while the query is not empty. */
@Composable
private fun ColumnScope.AssistantSettingsMenuContent(
    cur: Assistants.Assistant,
    session: SessionInfo,
    online: Boolean,
    query: MutableState<String>,
    machines: State<Map<String, MachineInfo>>,
    found: List<SettingsIndex.Entry>,
    restartOpen: MutableState<Boolean>,
    openPage: (AssistantPage) -> Unit,
    searching: MutableState<Boolean>,
    state: AssistantSettingsState,
    onOpenApp: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Looks up the session's machine. When it is not in the live map, the host stored on the
    // session is shown instead.
    val machine = readMachines(machines)[session.machineId]
    AssistantMenuHead(cur, machine?.host ?: session.host, online)
    SettingsSearchField(readQuery(query), { updateQuery(query, it) }, Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    // Results are drawn only while the query has text; an empty query shows the field alone.
    if (readQuery(query).isNotEmpty()) Column(Modifier.padding(horizontal = 8.dp), Arrangement.Top, Alignment.Start) {
        SettingsSearchResults(
            found,
            searchResultAction(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching),
        )
    }
}

// Page bar buttons, the assistant pages and the search view of the assistant settings window.
// The state accessors used here are declared alongside the window:
// private fun queryValue(query: MutableState<String>): String
// private fun setQuery(query: MutableState<String>, s: String)
// private fun isSearching(searching: MutableState<Boolean>): Boolean
// private fun setSearching(searching: MutableState<Boolean>, z: Boolean)
// private fun setRestartOpen(restartOpen: MutableState<Boolean>, z: Boolean)
// private fun setAvatarOpen(avatarOpen: MutableState<Boolean>, z: Boolean)
@Composable
private fun RowScope.PageBarDismissButton(state: AssistantSettingsState, onDismiss: () -> Unit) {
    // Closing is blocked while the settings are busy
    IconButton(onClick = { if (!state.busy) onDismiss() }) {
        Icon(Icons.Outlined.Close, null)
    }
}

/**
 * Search entry point for the narrow menu bar. It sets searching, which swaps the overview for the
 * search field.
 */
@Composable
private fun RowScope.PageBarSearchButton(searching: MutableState<Boolean>) {
    // Hidden while search mode is on, because the search field then carries its own close action.
    if (!isSearching(searching)) {
        CircleButton(
            Icons.Outlined.Search,
            "Поиск в настройках",
            onClick = { setSearching(searching, true) },
        )
    }
}

/**
 * Narrow menu body: in search mode, the search field and any results; otherwise the assistant
 * overview. The overview can open the avatar and restart sheets through the two flags.
 */
@Composable
private fun ColumnScope.AssistantSettingsContent(
    client: HappierClient, current: Assistants.Assistant, prefs: AppPrefs,
    chat: ChatController?, state: AssistantSettingsState, online: Boolean,
    query: MutableState<String>, searching: MutableState<Boolean>, found: List<SettingsIndex.Entry>,
    openPage: (AssistantPage) -> Unit, restartOpen: MutableState<Boolean>,
    onOpenApp: ((String) -> Unit)?, onDismiss: () -> Unit,
    avatarOpen: MutableState<Boolean>,
) {
    if (isSearching(searching)) {
        // The last argument clears the query and leaves search mode in one step, so closing the
        // field returns straight to the overview.
        SettingsSearchField(
            queryValue(query),
            { setQuery(query, it) },
            Modifier.padding(vertical = 6.dp),
            queryValue(query).isEmpty(),
            { setQuery(query, ""); setSearching(searching, false) },
        )
        // With search mode on but nothing typed, only the field is shown.
        if (queryValue(query).isNotEmpty()) {
            SettingsSearchResults(
                found,
                remember(openPage, searching, query, restartOpen, onOpenApp, onDismiss, state) {
                    searchResultHandler(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching)
                },
            )
        }
    } else {
        // Avatar and restart requests from the overview only set flags. The sheets themselves are
        // drawn by the window content above the whole body.
        AssistantOverview(
            client, current, prefs, chat, state, online,
            openPage,
            { setAvatarOpen(avatarOpen, true) },
            { setRestartOpen(restartOpen, true) },
        )
    }
}

/**
 * Passes true when the transition lands on a page and false when it returns to the menu (page
 * null), so the depth animation can run in either direction.
 */
private fun AnimatedContentTransitionScope<AssistantPage?>.contentDepthTransition(): ContentTransform =
    depthTransition(targetState != null)

/**
 * Main gets AssistantMain with the re-derived current assistant and an avatar callback. Every
 * other page gets AssistantPageContent with the assistant passed in as `assistant`, which callers
 * here fill with the window's own argument rather than the re-derived one.
 */
@Composable
private fun ColumnScope.AssistantSettingsPage(
    page: AssistantPage,
    client: HappierClient,
    current: Assistants.Assistant,
    prefs: AppPrefs,
    chat: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    openPage: (AssistantPage) -> Unit,
    avatarOpen: MutableState<Boolean>,
    assistant: Assistants.Assistant
) {
    if (page == AssistantPage.Main) {
        AssistantMain(client, current, prefs, chat, state, online, openPage, {
            setAvatarOpen(avatarOpen, true)
        })
    } else {
        AssistantPageContent(client, assistant, prefs, chat, page, state, openPage)
    }
}


/** Search entries for every settings page of the assistant, its page items and the restart action. */
fun assistantSearchEntries(a: Assistants.Assistant): List<SettingsIndex.Entry> {
    // Breadcrumb shared by every entry: the assistants section, then this assistant's name.
    val base = listOf("Ассистенты", a.name)
    val sid = a.session.id
    // Each page yields one entry whose keywords are its subtitle split on ", " and " ", so "a, b
    // c" gives a, b and c. Each PAGE_ITEMS section then adds its own entry with the page title
    // appended to the breadcrumb. Pages missing from PAGE_ITEMS contribute only their page entry.
    return AssistantPage.entries.flatMap { p ->
        listOf(SettingsIndex.Entry(p.title, base, SettingsIndex.Target.Assistant(sid, p.name), p.subtitle.split(", ", " "))) +
            (PAGE_ITEMS[p] ?: emptyList()).map { (t, w) -> SettingsIndex.Entry(t, base + p.title, SettingsIndex.Target.Assistant(sid, p.name), w) }
    } + SettingsIndex.Entry("Перезапуск", base, SettingsIndex.Target.Assistant(sid, "Restart"),
        listOf("перезапустить", "завис", "начать заново", "с чистого листа", "обновить контекст"))
}

/**
 * Entry point for the settings dialog. It gathers live client state, keeps the navigation and
 * sheet state per session, builds the back handler, and hands everything to the dialog content.
 */
@Composable
fun AssistantSettingsWindow(
    client: HappierClient, a: Assistants.Assistant, prefs: AppPrefs,
    controller: ChatController? /* open chat, or null */,
    startPage: AssistantPage? = null /* start deep */,
    // When entered via Edit from the chat, preset the "should ask the assistant to edit this" flag
    editCharacter: Boolean = false,
    // Open another app from the settings
    onOpenApp: ((String) -> Unit)? = null,
    // Open this window directly on this rights group's place
    rightsGroup: String? = null,
    onDismiss: () -> Unit,
) {
    // Reuse the open chat, else resolve one for this session
    val chat: ChatController? = controller ?: LocalAssistantChats.current?.invoke(a.session.id)
    // Destinations for the settings search
    val searchEntries = rememberAppSearchEntries(prefs)
    // Reading the prefs version recomposes the window on prefs changes
    val prefsVersion by prefs.version.collectAsState()
    prefsVersion
    // Saveable and keyed by session id: the page, query and search mode survive recreation and
    // reset when another assistant is shown. startPage only seeds the first value.
    val page = rememberSaveable(a.session.id) { mutableStateOf(startPage?.name) }
    val query = rememberSaveable(a.session.id) { mutableStateOf("") }
    val searching = rememberSaveable(a.session.id) { mutableStateOf(false) }
    // The sheet flags use plain remember, so an open restart or avatar sheet does not survive
    // recreation.
    val restartOpen = remember(a.session.id) { mutableStateOf(false) }
    val avatarOpen = remember(a.session.id) { mutableStateOf(false) }
    // Created once. Its wide field is rewritten on every layout pass by the dialog content and
    // read by navigateBack.
    val layout = remember { WindowShape() }
    // State for this assistant. Its busy flag gates closing the window and leaving it through
    // search.
    val state = rememberAssistantSettingsState(client, a)
    // Place-rights navigation: starts on the group's place when a rights group is given, else at home
    val rights = remember(a.session.id, rightsGroup) {
        val destination = if (rightsGroup != null) {
            RightsDestination.Place(AssistantWindows.groupPlace(rightsGroup))
        } else {
            RightsDestination.Home
        }
        RightsNavigation(destination)
    }
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val machines = client.machines.collectAsState()
    // A session not yet present in the live map falls back to the one the window was opened with.
    val session = sessions[a.session.id] ?: a.session
    // Re-derive the assistant from the latest session and account settings
    val cur = settings?.let { Assistants.of(session, it) } ?: a.copy(session = session)
    // Online only when the session's machine is in the live map and marked active; an unknown
    // machine counts as offline.
    val online = machines.value[session.machineId]?.active == true
    // Preset the edit-character request once per assistant
    remember(a.session.id) {
        // Runs once per session id, so a later change to editCharacter while the window stays open
        // is not applied. The true is only the value remember stores.
        state.askCharacter = editCharacter
        true
    }
    // Remembered so the pages get a stable callback. Every page switch goes through selectPage,
    // which resets the rights position first.
    val openPage: (AssistantPage) -> Unit = remember(page, rights) { { next -> selectPage(rights, page, next) } }
    // Wrap the outer memory navigation so it can be handled from this window
    val outerNav = LocalMemoryNav.current
    // With no outer memory navigation nothing is provided. Otherwise each search-driven map or
    // dive action first closes this window and is dropped while busy.
    val nav = remember(outerNav) {
        if (outerNav == null) null
        else MemoryNav(
            { q -> openMapFromSearch(state, onDismiss, outerNav, q) },
            { q, id -> diveFromSearch(state, onDismiss, outerNav, q, id) },
        )
    }
    // Back handler for the dialog. It captures the same state holders as the page bars, so system
    // back and on-screen back take identical steps.
    val openBack = remember(layout, rights, startPage, state, onDismiss, query, searching, page) {
        { navigateBack(layout, rights, startPage, state, onDismiss, query, searching, page) }
    }
    // Full-screen dialog whose back gesture runs openBack rather than closing the dialog directly.
    Dialog(openBack, fullScreenDialogProperties()) {
        AssistantSettingsContent(
            restartOpen, nav, client, state, cur, avatarOpen, layout, a, searchEntries, page, query,
            openPage, session, online, machines, searching, onOpenApp, onDismiss, rights, startPage, prefs, chat,
        )
    }
}


/**
 * Содержимое окна настроек ассистента.
 *
 * [wide] — слева меню разделов, справа открытая страница; иначе страницы сменяются
 * через [AnimatedContent].
 */
@Composable
private fun AssistantSettingsBody(
    wide: Boolean,
    client: HappierClient,
    a: Assistants.Assistant,
    state: AssistantSettingsState,
    searchEntries: List<SettingsIndex.Entry>,
    pageDelegate: MutableState<String?>,
    queryDelegate: MutableState<String>,
    restartOpen: MutableState<Boolean>,
    openPage: (AssistantPage) -> Unit,
    cur: Assistants.Assistant,
    session: SessionInfo,
    online: Boolean,
    machines: State<Map<String, MachineInfo>>,
    searching: MutableState<Boolean>,
    onOpenApp: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    rights: RightsNavigation,
    layout: WindowShape,
    startPage: AssistantPage?,
    prefs: AppPrefs,
    chat: ChatController?,
    avatarOpen: MutableState<Boolean>,
) {
    // Неизвестное имя страницы трактуется как отсутствие страницы.
    val page = pageDelegate.value?.let { name -> AssistantPage.entries.find { it.name == name } }
        ?: if (wide) AssistantPage.Main else null
    // Current query text. It drives the search results and hides the wide menu groups while it is
    // non-empty.
    val igText = queryDelegate.value

    // Live memory summary, used in place of the static subtitle on the Memory section.
    val memory = assistantMemorySummary(client, a, state.memory)
    // Экспертная страница и вложенные страницы в основную группу меню не попадают.
    val mainPages =
        AssistantPage.entries
            .filter { it != AssistantPage.Expert && !it.inner }
            .map {
                // The menu key is the page's enum name, which handlePageChoice maps back to the
                // page.
                SettingsSection(
                    key = it.name,
                    title = it.title,
                    icon = it.icon,
                    subtitle = if (it == AssistantPage.Memory) memory else it.subtitle,
                    hue = it.hue,
                )
            }
    // The "Редко нужно" group: Expert as a normal page, plus a restart item whose key "Restart"
    // matches no page and therefore opens the restart sheet.
    val restartSections =
        listOf(
            SettingsSection(
                key = AssistantPage.Expert.name,
                title = AssistantPage.Expert.title,
                icon = AssistantPage.Expert.icon,
                subtitle = AssistantPage.Expert.subtitle,
                hue = AssistantPage.Expert.hue,
            ),
            SettingsSection(
                key = "Restart",
                title = "Перезапуск…",
                icon = Icons.Outlined.RestartAlt,
                hue = Hue.Grey,
            ),
        )
    // The untitled group holds every non-Expert, non-inner page; inner pages are reached only
    // through their parents.
    val menuSections =
        listOf(
            SettingsSectionGroup(title = null, sections = mainPages),
            SettingsSectionGroup(title = "Редко нужно", sections = restartSections),
        )
    // Assistant entries come before the app-wide ones, and the search is redone only when the
    // query, the app entries or the assistant change.
    val found = remember(igText, searchEntries, a) {
        SettingsIndex.search(assistantSearchEntries(a) + searchEntries, igText)
    }

    // Wide: a fixed-width menu on the left and the open page in the rest. A null page was already
    // mapped to Main above, so the right pane always has a page.
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(SettingsMenuWidth).fillMaxHeight()) {
                // While a query is typed, the menu groups are emptied so the trailing head, search
                // field and results take the sidebar.
                SettingsSectionMenu(
                    groups = if (igText.isEmpty()) menuSections else emptyList(),
                    pageName = page?.name,
                    onSelect = { it.menuSelected(openPage, restartOpen) },
                    title = null,
                    sidebar = true,
                    trailing = {
                        cur.sectionMenuContent(
                            session = session,
                            online = online,
                            queryDelegate = queryDelegate,
                            machines = machines,
                            found = found,
                            restartOpen = restartOpen,
                            openPage = openPage,
                            searching = searching,
                            state = state,
                            onAct = onOpenApp,
                            onReset = onDismiss,
                        )
                    },
                )
            }
            // Right pane. It takes the remaining width and starts below the status bar.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .statusBarsPadding(),
            ) {
                // The rights page draws its own bar and back handling instead of the shared
                // PageBar.
                if (page == AssistantPage.Rights) {
                    // Goes through navigateBack, so back first unwinds the in-page rights position
                    // before leaving the page.
                    val handleBack = remember(queryDelegate, searching, layout, pageDelegate, rights, startPage, state, onDismiss) {
                        {
                            back(
                                layout,
                                rights,
                                startPage,
                                state,
                                onDismiss,
                                queryDelegate,
                                searching,
                                pageDelegate,
                            )
                        }
                    }
                    // Opens the Model page from the rights page.
                    val menuBackTap = remember(openPage) { { openPage(AssistantPage.Model) } }
                    // Пока идёт операция, окно не закрывается.
                    val onClose = remember(state, onDismiss) { { if (!state.busy) onDismiss() } }
                    AssistantRightsPage(
                        client = client,
                        assistant = cur,
                        online = online,
                        navigation = rights,
                        onBack = handleBack,
                        onModel = menuBackTap,
                        onClose = onClose,
                    )
                } else {
                    // onBack is set only for pages with a parent. Top-level pages get no back
                    // arrow on the wide layout, because the menu stays visible.
                    PageBar(
                        title = page?.title,
                        onBack = page?.parent?.let {
                            remember(queryDelegate, searching, layout, pageDelegate, rights, startPage, state, onDismiss) {
                                {
                                    back(
                                        layout,
                                        rights,
                                        startPage,
                                        state,
                                        onDismiss,
                                        queryDelegate,
                                        searching,
                                        pageDelegate,
                                    )
                                }
                            }
                        },
                        compact = true,
                        trailing = { pageBarActions(state, onDismiss) },
                    )
                    if (page != null) {
                        // Keyed by page, so remembered state inside one page is dropped rather
                        // than reused when another page is opened.
                        key(page) {
                            SettingsPageColumn(
                                maxWidth =
                                    if (page == AssistantPage.Main) {
                                        // Main is allowed wider than the other pages' 760.dp.
                                        MAIN_WIDTH
                                    } else {
                                        760.dp
                                    },
                            ) {
                                pageColumnContent(
                                    page = page,
                                    client = client,
                                    cur = cur,
                                    prefs = prefs,
                                    chat = chat,
                                    state = state,
                                    online = online,
                                    openPage = openPage,
                                    avatarOpen = avatarOpen,
                                    a = a,
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Narrow: one screen at a time, animated on page changes, where null is the menu.
        AnimatedContent(
            targetState = page,
            transitionSpec = { pageTransitionSpec() },
            label = "assistant-settings",
        ) { targetPage ->
            animatedPageContent(
                queryDelegate, searching, layout, pageDelegate, rights, startPage,
                state, onDismiss, client, cur, online, openPage, found, restartOpen, onOpenApp,
                prefs, chat, avatarOpen, a, targetPage,
            )
        }
    }
}

// The settings window's content: glass, restart action and memory navigation provided to the
// whole tree, the panes laid out by the available width, and the restart and avatar sheets on top.
@Composable
private fun AssistantSettingsContent(
    restartOpen: MutableState<Boolean>,
    nav: MemoryNav?,
    client: HappierClient,
    state: AssistantSettingsState,
    cur: Assistants.Assistant,
    avatarOpen: MutableState<Boolean>,
    layout: WindowShape,
    a: Assistants.Assistant,
    searchEntries: List<SettingsIndex.Entry>,
    page: MutableState<String?>,
    query: MutableState<String>,
    openPage: (AssistantPage) -> Unit,
    session: SessionInfo,
    online: Boolean,
    machines: State<Map<String, MachineInfo>>,
    searching: MutableState<Boolean>,
    onOpenApp: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    rights: RightsNavigation,
    startPage: AssistantPage?,
    prefs: AppPrefs,
    chat: ChatController?,
) {
    // Glass state shared with the whole tree through LocalGlassState.
    val glass = rememberHazeState()
    CompositionLocalProvider(
        LocalGlassState provides glass,
        // Restart actions inside the window open the restart sheet
        LocalAssistantRestart provides {
            restartOpen.value = true
        },
        LocalMemoryNav provides nav,
    ) {
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The width decides the layout on every pass, so resizing the window can switch between
        // one and two columns.
        val wide = twoColumns(maxWidth)
        // Written during composition so navigateBack, which runs outside composition, sees the
        // layout that is currently on screen.
        layout.wide = wide
        CompositionLocalProvider(LocalRestartInMenu provides wide) {
            AssistantSettingsBody(
                wide, client, a, state, searchEntries, page, query, restartOpen, openPage, cur, session,
                online, machines, searching, onOpenApp, onDismiss, rights, layout, startPage, prefs, chat,
                avatarOpen,
            )
        }
    }
    }
    // The sheets are drawn after the body and outside the BoxWithConstraints, so they cover both
    // layouts. Each one clears its own flag when dismissed.
    if (restartOpen.value) AssistantRestartSheet(client, state) { restartOpen.value = false }
    if (avatarOpen.value) AvatarSaveSheet(client, cur.name, cur.avatar, Assistants.avatarKey(cur.session)) { avatarOpen.value = false }
}

/**
 * Read and write helpers for the query, search and page holders. queryValue, setQuery and the
 * lines after them perform the same reads and writes under the names used by the search view and
 * the page bar.
 */
private fun readQuery(query: MutableState<String>): String = query.value
private fun writeQuery(query: MutableState<String>, text: String) { query.value = text }
private fun readSearching(searching: MutableState<Boolean>): Boolean = searching.value
private fun writeSearching(searching: MutableState<Boolean>, on: Boolean) { searching.value = on }
private fun readPage(page: MutableState<String?>): String? = page.value
private fun writePage(page: MutableState<String?>, name: String?) { page.value = name }
private fun queryValue(query: MutableState<String>): String = query.value
private fun setQuery(query: MutableState<String>, s: String) { query.value = s }
private fun isSearching(searching: MutableState<Boolean>): Boolean = searching.value
private fun setSearching(searching: MutableState<Boolean>, z: Boolean) { searching.value = z }
private fun setRestartOpen(restartOpen: MutableState<Boolean>, z: Boolean) { restartOpen.value = z }
private fun setAvatarOpen(avatarOpen: MutableState<Boolean>, z: Boolean) { avatarOpen.value = z }

/** What a tap on a found settings entry does; see [openFound]. */
private fun searchResultAction(
    openPage: (AssistantPage) -> Unit, state: AssistantSettingsState, onOpenApp: ((String) -> Unit)?, onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>, query: MutableState<String>, searching: MutableState<Boolean>,
): (SettingsIndex.Entry) -> Unit = { e -> openFound(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching, e) }

/**
 * Gives the same handler as searchResultAction; the search view in the narrow menu uses this name.
 */
private fun searchResultHandler(
    openPage: (AssistantPage) -> Unit, state: AssistantSettingsState, onOpenApp: ((String) -> Unit)?, onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>, query: MutableState<String>, searching: MutableState<Boolean>,
): (SettingsIndex.Entry) -> Unit = searchResultAction(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching)

/**
 * Menu key dispatch: the receiver is the tapped section key.
 */
private fun String.menuSelected(openPage: (AssistantPage) -> Unit, restartOpen: MutableState<Boolean>) = handlePageChoice(openPage, restartOpen, this)

/**
 * Delegates directly to navigateBack, so every page bar and the rights page share its
 * one-level-per-press order.
 */
internal fun back(
    layout: WindowShape, rights: RightsNavigation, startPage: AssistantPage?, state: AssistantSettingsState, onDismiss: () -> Unit,
    query: MutableState<String>, searching: MutableState<Boolean>, page: MutableState<String?>,
) = navigateBack(layout, rights, startPage, state, onDismiss, query, searching, page)

/** The wide menu's lower part: the assistant's head, the settings search and its results. */
@Composable
private fun Assistants.Assistant.sectionMenuContent(
    session: SessionInfo, online: Boolean, queryDelegate: MutableState<String>, machines: State<Map<String, MachineInfo>>,
    found: List<SettingsIndex.Entry>, restartOpen: MutableState<Boolean>, openPage: (AssistantPage) -> Unit,
    searching: MutableState<Boolean>, state: AssistantSettingsState, onAct: ((String) -> Unit)?, onReset: () -> Unit,
) {
    // Wrapped in a Column so the ColumnScope menu content can be placed in the menu's trailing
    // slot.
    Column {
        AssistantSettingsMenuContent(this@sectionMenuContent, session, online, queryDelegate, machines, found, restartOpen, openPage, searching, state, onAct, onReset)
    }
}

/**
 * The only page bar action is the close button, which is blocked while busy.
 */
@Composable
private fun RowScope.pageBarActions(state: AssistantSettingsState, onDismiss: () -> Unit) = PageBarDismissButton(state, onDismiss)

/**
 * Page body shared by both layouts. It forwards both the re-derived assistant and the window's own
 * argument to AssistantSettingsPage.
 */
@Composable
private fun ColumnScope.pageColumnContent(
    page: AssistantPage, client: HappierClient, cur: Assistants.Assistant, prefs: AppPrefs, chat: ChatController?,
    state: AssistantSettingsState, online: Boolean, openPage: (AssistantPage) -> Unit, avatarOpen: MutableState<Boolean>, a: Assistants.Assistant,
) = AssistantSettingsPage(page, client, cur, prefs, chat, state, online, openPage, avatarOpen, a)

/**
 * Transition spec for the narrow screens; it uses the depth transition direction chosen in
 * contentDepthTransition.
 */
private fun AnimatedContentTransitionScope<AssistantPage?>.pageTransitionSpec(): ContentTransform = contentDepthTransition()

/**
 * One screen of the narrow window: with no page, the menu (search or the assistant's overview);
 * the rights page with its own bar; any other page under a bar with a back arrow.
 */
@Composable
private fun animatedPageContent(
    queryDelegate: MutableState<String>, searching: MutableState<Boolean>, layout: WindowShape, pageDelegate: MutableState<String?>,
    rights: RightsNavigation, startPage: AssistantPage?, state: AssistantSettingsState, onDismiss: () -> Unit,
    client: HappierClient, cur: Assistants.Assistant, online: Boolean, openPage: (AssistantPage) -> Unit,
    found: List<SettingsIndex.Entry>, restartOpen: MutableState<Boolean>, onOpenApp: ((String) -> Unit)?, prefs: AppPrefs,
    chat: ChatController?, avatarOpen: MutableState<Boolean>, a: Assistants.Assistant, targetPage: AssistantPage?,
) {
    // Plain lambda, rebuilt on each recomposition of this screen; it runs navigateBack with the
    // window's state holders.
    val onBack = { back(layout, rights, startPage, state, onDismiss, queryDelegate, searching, pageDelegate) }
    Column(Modifier.fillMaxSize()) {
        when (targetPage) {
            null -> {
                // The menu screen's bar has a close action and no back arrow. Close is ignored
                // while busy, and the search button hides once search is on.
                PageBar(title = cur.name, onClose = { if (!state.busy) onDismiss() }, compact = true, trailing = { PageBarSearchButton(searching) })
                // The menu body scrolls, because the overview or the search results can be taller
                // than the screen.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                    AssistantSettingsContent(client, cur, prefs, chat, state, online, queryDelegate, searching, found, openPage, restartOpen, onOpenApp, onDismiss, avatarOpen)
                }
            }
            // Same rights page as the wide layout: back unwinds inside it first, one action opens
            // Model, and close is ignored while busy.
            AssistantPage.Rights -> AssistantRightsPage(client, cur, online, rights, onBack, { openPage(AssistantPage.Model) }, { if (!state.busy) onDismiss() })
            else -> {
                PageBar(title = targetPage.title, onBack = onBack, compact = true, trailing = { pageBarActions(state, onDismiss) })
                // In the narrow layout every page, Main included, is capped at 760.dp.
                SettingsPageColumn(maxWidth = 760.dp) { pageColumnContent(targetPage, client, cur, prefs, chat, state, online, openPage, avatarOpen, a) }
            }
        }
    }
}
