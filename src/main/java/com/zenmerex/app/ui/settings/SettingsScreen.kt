/*
 * Hosts the whole settings area as a set of remembered navigation cells: page, platform page
 * index, appearance section with its trail, computer, this-computer sub page, terminal sheet,
 * assistant window and search. open moves those cells to a target, and back unwinds them one level
 * at a time in a fixed order. Place gathers the cells into one value whose depth decides, on a
 * narrow window, between the home list and a page. On a wide window both show side by side.
 * PageContent picks the title and body from the cells, and PageBody maps each Page to its
 * composable.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BlurOn
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.notify.CategoryNotify
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.notify.inAppNotify
import com.zenmerex.app.notify.setCategoryNotify
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SettingsMenuWidth
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.SettingsSearchField
import com.zenmerex.app.ui.SettingsSearchResults
import com.zenmerex.app.ui.SliderRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.assistants.AssistantPage
import com.zenmerex.app.ui.assistants.AssistantSettingsWindow
import com.zenmerex.app.ui.achievements.AchievementsPage
import com.zenmerex.app.ui.term.MachineSignInSheet
import com.zenmerex.app.ui.theme.Accent
import kotlinx.coroutines.launch

/**
 * The settings: the home list ([SettingsHome]) and the page open from it, side by side on a wide
 * window and one at a time on a narrow one. [section] opens a page by its [Page] name (or an
 * assistant's settings by its key) when the screen starts; [embedded] — drawn inside the shell,
 * so the home list gets a back bar of its own.
 */
