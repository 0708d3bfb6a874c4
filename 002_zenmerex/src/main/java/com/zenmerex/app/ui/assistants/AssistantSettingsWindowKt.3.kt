package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsMenuWidth
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.SettingsSection
import com.zenmerex.app.ui.common.SettingsSectionGroup
import com.zenmerex.app.ui.common.SettingsSectionMenu

// Ширина колонки главной страницы в широком режиме.
private val MAIN_WIDTH = 960.dp

/**
 * Содержимое окна настроек ассистента.
 *
 * [wide] — слева меню разделов, справа открытая страница; иначе страницы сменяются
 * через [AnimatedContent].
 */
@Composable
private fun AssistantSettingsWindowContent(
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
    machines: State<List<Machine>>,
    searching: MutableState<Boolean>,
    onOpenApp: (String) -> Unit,
    onDismiss: () -> Unit,
    rights: RightsNavigation,
    layout: WindowShape,
    startPage: AssistantPage?,
    prefs: AppPrefs,
    chat: ChatController,
    avatarOpen: MutableState<Boolean>,
) {
    // Неизвестное имя страницы трактуется как отсутствие страницы.
    val page = pageDelegate.value?.let { name -> AssistantPage.entries.find { it.name == name } }
        ?: if (wide) AssistantPage.Main else null
    // An empty query means no search is active.
    val igText = queryDelegate.value

    // This summary replaces the static subtitle of the Memory entry in the menu.
    val memory = assistantMemorySummary(client, a, state.memory)
    // Экспертная страница и вложенные страницы в основную группу меню не попадают.
    val mainPages =
        AssistantPage.entries
            .filter { it != AssistantPage.Expert && !it.inner }
            .map {
                SettingsSection(
                    id = it.name,
                    title = it.title,
                    icon = it.icon,
                    subtitle = if (it == AssistantPage.Memory) memory else it.subtitle,
                    hue = it.hue,
                )
            }
    // Expert and Restart form a separate group shown last. The id "Restart" matches no
    // AssistantPage name, and restartOpen is handed to menuSelected alongside openPage.
    val restartSections =
        listOf(
            SettingsSection(
                id = AssistantPage.Expert.name,
                title = AssistantPage.Expert.title,
                icon = AssistantPage.Expert.icon,
                subtitle = AssistantPage.Expert.subtitle,
                hue = AssistantPage.Expert.hue,
            ),
            SettingsSection(
                id = "Restart",
                title = "Перезапуск…",
                icon = Icons.Outlined.RestartAlt,
                hue = Hue.Grey,
            ),
        )
    val menuSections =
        listOf(
            SettingsSectionGroup(title = null, sections = mainPages),
            SettingsSectionGroup(title = "Редко нужно", sections = restartSections),
        )
    // Search reruns only when the query, the extra entries or the assistant change. Entries for
    // this assistant come before searchEntries in the list passed to search.
    val found = remember(igText, searchEntries, a) {
        SettingsIndex.search(assistantSearchEntries(a) + searchEntries, igText)
    }

    // Wide mode shows the menu and the open page side by side, with Main as the default page.
    // Otherwise one screen at a time is shown.
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The menu has a fixed width. The page column takes all remaining width through
            // weight(1f).
            Box(Modifier.width(SettingsMenuWidth).fillMaxHeight()) {
                // While a query is typed the section groups are hidden and only the trailing
                // content is shown, which receives the search results in found.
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
            // Status bar padding is applied to the page column only; the menu box does not get it.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .statusBarsPadding(),
            ) {
                // The rights page takes its own back, menu and close callbacks and is shown
                // without the shared PageBar.
                if (page == AssistantPage.Rights) {
                    // The keys are exactly the values captured by back(), so a stale callback is
                    // never kept after one of them changes.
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
                    // The permissions menu action on the rights page leads to the Model page.
                    val menuBackTap = remember(openPage) { { openPage(AssistantPage.Model) } }
                    // Пока идёт операция, окно не закрывается.
                    val onClose = remember(state, onDismiss) { { if (!state.busy) onDismiss() } }
                    AssistantRightsPage(
                        client = client,
                        a = cur,
                        online = online,
                        rights = rights,
                        onBack = handleBack,
                        onPermissionsMenu = menuBackTap,
                        onClose = onClose,
                    )
                } else {
                    PageBar(
                        title = page?.title,
                        onBack = page?.parent?.let {
                            // The back arrow exists only for pages with a parent. With no page, or
                            // a top-level page, onBack is null. The remember keys cover every
                            // value back() captures, so the lambda is rebuilt when any of them
                            // changes.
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
                        // Keying by page discards state remembered inside the old page when
                        // another page opens, instead of carrying it into the new one.
                        key(page) {
                            // Main gets a wider column, 960 dp against 760 dp for every other
                            // page.
                            SettingsPageColumn(
                                maxWidth =
                                    if (page == AssistantPage.Main) {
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
        // In narrow mode page can be null, since no default to Main applies, and null is a valid
        // target state for the transition.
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