@Composable
fun SettingsScreen(
    prefs: AppPrefs,
    client: HappierClient,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    section: String?,
    embedded: Boolean = false,
) {
    // Supplies the platform pages and rows, such as the key storage text, log sharing and
    // notification delivery, that the pages below ask for.
    val platform = rememberSettingsPlatform()
    // Collected so the search entries and the pages recompute when a preference changes. It is
    // also provided as LocalPrefsVersion for composables deeper down.
    val prefsVersion by prefs.version.collectAsState()
    // The search text and flag survive configuration changes through rememberSaveable, while the
    // navigation cells below use plain remember and start over.
    val query = rememberSaveable { mutableStateOf("") }
    val searching = rememberSaveable { mutableStateOf(false) }
    // The id of the computer whose own page is open.
    val nodeOf = remember { mutableStateOf<String?>(null) }
    // A sub page of this computer, by the key ThisComputerPages gives a title for.
    val subOf = remember { mutableStateOf<String?>(null) }
    val terminal = remember { mutableStateOf<TerminalLaunch?>(null) }
    val appearance = remember { mutableStateOf<AppearanceSub?>(null) }
    val appearanceTrail = remember { mutableStateOf("") }
    val page = remember { mutableStateOf<Page?>(null) }
    // An index into platform.extraPages, set by "extra:<i>" targets.
    val extra = remember { mutableStateOf<Int?>(null) }
    val assistant = remember { mutableStateOf<String?>(null) }
    val assistantPage = remember { mutableStateOf<String?>(null) }
    // One function that moves all these cells to a target. Search results, menu rows and page
    // links all navigate through it.
    val open = settingsOpenRef(
        query, searching, nodeOf, subOf, terminal, appearance, appearanceTrail, page, extra, assistant, assistantPage,
    )
    // The asked section is opened once; a new section rebuilds the screen at its caller.
    LaunchedEffect(section) { section?.let { open(SettingsIndex.Target.App(it)) } }

    // Rebuilt on every composition from the current cell values, so depth always matches what is
    // open.
    val place = Place(page.value, extra.value, appearance.value, nodeOf.value, terminal.value, subOf.value)
    // Innermost first: this-computer sub page, appearance section (popping its trail), computer,
    // platform page, then the page moves to its parent, then the search is cleared, and finally
    // the screen is left through onBack. For example, from a computer's page the first back clears
    // nodeOf and the second moves from Computers to its parent.
    val back: () -> Unit = {
        when {
            subOf.value != null -> subOf.value = null
            appearance.value != null -> closeAppearance(appearance, appearanceTrail)
            nodeOf.value != null -> nodeOf.value = null
            extra.value != null -> extra.value = null
            // Sets the page to its parent, which is null for a top-level page.
            page.value != null -> page.value = page.value?.parent
            searching.value || query.value.isNotEmpty() -> { query.value = ""; searching.value = false }
            else -> onBack()
        }
    }
    // Recomputed only when the query or the prefs version changes, not on every keystroke
    // elsewhere.
    val found = remember(query.value, prefsVersion) {
        SettingsIndex.search(appSearchEntries(platform.extraPages), query.value)
    }
    // menu is true when the list is drawn as the side menu of the wide layout.
    val home: @Composable ColumnScope.(Boolean) -> Unit = { menu ->
        SettingsSearchField(query.value, { query.value = it; searching.value = it.isNotEmpty() }, Modifier.padding(vertical = 6.dp))
        if (query.value.isNotEmpty()) {
            // A chosen result goes through open, which also clears the query and the search flag.
            SettingsSearchResults(found) { open(it.target) }
        } else {
            // The highlighted home row is the open page's section name, or "extra:<i>" for a
            // platform page. With neither, nothing is highlighted.
            SettingsHome(client, platform.extraPages, page.value?.section?.name ?: extra.value?.let { "extra:$it" }, menu) { key ->
                open(SettingsIndex.Target.App(key))
            }
        }
    }

    CompositionLocalProvider(LocalPrefsVersion provides prefsVersion) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At 840dp or wider, the home list and the page stand side by side.
            val wide = maxWidth >= 840.dp
            if (wide) {
                Row(Modifier.fillMaxSize()) {
                    // The bottom padding keeps the last rows clear of the bar insets.
                    Column(Modifier.width(SettingsMenuWidth).fillMaxHeight().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = LocalBarInsets.current.bottom)) {
                        // Beside the page, the home bar's back leaves the whole screen at once. In
                        // the narrow layout it goes through back instead.
                        if (embedded) PageBar(title = "Настройки", onBack = onBack, compact = true)
                        home(true)
                    }
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // back reaches the page only when depth is over 1, so a first-level page
                        // beside the menu has no back arrow.
                        PageContent(prefs, client, platform, place, page, extra, appearance, appearanceTrail, nodeOf, subOf, terminal,
                            onLogout, back.takeIf { place.depth > 1 }, onOpen = { open(SettingsIndex.Target.App(it)) })
                    }
                }
            } else if (place.depth == 0) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = LocalBarInsets.current.bottom)) {
                    if (embedded) PageBar(title = "Настройки", onBack = back, compact = true)
                    home(false)
                }
            } else {
                // On a narrow window the page fills the screen and always gets back, which
                // eventually returns to the home list.
                PageContent(prefs, client, platform, place, page, extra, appearance, appearanceTrail, nodeOf, subOf, terminal,
                    onLogout, back, onOpen = { open(SettingsIndex.Target.App(it)) })
            }
        }
    }

    // An assistant's settings open as their own window over the screen.
    assistant.value?.let { key ->
        val sessions by client.sessions.collectAsState()
        // The assistant is looked up again whenever the sessions or account settings change, so
        // the window follows live data.
        val settings by client.accountSettings.collectAsState()
        // The key may be an assistant's key or its session id, and either matches.
        val a = remember(sessions, settings, key) { Assistants.list(sessions.values, settings).firstOrNull { it.key == key || it.session.id == key } }
        if (a == null) {
            // An unknown or vanished assistant clears the cell from an effect rather than during
            // composition.
            LaunchedEffect(key) { assistant.value = null }
        } else {
            // An unknown page name gives a null start page. Opening an app page from the window
            // closes the window first.
            AssistantSettingsWindow(
                client, a, prefs, null,
                startPage = AssistantPage.entries.firstOrNull { it.name == assistantPage.value },
                onOpenApp = { key -> assistant.value = null; open(SettingsIndex.Target.App(key)) },
                onDismiss = { assistant.value = null; assistantPage.value = null },
            )
        }
    }
    // The sign-in sheet opens over everything while a terminal launch is set, and dismissing it
    // clears the cell.
    terminal.value?.let { launch ->
        MachineSignInSheet(client = client, launch = launch, onDismiss = { terminal.value = null })
    }
}

/**
 * Moves the screen's state cells to [target]: an app page by its [Page] name (an appearance
 * section or a computer as its sub), `extra:<index>` for a platform page, a computer's own page
 * `computer:<id>`, or an assistant's settings. The search is left either way.
 */
internal fun settingsScreenOpen(
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    nodeOf: MutableState<String?>,
    subOf: MutableState<String?>,
    terminal: MutableState<TerminalLaunch?>,
    appearance: MutableState<AppearanceSub?>,
    appearanceTrail: MutableState<String>,
    page: MutableState<Page?>,
    extra: MutableState<Int?>,
    assistant: MutableState<String?>,
    assistantPage: MutableState<String?>,
    target: SettingsIndex.Target,
) {
    // Any navigation leaves the search, whatever the target.
    query.value = ""
    searching.value = false
    when (target) {
        is SettingsIndex.Target.Assistant -> {
            // An assistant target touches only the assistant cells, so the page behind it stays as
            // it was.
            assistant.value = target.session
            assistantPage.value = target.page
        }
        is SettingsIndex.Target.App -> {
            // The app target first resets every inner cell, so nothing from the previous page
            // carries into the new one.
            val key = target.page
            nodeOf.value = null
            subOf.value = null
            terminal.value = null
            appearance.value = null
            appearanceTrail.value = ""
            extra.value = null
            // The key is looked up as a Page name, and null means it names something else.
            val p = Page.entries.firstOrNull { it.name == key }
            when {
                // "extra:2" gives extra = 2 with no page. A non-numeric index leaves both null.
                key.startsWith("extra:") -> { page.value = null; extra.value = key.removePrefix("extra:").toIntOrNull() }
                // "computer:abc" opens Computers with nodeOf = "abc".
                key.startsWith("computer:") -> { page.value = Page.Computers; nodeOf.value = key.removePrefix("computer:") }
                p != null -> {
                    page.value = p
                    val sub = target.sub
                    // A sub that names no appearance section is ignored. Because the trail was
                    // just reset, opening pushes the null root onto it, so back returns to the
                    // appearance root.
                    if (p == Page.Appearance && sub != null) AppearanceSub.entries.firstOrNull { it.name == sub }?.let {
                        openAppearance(appearanceTrail, appearance, it)
                    }
                    // For Computers, the sub is taken as a machine id.
                    if (p == Page.Computers && sub != null) nodeOf.value = sub
                }
                // Anything else names an assistant, as the people list opens its bots.
                else -> { page.value = Page.Assistants; assistant.value = key; assistantPage.value = target.sub }
            }
        }
    }
}

/** Opens an appearance section, remembering the one left on the trail. */
internal fun openAppearance(appearanceTrail: MutableState<String>, appearance: MutableState<AppearanceSub?>, sub: AppearanceSub) {
    // The section being left is pushed before the new one is set. Reversing these two steps would
    // push the new section onto its own trail.
    appearanceTrail.value = AppearanceTrail.push(appearanceTrail.value, appearance.value)
    appearance.value = sub
}

/** Back from an appearance section to the one it was opened from. */
internal fun closeAppearance(appearance: MutableState<AppearanceSub?>, appearanceTrail: MutableState<String>) {
    // Pops the section to return to and the trail that remains. Both cells are updated together.
    val (previous, rest) = AppearanceTrail.pop(appearanceTrail.value)
    appearance.value = previous
    appearanceTrail.value = rest
}

/** Every page and section the settings search finds, with the words that lead to it. */
@Composable
fun rememberAppSearchEntries(prefs: AppPrefs): List<SettingsIndex.Entry> {
    // Keyed on the platform and the prefs version, so the index follows preference changes.
    val platform = rememberSettingsPlatform()
    val version by prefs.version.collectAsState()
    return remember(platform, version) { appSearchEntries(platform.extraPages) }
}

/**
 * Each Page is indexed with its parent's title as the path and its subtitle split on ", " or " "
 * as keywords, so "Theme, accent colour" gives Theme, accent and colour. Appearance sections with
 * an empty title are left out. Platform pages are indexed by position as "extra:<i>".
 */
internal fun appSearchEntries(extras: List<SettingsExtraPage>): List<SettingsIndex.Entry> =
    Page.entries.map { p ->
        SettingsIndex.Entry(p.title, listOfNotNull(p.parent?.title), SettingsIndex.Target.App(p.name), p.subtitle.split(", ", " "))
    } + AppearanceSub.entries.filter { it.title.isNotEmpty() }.map { s ->
        SettingsIndex.Entry(s.title, listOf(Page.Appearance.title), SettingsIndex.Target.App(Page.Appearance.name, s.name))
    } + extras.withIndex().map { (i, e) ->
        SettingsIndex.Entry(e.title, emptyList(), SettingsIndex.Target.App("extra:$i"), e.subtitle.split(", ", " "))
    }

/** The open page under its bar: a [Page], a platform page, a computer or an appearance section. */
@Composable
private fun PageContent(
    prefs: AppPrefs,
    client: HappierClient,
    platform: SettingsPlatform,
    place: Place,
    page: MutableState<Page?>,
    extra: MutableState<Int?>,
    appearance: MutableState<AppearanceSub?>,
    appearanceTrail: MutableState<String>,
    nodeOf: MutableState<String?>,
    subOf: MutableState<String?>,
    terminal: MutableState<TerminalLaunch?>,
    onLogout: () -> Unit,
    back: (() -> Unit)?,
    onOpen: (String) -> Unit,
) {
    // An index outside extraPages gives no platform page.
    val extraPage = extra.value?.let { platform.extraPages.getOrNull(it) }
    // With no page and no platform page open, Account is shown. This is what fills the wide
    // layout's side before any choice.
    val p = page.value ?: if (extraPage == null) Page.Account else null
    // Title precedence: this-computer sub page, appearance section (the root's own title when the
    // section has none), computer host, platform page, then the page.
    val title = when {
        subOf.value != null -> ThisComputerPages.title(subOf.value!!) ?: ""
        appearance.value != null -> appearance.value!!.title.ifEmpty { Page.Appearance.title }
        // The host comes from the live machine list. An unknown id falls back to the generic
        // label.
        nodeOf.value != null -> client.machines.collectAsState().value[nodeOf.value]?.host ?: "Компьютер"
        extraPage != null -> extraPage.title
        else -> p?.title ?: ""
    }
    Column(Modifier.fillMaxSize()) {
        PageBar(title = title, onBack = back, trailing = { extraPage?.barAction?.invoke() })
        // Wide or page-filling platform pages draw straight under the bar without the scrolled
        // column. back falls back to a no-op when there is none.
        if (extraPage != null && (extraPage.wide || extraPage.pageFilled)) {
            extraPage.content()
            extraPage.pageContent?.invoke()
            extraPage.extras?.invoke(client, back ?: {})
            return@Column
        }
        // The changelog scrolls its own list, so it stands outside the scrolled column.
        if (p == Page.Changelog && extraPage == null) {
            ChangelogPage(Modifier.weight(1f))
            return@Column
        }
        // Every other body shares one scrolled column.
        SettingsPageColumn(scroll = rememberScrollState()) {
            val sub = subOf.value
            val machine = nodeOf.value
            when {
                sub != null -> platform.ThisComputerPage(sub)
                extraPage != null -> {
                    extraPage.content()
                    extraPage.pageContent?.invoke()
                    extraPage.extras?.invoke(client, back ?: {})
                }
                // Covers both the appearance root, where the page is Appearance and no section is
                // open, and any open section.
                appearance.value != null || p == Page.Appearance ->
                    AppearancePage(prefs, appearance.value) { openAppearance(appearanceTrail, appearance, it) }
                // The subscriptions link switches the page and clears the computer in one step, so
                // back does not return to the computer.
                machine != null -> ComputerPage(client, platform, machine, { terminal.value = it },
                    { page.value = Page.Subscriptions; nodeOf.value = null }, { subOf.value = it })
                p != null -> PageBody(p, prefs, client, platform, onLogout, onOpen, { terminal.value = it }) { nodeOf.value = it }
            }
        }
    }
}

/** The body of one [Page]. */
@Composable
private fun ColumnScope.PageBody(
    p: Page,
    prefs: AppPrefs,
    client: HappierClient,
    platform: SettingsPlatform,
    onLogout: () -> Unit,
    onOpen: (String) -> Unit,
    onTerminal: (TerminalLaunch) -> Unit,
    onComputer: (String) -> Unit,
) {
    // Sub pages open by name through onOpen, so they reset inner state exactly like any other
    // navigation.
    val sub: (Page) -> Unit = { onOpen(it.name) }
    when (p) {
        Page.Account -> AccountPage(client, onLogout, sub)
        Page.Premium -> PremiumPage(client) { sub(Page.PremiumAdmin) }
        // No list of people's subscriptions reaches the app, so this page has nothing of its own.
        Page.PremiumAdmin -> Unit
        Page.Achievements -> AchievementsPage(client)
        // Appearance and Changelog bodies are drawn by PageContent before PageBody is reached.
        Page.Appearance -> Unit
        Page.Notifications -> NotificationsPage(prefs, platform, sub)
        Page.NotifyPeople -> CategoryPage(prefs, platform, NotifyCategory.People)
        Page.NotifyAssistants -> CategoryPage(prefs, platform, NotifyCategory.Assistants)
        Page.NotifyWork -> CategoryPage(prefs, platform, NotifyCategory.Work)
        Page.NotifyInApp -> InAppPage(prefs)
        Page.Chats -> ChatsPage(prefs, sub)
        Page.ChatView -> ChatViewPage(prefs)
        Page.Speech -> SpeechPage(client, prefs, sub)
        Page.SpeechServer -> SpeechServerPage(prefs)
        Page.Assistants -> AssistantsPage(client, onOpen)
        Page.Subscriptions -> SubscriptionsPage(client, onComputer, sub)
        Page.Readings -> ReadingsPage(client)
        Page.Computers -> {
            ComputersPage(client, prefs, platform, onComputer)
            // The Computers page also links to the terminal list below the machines.
            NavRow(title = Page.Terminal.title, icon = Page.Terminal.icon, hue = Page.Terminal.hue) { sub(Page.Terminal) }
        }
        Page.Terminal -> TerminalMachinesPage(client, onTerminal)
        Page.Server -> ServerPage(client, prefs)
        Page.Privacy -> {
            Group(title = "Где хранятся данные") {
                // Where the account key is kept, as described by the platform.
                InfoRow(label = "Ключ аккаунта", value = platform.keyStorage)
                AppText(platform.storageNote, Modifier.padding(16.dp))
            }
            platform.PrivacySection(prefs)
        }
        Page.About -> AboutPage(prefs, platform, sub)
        Page.Report -> ReportPage(client, prefs)
        Page.Changelog -> Unit
        Page.Diagnostics -> DiagnosticsPage(platform)
        Page.Developer -> DeveloperPage(prefs, client) { sub(Page.About) }
        Page.Invites -> InvitesPage(client, platform::shareText)
    }
}

/**
 * The profile card with its actions, phone linking, invites and server, and sign-out or account
 * deletion. sheet holds "profile", "emoji" or "friend" for the sheet shown, or null for none.
 */
@Composable
private fun AccountPage(client: HappierClient, onLogout: () -> Unit, sub: (Page) -> Unit) {
    var deleting by remember { mutableStateOf(false) }
    // The own profile: name, username and photo (ProfileSetupSheet), an emoji picture instead of a
    // photo, the friend link to share and a friend's link to add.
    var sheet by remember { mutableStateOf<String?>(null) }
    val me by client.me.collectAsState()
    // The photo helper is told whether the profile already has an avatar URL. Its note and busy
    // flag are shared with the link copy and emoji upload below.
    val photo = com.zenmerex.app.ui.people.rememberProfilePhoto(client, me?.avatarUrl != null)
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val openChat = com.zenmerex.app.ui.assistants.LocalOpenPeopleChat.current
    val scope = rememberCoroutineScope()
    ProfileCard(client, onOpen = { sheet = "profile" }) {
        photo.note?.let { (text, isError) -> AppText(text, Modifier.padding(horizontal = 16.dp), if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
        ActionRow(title = "Эмодзи вместо фото", icon = Icons.Outlined.EmojiEmotions) { sheet = "emoji" }
        ActionRow(title = "Скопировать ссылку для друзей", icon = Icons.Outlined.Link) {
            scope.launch { com.zenmerex.app.ui.people.copyFriendLink(client, clipboard, photo) }
        }
        ActionRow(title = "Добавить друга по ссылке", icon = Icons.Outlined.PersonAdd) { sheet = "friend" }
    }
    val profile = me
    // The profile sheet opens only once me has loaded. Until then the tap does nothing visible.
    when (sheet) {
        "profile" -> if (profile != null) com.zenmerex.app.ui.people.ProfileSetupSheet(
            client, profile, onDone = { sheet = null }, onLater = { sheet = null },
            usernames = com.zenmerex.app.core.people.ProfilePrompt.usernames(client.features.value),
        )
        "emoji" -> com.zenmerex.app.ui.people.EmojiAvatarSheet(onDismiss = { sheet = null }) { jpeg ->
            sheet = null
            // The sheet is closed and busy is set before the upload launches, so the card shows
            // progress at once.
            photo.busy = true
            scope.launch { com.zenmerex.app.ui.people.updateProfilePhoto(photo, client) { jpeg } }
        }
        "friend" -> com.zenmerex.app.ui.people.AddFriendSheet(client, { sheet = null }, { sid -> sheet = null; openChat?.invoke(sid) })
    }
    Group(title = "Телефон") { ConnectPhoneBlock(client, embedded = true) }
    Group {
        NavRow(title = Page.Invites.title, icon = Page.Invites.icon, hue = Page.Invites.hue) { sub(Page.Invites) }
        RowDivider()
        // The subtitle shows only the host part of the server URL.
        NavRow(title = Page.Server.title, subtitle = hostOf(client.creds.serverUrl), icon = Page.Server.icon, hue = Page.Server.hue) { sub(Page.Server) }
    }
    Group {
        ActionRow(title = "Выйти из аккаунта", icon = Icons.AutoMirrored.Outlined.Logout, onClick = onLogout)
        RowDivider()
        ActionRow(title = "Удалить аккаунт", icon = Icons.Outlined.DeleteForever, destructive = true, onClick = { deleting = true })
    }
    // A completed deletion goes through onLogout.
    if (deleting) DeleteAccountSheet(client, onDismiss = { deleting = false }, onDeleted = onLogout)
}

/**
 * Shows the server address and a tunnel switch. The switch is stored per host, so each server
 * keeps its own setting.
 */
@Composable
private fun ServerPage(client: HappierClient, prefs: AppPrefs) {
    val host = hostOf(client.creds.serverUrl)
    Group(title = "Сервер") {
        InfoRow(label = "Адрес", value = client.creds.serverUrl)
    }
    Group(title = "Туннель", footer = "Соединение с сервером через туннель, когда прямое не проходит") {
        SwitchRow(title = "Через туннель", checked = prefs.tunnelOn(host), icon = Icons.Outlined.Dns, hue = Hue.Blue) {
            prefs.setTunnelOn(host, it)
        }
    }
}

/** The appearance root and its sections: theme, accent, chat background, messages, glass and text size. */
@Composable
private fun ColumnScope.AppearancePage(prefs: AppPrefs, sub: AppearanceSub?, open: (AppearanceSub) -> Unit) {
    // The actual darkness, needed by the background and message previews, which get it as a flag.
    // System mode follows the OS.
    val dark = when (prefs.themeMode) {
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
        ThemeMode.System -> isSystemInDarkTheme()
    }
    when (sub) {
        // The root, where sub is null, shows the same view as the Theme section: theme and accent
        // pickers plus links to the other sections.
        null, AppearanceSub.Theme -> {
            Group(title = "Тема") {
                PickerRow(
                    title = "Оформление",
                    options = listOf(
                        Option(ThemeMode.System, "Как в системе"), Option(ThemeMode.Light, "Светлое"), Option(ThemeMode.Dark, "Тёмное"),
                    ),
                    selected = prefs.themeMode,
                    icon = Icons.Outlined.Palette,
                    hue = Hue.Violet,
                ) { prefs.themeMode = it }
                RowDivider()
                PickerRow(
                    title = "Цвет акцента",
                    options = Accent.entries.map { Option(it, it.title) },
                    selected = prefs.accent,
                    icon = Icons.Outlined.Palette,
                    hue = Hue.Accent,
                ) { prefs.accent = it }
            }
            Group {
                NavRow(title = AppearanceSub.Background.title, icon = Icons.Outlined.Wallpaper, hue = Hue.Blue) { open(AppearanceSub.Background) }
                RowDivider()
                NavRow(title = AppearanceSub.Messages.title, icon = Icons.Outlined.Reviews, hue = Hue.Green) { open(AppearanceSub.Messages) }
                RowDivider()
                NavRow(title = AppearanceSub.Glass.title, icon = Icons.Outlined.BlurOn, hue = Hue.Grey) { open(AppearanceSub.Glass) }
                RowDivider()
                NavRow(title = AppearanceSub.Font.title, icon = Icons.Outlined.FormatSize, hue = Hue.Orange) { open(AppearanceSub.Font) }
            }
        }
        AppearanceSub.Background -> BackgroundPage(prefs, dark, open)
        AppearanceSub.Patterns -> PatternsPage(prefs, dark)
        AppearanceSub.Messages -> MessagesPage(prefs, dark)
        // All general glass sections share one set of controls writing prefs.glass. Only bubbles
        // have their own setting.
        AppearanceSub.Glass, AppearanceSub.GlassPanels, AppearanceSub.GlassFields, AppearanceSub.GlassMenus -> Group {
            GlassControls(prefs.glass) { prefs.glass = it }
        }
        AppearanceSub.GlassBubbles -> Group { GlassControls(prefs.bubbleGlass) { prefs.bubbleGlass = it } }
        // The font-related sections share the two size sliders. A value of 1.25 reads "125%", and
        // both range from 80% to 150%.
        AppearanceSub.Font, AppearanceSub.Detailed, AppearanceSub.Colors, AppearanceSub.Palettes -> Group(title = "Размер") {
            SliderRow(title = "Текст", value = prefs.textScale, range = 0.8f..1.5f, valueText = { "${(it * 100).toInt()}%" }) { prefs.textScale = it }
            RowDivider()
            SliderRow(title = "Интерфейс", value = prefs.uiScale, range = 0.8f..1.5f, valueText = { "${(it * 100).toInt()}%" }) { prefs.uiScale = it }
        }
    }
}

/**
 * Lists the four notification categories as links, between the platform's banner and its delivery
 * settings.
 */
@Composable
private fun NotificationsPage(prefs: AppPrefs, platform: SettingsPlatform, sub: (Page) -> Unit) {
    platform.NotificationsBanner()
    Group {
        listOf(Page.NotifyPeople, Page.NotifyAssistants, Page.NotifyWork, Page.NotifyInApp).forEachIndexed { i, p ->
            if (i > 0) RowDivider()
            NavRow(title = p.title, icon = p.icon, hue = p.hue) { sub(p) }
        }
    }
    platform.NotificationsDelivery(prefs)
}

/** One category's switches: whether it notifies, with sound, and with the message text. */
@Composable
private fun CategoryPage(prefs: AppPrefs, platform: SettingsPlatform, c: NotifyCategory) {
    // A local copy per category. save updates it, then the prefs, then tells the platform about
    // the sound and vibration change.
    var v by remember(c) { mutableStateOf(prefs.categoryNotify(c)) }
    val save: (CategoryNotify) -> Unit = {
        v = it
        prefs.setCategoryNotify(c, it)
        platform.notifySoundChanged(c, it.sound, it.vibrate)
    }
    Group(title = c.title) {
        SwitchRow(title = "Уведомлять", checked = v.enabled) { save(v.copy(enabled = it)) }
        RowDivider()
        // Sound and preview stay visible but are disabled while the category is off, and they keep
        // their values.
        SwitchRow(title = "Со звуком", checked = v.sound, enabled = v.enabled) { save(v.copy(sound = it)) }
        RowDivider()
        SwitchRow(title = "Показывать текст", checked = v.preview, enabled = v.enabled) { save(v.copy(preview = it)) }
    }
}

@Composable
private fun InAppPage(prefs: AppPrefs) {
    // Each switch changes a copy of the whole setting and writes it back, so the other field is
    // kept.
    var v by remember { mutableStateOf(prefs.inAppNotify) }
    Group(title = "Когда приложение открыто") {
        SwitchRow(title = "Звук", checked = v.sound) { v = v.copy(sound = it); prefs.inAppNotify = v }
        RowDivider()
        SwitchRow(title = "Плашка сверху", checked = v.banner) { v = v.copy(banner = it); prefs.inAppNotify = v }
    }
}

/**
 * Send key choice, upload folder and a link to the chat view page.
 */
@Composable
private fun ChatsPage(prefs: AppPrefs, sub: (Page) -> Unit) {
    // Local copy so the row shows a saved folder at once. Saving goes through chatsPageUploadDir,
    // which receives this state.
    val dir = remember { mutableStateOf(prefs.uploadDir) }
    Group(title = "Отправка") {
        SwitchRow(title = "Enter отправляет", subtitle = "Иначе — Ctrl+Enter", checked = prefs.enterToSend, icon = Icons.Outlined.Keyboard, hue = Hue.Blue) {
            prefs.enterToSend = it
        }
    }
    Group(title = "Файлы") {
        EditValueRow(label = "Папка для файлов из чатов", value = dir.value, onSave = { v -> chatsPageUploadDir(prefs, dir, v) })
    }
    Group {
        NavRow(title = Page.ChatView.title, icon = Page.ChatView.icon, hue = Page.ChatView.hue) { sub(Page.ChatView) }
    }
}

/**
 * Each switch writes its preference directly and reads it back on the next composition.
 */
@Composable
private fun ChatViewPage(prefs: AppPrefs) {
    Group(title = "Что видно в переписке") {
        SwitchRow(title = "Размышления", checked = prefs.showReasoning) { prefs.showReasoning = it }
        RowDivider()
        SwitchRow(title = "Инструменты", checked = prefs.showTools) { prefs.showTools = it }
        RowDivider()
        SwitchRow(title = "Раскрывать инструменты", checked = prefs.expandTools) { prefs.expandTools = it }
        RowDivider()
        SwitchRow(title = "Компактные инструменты", checked = prefs.compactTools) { prefs.compactTools = it }
        RowDivider()
        SwitchRow(title = "Номера строк в изменениях", checked = prefs.diffLineNumbers) { prefs.diffLineNumbers = it }
        RowDivider()
        SwitchRow(title = "Переносить длинные строки", checked = prefs.wrapDiffs) { prefs.wrapDiffs = it }
        RowDivider()
        SwitchRow(title = "Пузыри у ответов", checked = prefs.agentBubbles) { prefs.agentBubbles = it }
    }
}

/**
 * Speech language, which computer speaks and which listens, the vocabulary, the voice and a link
 * to the own recognition server.
 */
@Composable
private fun SpeechPage(client: HappierClient, prefs: AppPrefs, sub: (Page) -> Unit) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    // Revoked machines are left out of the speaker and listener choices.
    val live = machines.values.filter { !it.revoked }
    val vocab = remember { mutableStateOf(prefs.sttVocabulary) }
    val vocabulary = remember(prefs) { VocabularyAction(prefs, vocab) }
    Group(title = "Речь") {
        PickerRow(
            title = "Язык",
            options = listOf(Option("auto", "Определять сам"), Option("ru", "Русский"), Option("en", "English")),
            selected = prefs.sttLanguage,
            icon = Icons.Outlined.Language,
            hue = Hue.Green,
        ) { prefs.sttLanguage = it }
        SpeechNodes.Kind.entries.forEach { kind ->
            RowDivider()
            // One remembered choice per kind, starting from the client's node or AUTO when none is
            // set.
            var chosen by remember(kind) { mutableStateOf(client.speechNode(kind) ?: SpeechNodes.AUTO) }
            PickerRow(
                title = if (kind == SpeechNodes.Kind.Voice) "Какой компьютер говорит" else "Какой компьютер слушает",
                options = listOf(Option(SpeechNodes.AUTO, "Сам выбирает")) + live.map { Option(it.id, it.host) },
                selected = chosen,
                icon = if (kind == SpeechNodes.Kind.Voice) Icons.Outlined.RecordVoiceOver else Icons.Outlined.Hearing,
                hue = Hue.Green,
            ) { id ->
                chosen = id
                // The picker updates at once, and AUTO is sent as null.
                scope.launch { setSpeechNodeSafely(client, kind, id.takeIf { it != SpeechNodes.AUTO }) }
            }
        }
        RowDivider()
        EditValueRow(label = "Словарь", value = vocab.value, onSave = { vocabulary(it) })
    }
    Group(title = "Голос") { MyVoiceRow(client, prefs) }
    Group {
        NavRow(title = Page.SpeechServer.title, icon = Page.SpeechServer.icon, hue = Page.SpeechServer.hue) { sub(Page.SpeechServer) }
    }
}

/**
 * The own recognition server's address and key. Saving the address bumps checkNow, which the key
 * action also receives.
 */
@Composable
private fun SpeechServerPage(prefs: AppPrefs) {
    val url = remember { mutableStateOf(prefs.sttBaseUrl) }
    val key = remember { mutableStateOf(prefs.sttApiKey) }
    val checkNow = remember { mutableStateOf(0) }
    val keyAction = remember(prefs) { SpeechServerPageKeyAction(prefs, key, checkNow) }
    Group(title = "Свой сервер распознавания", footer = "Пустой адрес — сервер аккаунта") {
        EditValueRow(label = "Адрес", value = url.value, onSave = { v -> prefs.sttBaseUrl = v; url.value = v; checkNow.value++ })
        RowDivider()
        // The key is masked except for its last four characters: "abcd1234" shows as "••••1234",
        // and a blank key shows nothing.
        EditValueRow(label = "Ключ", value = key.value, onSave = { keyAction(it) }, valueText = { if (it.isBlank()) "" else "••••" + it.takeLast(4) })
    }
}

/**
 * Lists the assistants from sessions and account settings, rebuilt when either changes. A row
 * opens the assistant by its key.
 */
@Composable
private fun AssistantsPage(client: HappierClient, onOpen: (String) -> Unit) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val list = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    if (list.isEmpty()) {
        Hint("Ассистентов пока нет")
        return
    }
    Group {
        list.forEachIndexed { i, a ->
            if (i > 0) RowDivider()
            NavRow(title = a.name, subtitle = a.role, icon = Icons.Outlined.AutoAwesome, hue = Hue.Pink) { onOpen(a.key) }
        }
    }
}

/**
 * Subscription limit cards with a refresh button and a link to readings. Leaving the page resets
 * SubscriptionsAdd.asked to false.
 */
@Composable
private fun SubscriptionsPage(client: HappierClient, onComputer: (String) -> Unit, sub: (Page) -> Unit) {
    val cards = rememberSubscriptionCards(client)
    val machines by client.machines.collectAsState()
    val state by client.accounts.state.collectAsState()
    DisposableEffect(Unit) { onDispose { SubscriptionsAdd.asked.value = false } }
    LimitsRefreshButton(client)
    // The empty hint waits for the accounts to load, so it does not flash while they are still
    // loading.
    if (state.loaded && cards.isEmpty()) Hint("Подписок пока нет: войдите в Claude или Codex на компьютере с ZenmeRex")
    cards.forEach { card -> LimitCard(card, machines, state, onClick = {}, onComputer = onComputer) }
    Group {
        NavRow(title = Page.Readings.title, icon = Page.Readings.icon, hue = Page.Readings.hue) { sub(Page.Readings) }
    }
}

/**
 * Version row, update check, and links to changelog, report, diagnostics and, once unlocked, the
 * developer page.
 */
@Composable
private fun AboutPage(prefs: AppPrefs, platform: SettingsPlatform, sub: (Page) -> Unit) {
    val check by UpdateCenter.checker.collectAsState()
    // Tap count and time of the last tap, which DeveloperTaps.step uses to decide on unlocking.
    // They live only while this page is shown.
    var taps by remember { mutableStateOf(0) }
    var lastTap by remember { mutableStateOf(0L) }
    var note by remember { mutableStateOf<String?>(null) }
    Group {
        // Quick taps on the version open the developer menu.
        ActionRow(title = "Версия ${PlatformInfo.versionName}", icon = Icons.Outlined.Info, onClick = {
            val now = System.currentTimeMillis()
            val step = DeveloperTaps.step(taps, lastTap, now, prefs.developerMenu)
            taps = step.taps
            lastTap = now
            note = step.note
            if (step.unlock) prefs.developerMenu = true
        })
        // The update row appears only when UpdateCenter provides a check action.
        check?.let { run ->
            RowDivider()
            ActionRow(title = "Проверить обновления", icon = Icons.Outlined.SystemUpdate, onClick = run)
        }
    }
    note?.let { Hint(it) }
    Group {
        // The developer link is listed only after prefs.developerMenu has been set.
        listOfNotNull(Page.Changelog, Page.Report, Page.Diagnostics, Page.Developer.takeIf { prefs.developerMenu }).forEachIndexed { i, p ->
            if (i > 0) RowDivider()
            NavRow(title = p.title, icon = p.icon, hue = p.hue) { sub(p) }
        }
    }
}

/**
 * Log sharing and cache clearing. The log is the current snapshot joined into lines.
 */
@Composable
private fun DiagnosticsPage(platform: SettingsPlatform) {
    var cleared by remember { mutableStateOf(false) }
    Group(title = "Журнал") {
        ActionRow(title = platform.shareLogLabel, icon = Icons.Outlined.Share, onClick = {
            platform.shareLog(AppLog.snapshot().joinToString("\n"))
        })
        RowDivider()
        ActionRow(title = "Очистить кэш", icon = Icons.Outlined.DeleteSweep, onClick = { platform.clearCaches(); cleared = true })
    }
    // The notice stays until the page leaves the composition, since nothing resets cleared.
    if (cleared) Notice(text = "Кэш очищен")
}
