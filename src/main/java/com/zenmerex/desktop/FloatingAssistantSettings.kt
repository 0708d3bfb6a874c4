/*
 * Builds the Compose settings UI for the on-screen assistant window: an entry for the settings
 * page, a standalone sheet, and the shared group that both of them render. FloatingAssistantGroup
 * reads DesktopPrefs and the optional client's sessions and account settings. From these it
 * derives the assistant list, the per-account selection and the two hotkey chords. It then either
 * passes slot lambdas to PresenceSettings, when AppPrefs is given, or lays the same slots out
 * itself in groups. The rows write their changes straight into DesktopPrefs, and collecting
 * floatingVersion is what triggers the re-read of plain prefs getters. Hotkey edits go through
 * HotkeySheet, which flags floatingHotkeyEditing while it is open and validates each captured
 * chord against the other hotkey before Save is enabled.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Switch
import com.zenmerex.app.ui.settings.SettingsExtraPage
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.settings.PresenceSettings
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.PickerRow
import androidx.compose.foundation.border
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Spellcheck
import androidx.compose.material.icons.outlined.VerticalAlignBottom
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import com.zenmerex.app.ui.ActionRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material3.Text as M3Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.input.key.KeyEvent
import com.zenmerex.app.ui.AppTextField

@Composable private fun RowScope.CloseSettingsLabel() = AppText("Закрыть настройки")

@Composable
private fun ColumnScope.AutostartRow() {
    // The initial value is read from Autostart.enabled once and kept by remember, so a change made
    // outside this row does not show until the row leaves composition and comes back.
    var autostart by remember { mutableStateOf(Autostart.enabled) }
    SwitchRow(
        title = "Запускать вместе с Windows",
        subtitle = null,
        checked = autostart,
        icon = Icons.Outlined.PowerSettingsNew,
        hue = Hue.Grey,
    ) {
        Autostart.setEnabled(it)
        // Re-read so the switch reflects whether the change actually took effect
        autostart = Autostart.enabled
    }
}

@Composable private fun RowScope.OnlyCurrentAssistantLabel() = AppText("Только текущий помощник")
@Composable internal fun RowScope.DoneLabel() = AppText("Готово")

@Composable internal fun KeyComboLabel() = AppText("Сочетание клавиш")
@Composable internal fun PressKeysHereLabel() = AppText("Нажмите клавиши здесь")
@Composable internal fun RowScope.DisableLabel() = AppText("Выключить")
@Composable internal fun RowScope.SaveLabel() = AppText("Сохранить")

// ═════════════════════════════════════════════════════════════
// «Помощник на экране» — настройки окна-помощника
// ═════════════════════════════════════════════════════════════
//
// Страница попадает в «Настройки» как [SettingsExtraPage] + [pageContent].

/** Страница «Помощник на экране» в «Настройках». */
fun floatingAssistantSettingsPage(
    prefs: DesktopPrefs,
    appPrefs: AppPrefs? = null,
): SettingsExtraPage = SettingsExtraPage(
    title = "Помощник на экране",
    subtitle = "Лицо ассистента поверх окон",
    icon = Icons.Outlined.Assistant,
    pageFilled = true,
    hue = Hue.Pink,
    pageContent = { pageContent(prefs) },
    extras = { client, unused -> pageExtras(prefs, appPrefs, client, unused) },
)

/**
 * The page body holds only the show switch; the rest of the assistant settings reach the page
 * through the extras lambda.
 */
@Composable
private fun pageContent(prefs: DesktopPrefs) = FloatingShowSwitch(prefs)

// The switch already sits at the top of the page, so the group below leaves it out.
@Composable
private fun pageExtras(prefs: DesktopPrefs, appPrefs: AppPrefs?, client: HappierClient?, back: () -> Unit) =
    FloatingAssistantGroup(prefs, client, appPrefs = appPrefs, switchInBar = true)

// Turning the assistant on also brings a closed window back.
private fun onFloatingShowChanged(prefs: DesktopPrefs, v: Boolean) {
    prefs.floatingEnabled = v
    // Turning the assistant off leaves floatingClosed untouched, so a window that was closed
    // before stays closed when it is switched on again only if this branch is skipped.
    if (v) prefs.floatingClosed = false
}

/** The avatar key [a] is selected and stored under. */
private fun key(a: Assistants.Assistant): String = Assistants.avatarKey(a.session.machineId, a.slug)

/** Переключатель «Показывать» для окна-помощника. */
@Composable
fun FloatingShowSwitch(prefs: DesktopPrefs) {
    // floatingEnabled is a plain property rather than Compose state, so without this collected
    // version the switch would keep a stale checked value after settings change.
    val version by prefs.floatingVersion.collectAsState()
    // Чтение версии подписывает переключатель на перерисовку при изменении настроек.
    @Suppress("UNUSED_VARIABLE") val unused = version
    Row(
        modifier = Modifier.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppText(
            "Показывать",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Switch(
            checked = prefs.floatingEnabled,
            onCheckedChange = remember(prefs) { { v: Boolean -> onFloatingShowChanged(prefs, v) } },
        )
    }
}

/** Лист настроек помощника в адаптивной шторке. */
@Composable
fun FloatingAssistantSettingsSheet(
    prefs: DesktopPrefs,
    client: HappierClient,
    speaker: StateFlow<Speaker.State>? = null,
    appPrefs: AppPrefs? = null,
    dismiss: () -> Unit,
) = AdaptiveSheet(dismiss) {
    // weight(1f, fill = false) lets the scrolling body shrink to its content but never take more
    // than the space left, so the "Готово" row below stays on screen when the settings are taller
    // than the sheet.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        FloatingAssistantGroup(prefs, client, speaker, appPrefs)
    }

    // This row sits outside the scrolling column, so the Done button stays pinned under the
    // scrolled content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.End,
    ) { TextButton(dismiss) { M3Text("Готово") } }
}

@Composable
private fun FloatingHotkeyField(
  prefs: DesktopPrefs,
  title: String,
  text: String,
  chord: FloatingHotkeyChord,
  cloud: Boolean = false,
  active: Boolean,
  available: Boolean,
  detect: Boolean,
  again: FloatingHotkeyChord?,
  onEdit: () -> Unit,
  onReset: () -> Unit,
  onChord: (FloatingHotkeyChord) -> Unit,
  onChordAgain: (FloatingHotkeyChord) -> Unit,
  onDetect: (Boolean) -> Unit,
  scope: ColumnScope,
) {
  // with(scope) puts the caller's ColumnScope in place as receiver, which AppearDetailField needs.
  with(scope) {
    // The lambda decides whether the row can open for editing: only when the hotkey is available,
    // not already active and not a cloud field. For example, available = true, active = true
    // yields false, so an open editor cannot be reopened.
    AppearDetailField(
      title,
      text,
      chord.label,
      active,
      available,
      { available && !active && !cloud },
      onEdit,
      onReset,
    )
    // A cloud field never expands. Otherwise an active field shows either live key capture, when
    // detect is set, or the preset group for the chord.
    if (active && !cloud) {
      if (detect) {
        FloatingHotkeyCapture(
          again = again,
          modifier =
            Modifier
              .padding(start = 18.dp, end = 18.dp, bottom = 8.dp)
              .fillMaxWidth(),
          onDetect = onDetect,
          onChord = onChord,
          onChordAgain = onChordAgain,
        )
      } else {
        FloatingHotkeyGroup(prefs, chord, onChord, Modifier.padding(start = 18.dp, end = 18.dp, bottom = 8.dp))
      }
    }
  }
}

@Composable
private fun HotkeySheet(
  prefs: DesktopPrefs,
  title: String,
  text: String,
  chord: FloatingHotkeyChord?,
  onChord: (FloatingHotkeyChord?) -> Unit,
  problem: (FloatingHotkeyChord) -> String?,
  onClose: () -> Unit,
) {
  // The candidate starts at the current chord and is remembered without a key, so a new chord
  // argument while the sheet is open does not overwrite what the user captured.
  val candidate = remember { mutableStateOf(chord) }
  // Null error means the candidate has no conflict; hotkeySheetContent keeps Save disabled while
  // this holds a message.
  val error = remember { mutableStateOf<String?>(null) }
  // The same requester is attached to the capture field and used by focusHotkeyField when the
  // sheet first composes.
  val focus = remember { FocusRequester() }
  // The effect sets floatingHotkeyEditing when the sheet enters composition. It returns
  // HotkeyEditingReset as its disposal result, which Compose runs when the sheet leaves
  // composition or prefs changes.
  DisposableEffect(prefs) { hotkeySheetEffect(prefs) }
  AdaptiveSheet(onClose) { hotkeySheetContent(onClose, title, text, focus, problem, candidate, error, onChord) }
}

/** The sheet's earlier layout: the preset group and live capture side by side. */
@Composable
private fun HotkeyPresetsSheet(
  prefs: DesktopPrefs,
  title: String,
  text: String,
  chord: FloatingHotkeyChord,
  onChord: (FloatingHotkeyChord) -> Unit,
  onChordAgain: (FloatingHotkeyChord) -> Unit,
  onClose: () -> Unit,
) {
  AdaptiveSheet(onClose) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp).widthIn(max = 520.dp)) {
      Text(
        title,
        modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 2.dp),
        style = androidx.compose.material.MaterialTheme.typography.subtitle1,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text,
        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 12.dp),
        style = androidx.compose.material.MaterialTheme.typography.body2,
        color = androidx.compose.material.MaterialTheme.colors.onSurface.copy(alpha = 0.72f),
      )
      FloatingHotkeyGroup(
        prefs = prefs,
        value = chord,
        onValue = onChord,
        modifier = Modifier.fillMaxWidth(),
      )
      // onDetect is a no-op here because the preset group and the capture are both always shown,
      // so there is no mode to switch.
      FloatingHotkeyCapture(
        again = chord,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        onDetect = { },
        onChord = onChord,
        onChordAgain = onChordAgain,
      )
      // Done only closes the sheet; chords have already been handed to onChord or onChordAgain as
      // they were picked.
      Button(
        onClick = onClose,
        modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
      ) { AppText("Готово") }
    }
  }
}

@Composable
fun FloatingAssistantGroup(
  prefs: DesktopPrefs,
  client: HappierClient? = null,
  speaker: StateFlow<Speaker.State>? = null,
  appPrefs: AppPrefs? = null,
  windowsKeys: Boolean = PlatformInfo.isWindows,
  switchInBar: Boolean = false,
) {
  val version = prefs.floatingVersion.collectAsState()
  // This is tri-state: null until registration has been tried. hotkeyGroupContent warns only on
  // false.
  val hotkeyAvailable = prefs.floatingHotkeyAvailable.collectAsState()
  // Also tri-state. hotkeysGroupContent turns null into the "available when unlocked" hint, false
  // into the "taken" message, and true into no detail.
  val recordReady = prefs.floatingRecordHotkeyAvailable.collectAsState()
  // Opens the record-hotkey sheet; editingOpen below does the same for the open-window hotkey.
  // Each sheet clears only its own flag on close.
  val editing = remember { mutableStateOf(false) }
  val editingOpen = remember { mutableStateOf(false) }
  // Both chords are re-read from prefs on each recomposition, which the version read below
  // triggers.
  val openChord = prefs.floatingOpenChord()
  val chord = prefs.floatingRecordChord()
  val windows = windowsKeys
  // With no client, sessions is an empty map and settings is null, so the assistant list is built
  // from nothing.
  val sessions = client?.sessions?.collectAsState()?.value.orEmpty()
  val settings = client?.accountSettings?.collectAsState()?.value
  val assistants = Assistants.list(sessions.values, settings)
  // The account cache key is null without a client, and every per-account row and sheet below
  // requires it to be non-null.
  val account = client?.creds?.cacheKey()
  // Keyed on the credentials, so the cloud identity is derived again only when they change.
  val cloudAccount = remember(client?.creds) { client?.creds?.let(FloatingCloudIdentity::accountOf) }
  // The resolve call reconciles the stored selection and the stored primary against the keys of
  // assistants that exist now. Without an account the result is an empty list.
  val selected =
    account?.let {
      FloatingAvatarSelection.resolve(
        available = assistants.map(::key),
        selected = prefs.floatingSelected(it),
        primary = prefs.floatingAssistant(it),
      )
    }.orEmpty()
  // Both sheet flags are keyed on the account, so switching accounts closes any open selection or
  // cloud sheet.
  val selecting = remember(account) { mutableStateOf(false) }
  val cloudSettings = remember(account) { mutableStateOf(false) }
  // Keyed on floatingEnabled: switching the assistant off closes the cloud sheet, while switching
  // it on does not reopen it.
  LaunchedEffect(prefs.floatingEnabled) {
    if (!prefs.floatingEnabled) cloudSettings.value = false
  }
  // Reading the state value here subscribes this composable to floatingVersion, so the plain prefs
  // getters used above and inside the slot lambdas are re-read after every settings change.
  version.value
  // Face choices exist only with a client, and are rebuilt when its credentials or prefs change.
  val faces = remember(client?.creds, prefs) { client?.let { DesktopFaceChoices(prefs, Accounts.idOf(it.creds)) } }
  // The content is split into top, who, where and end slots, so PresenceSettings and the fallback
  // column below can place the same rows.
  val top: @Composable ColumnScope.() -> Unit = {
    hotkeyGroupContent(openChord, switchInBar, hotkeyAvailable, prefs)
  }
  val who: @Composable ColumnScope.() -> Unit = { assistantsGroupContent(prefs, account, assistants, selecting, selected) }
  val where: @Composable ColumnScope.() -> Unit = { whereContent(prefs, windows, this) }
  val end: @Composable ColumnScope.() -> Unit = {
    floatingAssistantGroupContent(prefs, windows, cloudAccount, account, openChord, chord, editingOpen, recordReady, editing, cloudSettings, this)
  }
  if (appPrefs != null) {
    // The pair argument holds the current assistant key and a setter that routes through
    // pickFloatingAssistant. It is null when there is no account or no assistant is stored for it.
    PresenceSettings(appPrefs, client, PresenceLayout.Face, prefs.floatingEnabled, faces, account?.let(prefs::floatingAssistant), speaker, top, account?.let { a -> prefs.floatingAssistant(a)?.let { it to { value: String -> pickFloatingAssistant(prefs, a, value) } } }, who, where = where, end = end)
    } else {
      // Without AppPrefs the slots are stacked directly: top, two titled groups, then the trailing
      // groups.
      Column {
        top()
        Group("Кто на экране", content = { whoGroupContent(who, this) })
        Group("Где и когда", content = { whereGroupContent(where, this) })
        end()
      }
    }
    if (editing.value) {
    // The record chord is validated against the open chord through recordChordProblem, and saving
    // null clears it.
    HotkeySheet(
      prefs,
      title = "Клавиша записи",
      text =
        "Нажмите и отпустите — запись выбранному помощнику, ещё раз — текст в черновик, " +
          "отправку выбираете вы. Удерживайте — говорите, отпустите — сообщение уйдёт само, " +
          "как по рации.",
      chord = prefs.floatingRecordChord(),
      onChord = { saveRecordChord(prefs, it) },
      problem = { recordChordProblem(prefs, it) },
      onClose = { editing.value = false },
    )
  }
    if (editingOpen.value) {
      // Saving goes through saveOpenChord, which maps null and the default chord onto special
      // stored values.
      HotkeySheet(
        prefs,
        title = "Клавиша открытия",
        text = "Нажмите сочетание — оно будет открывать и закрывать окошко помощника из любой программы.",
        chord = prefs.floatingOpenChord(),
        onChord = { saveOpenChord(prefs, it) },
        problem = { openChordProblem(prefs, it) },
        onClose = { editingOpen.value = false },
      )
    }
    // Besides the flag, the assistant must be enabled and both account forms must be present. The
    // flag alone is not enough, because it can outlive a disabled assistant until the effect above
    // clears it.
    if (cloudSettings.value && prefs.floatingEnabled && account != null && cloudAccount != null) {
      val library = prefs.cloudLibrary
      // The options cover every listed assistant, not only the selected ones.
      val options = assistants.map { Option(key(it), it.name) }
      FloatingCloudSettings(library, cloudAccount, options, prefs.floatingAssistant(account)) { cloudSettings.value = false }
    }
    if (selecting.value && account != null) {
      AdaptiveSheet({ selecting.value = false }) { FloatingAssistantGroupBody(prefs, account, selecting, assistants, selected) }
    }
  }

@Composable
private fun ColumnScope.hotkeyGroupContent(
  openChord: FloatingHotkeyChord?,
  switchInBar: Boolean,
  hotkeyDelegate: State<Boolean?>,
  prefs: DesktopPrefs,
) {
  // Предупреждаем, только когда регистрация горячей клавиши точно не удалась.
  if (hotkeyDelegate.value == false && openChord != null) {
    Notice(
      "Сочетание " + openChord.label + " занято другой программой. Выберите другое " +
        "или открывайте помощника нажатием на аватар.", tone = NoticeTone.Warning)
  }
  // When the switch already sits in the page bar it is left out here; in the sheet the flag
  // defaults to false, so the switch becomes the first group.
  if (!switchInBar) {
    Group {
      FloatingEnabledSwitch(prefs)
    }
  }
}

private fun onRecordTargetChange(prefs: DesktopPrefs, account: String, it: String) {
  // The blank option is "Последний активный". It is stored as null, clearing this account's
  // explicit target.
  prefs.setFloatingRecordTarget(account, it.ifBlank { null })
}

@Composable
private fun ColumnScope.assistantsGroupContent(
  prefs: DesktopPrefs,
  account: String?,
  assistants: List<Assistants.Assistant>,
  selectingDelegate: MutableState<Boolean>,
  selected: List<String>,
) {
  if (prefs.floatingEnabled && account != null) {
    // Names follow the order of the assistant list. Selected keys with no matching assistant are
    // dropped from the summary.
    val summary = assistants.filter { key(it) in selected }.map { it.name }
    NavRow("Ассистенты на экране", null, Icons.Outlined.AutoAwesome, if (summary.isEmpty()) "Не выбраны" else summary.joinToString(", "), tone = Hue.Pink, onClick = { selectingDelegate.value = true })

    // Цель записи хранится для каждого аккаунта отдельно.
    val target = prefs.floatingRecordTarget(account)
    // Сохранённая цель, которой нет среди выбранных, показывается с пометкой.
    val shown = assistants.filter { key(it) in selected }
    // For example, with A and B selected and a stored target C that is not among them, the options
    // are "", A, B and C with the unavailable label. This lets the picker still show the stored
    // value.
    val options =
        buildList {
          add(Option("", "Последний активный"))
          shown.mapTo(this) { Option(key(it), it.name) }
          if (target != null && shown.none { key(it) == target }) add(Option(target, "Недоступен — выберите другого"))
        }
    // A null target maps to "", which selects the "last active" entry. The warning hint appears
    // only when no selected assistant is available.
    PickerRow(
        "Записывать помощнику",
        options,
        target ?: "",
        if (shown.isEmpty()) "Нет выбранных доступных ассистентов — горячая клавиша не включится" else null,
        icon = Icons.Outlined.Mic,
        tone = Hue.Green,
        onChange = { onRecordTargetChange(prefs, account, it) },
    )
  }
}

private fun onAboveTaskbarChange(prefs: DesktopPrefs, it: Boolean) {
  prefs.floatingAboveTaskbar = it
}

private fun onHideFullscreenChange(prefs: DesktopPrefs, it: Boolean) {
  prefs.floatingHideFullscreen = it
}

@Composable
private fun ColumnScope.FloatingAssistantGroup(prefs: DesktopPrefs, windows: Boolean) {
    var editingOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Keyed on the raw encoded string, so decoding runs again only when the stored hotkey changes.
    val openChord = remember(prefs.floatingOpenHotkey) { FloatingHotkeyChord.decode(prefs.floatingOpenHotkey) }
    val chord = remember(prefs.floatingRecordHotkey) {
        // A record chord equal to the open chord is treated as switched off.
        FloatingHotkeyChord.decode(prefs.floatingRecordHotkey)?.takeIf { it != openChord }
    }
    // Whether the record shortcut could be registered; null until the windows have tried.
    val recordReady by prefs.floatingRecordHotkeyAvailable.collectAsState()
    Group("Плавающий помощник", "Кнопка поверх других окон: для быстрого перехода от черновика к ответу") {
        if (prefs.floatingEnabled) {
            // The taskbar and fullscreen rows appear only on Windows; the show/hide action appears
            // on every platform while the assistant is enabled.
            if (windows) {
                SwitchRow(
                    title = "Поверх панели задач",
                    detail = null,
                    checked = prefs.floatingAboveTaskbar,
                    icon = Icons.Outlined.VerticalAlignBottom,
                    hue = Hue.Blue,
                ) { prefs.floatingAboveTaskbar = it }
                SwitchRow(
                    title = "Прятаться при полноэкранных окнах",
                    detail = null,
                    checked = prefs.floatingHideFullscreen,
                    icon = Icons.Outlined.Fullscreen,
                    hue = Hue.Grey,
                ) { prefs.floatingHideFullscreen = it }
            }
            ActionRow(
                if (prefs.floatingClosed) "Вернуть на экран" else "Убрать с экрана",
                if (prefs.floatingClosed) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
            ) {
                // The label, icon and action all follow floatingClosed, so one row both returns
                // the window and removes it.
                if (prefs.floatingClosed) prefs.showFloating() else prefs.hideFloating()
            }
        }
    }
    Column {
        Group {
            NavRow(
                title = "Открыть окошко",
                icon = Icons.Outlined.Keyboard,
                trailing = openChord?.label ?: "Выключена",
                hue = Hue.Grey,
            ) { editingOpen = true }
            // The decode runs without the open-chord filter, so the detail text can still name a
            // saved chord that was rejected.
            val saved = FloatingHotkeyChord.decode(prefs.floatingRecordHotkey)
            NavRow(
                title = "Наговорить в черновик",
                // A saved shortcut that no longer decodes to a usable chord explains why it is off.
                detail = if (prefs.floatingRecordHotkey != null && chord == null) {
                    saved?.problem()?.let { "Сохранённое сочетание ${saved.label} отключено. $it" }
                        ?: "Сохранённое сочетание больше не разрешено. Выберите другое."
                } else {
                    // The when branch maps null recordReady, meaning not yet tried, to the
                    // availability hint.
                    when {
                        chord == null -> null
                        recordReady == false -> "Сочетание занято другой программой. Выберите другое."
                        recordReady == true -> null
                        else -> "Доступна, когда ZenmeRex разблокирован и помощник разрешён"
                    }
                },
                icon = Icons.Outlined.Mic,
                trailing = chord?.label ?: "Выключена",
                hue = Hue.Grey,
            ) { editing = true }
        }
        Group {
            SwitchRow(
                title = "Намекать, когда помощник готов ответить",
                detail = "Коротко подсвечивает лапки, статус В сети и надпись «Печатаю».",
                checked = prefs.floatingReadyBubble,
                icon = Icons.Outlined.Chat,
                hue = Hue.Pink,
            ) { prefs.floatingReadyBubble = it }
            SwitchRow(
                title = "Подсказывать по автокорректу локально",
                detail = "Быстрые подсказки без отправки текста агенту; AI остаётся ручным действием.",
                checked = prefs.floatingLocalHints,
                icon = Icons.Outlined.Spellcheck,
                hue = Hue.Pink,
            ) { prefs.floatingLocalHints = it }
        }
    }
    // Only one editor shows at a time; if both flags are set, the open-window editor wins.
    if (editingOpen || editing) {
        Row(
            Modifier.padding(top = 4.dp, bottom = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(0.12f), RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editingOpen) {
                FloatingHotkeyEditor(
                    current = prefs.floatingOpenHotkey,
                    // Assigning a shortcut also shows the button.
                    onSet = { encoded ->
                        prefs.floatingOpenHotkey = encoded
                        if (encoded != null) {
                            prefs.showFloating()
                        }
                    },
                    onClose = { editingOpen = false },
                    modifier = Modifier.weight(1f),
                )
            } else {
                FloatingHotkeyEditor(
                    current = prefs.floatingRecordHotkey,
                    // The record shortcut may not reuse the open-window one.
                    onSet = { prefs.floatingRecordHotkey = it },
                    onClose = { editing = false },
                    forbidden = openChord?.encoded,
                    onBlocked = { taken ->
                        "${taken.label} уже открывает окошко — нужно другое сочетание."
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun floatingAssistantGroupContent(prefs: DesktopPrefs, windows: Boolean, cloudAccount: String?, account: String?, openChord: FloatingHotkeyChord?, chord: FloatingHotkeyChord?, editingOpen: MutableState<Boolean>, recordReady: State<Boolean?>, editing: MutableState<Boolean>, cloudSettings: MutableState<Boolean>, scope: ColumnScope) {
    // Every group here requires the assistant to be enabled. Hotkeys and the input counter also
    // need Windows, autostart needs Autostart.available, and the counter and pomodoro need their
    // account form.
    if (prefs.floatingEnabled && windows) {
        Group("Горячие клавиши") {
            hotkeysGroupContent(openChord, prefs, chord, editingOpen, recordReady, editing, this)
        }
    }

    if (prefs.floatingEnabled) Group("Облачка") {
        bubblesGroupContent(prefs, account, cloudSettings, this)
    }

    if (prefs.floatingEnabled && Autostart.available) Group("Запуск") {
        AutostartRow()
    }

    if (prefs.floatingEnabled && cloudAccount != null && windows) {
        FloatingInputCounterSettings(prefs, cloudAccount)
    }

    if (prefs.floatingEnabled && account != null) {
        // Pomodoro settings are kept per account through prefs.pomodoro(account).
        FloatingPomodoroSettings(prefs.pomodoro(account))
    }
}

@Composable
private fun bubblesGroupContent(prefs: DesktopPrefs, account: String?, cloudSettings: MutableState<Boolean>, group: ColumnScope) {
    SwitchRow(
        text = "Ответ — облачком с первой строкой",
        hint = null,
        checked = prefs.floatingReadyBubble,
        onCheckedChange = { prefs.floatingReadyBubble = it },
        icon = Icons.Outlined.ChatBubble,
        hue = Hue.Blue)

    SwitchRow(
        text = "Подсказки без сети",
        hint = null,
        checked = prefs.floatingLocalHints,
        onCheckedChange = { prefs.floatingLocalHints = it },
        icon = Icons.Outlined.Lightbulb,
        hue = Hue.Amber)

    // The entry only raises cloudSettings. FloatingAssistantGroup shows the sheet only if
    // cloudAccount is also present.
    if (account != null) {
        NavRow(
            title = "Локальные облачки",
            hint = "Подборка, тема, частота и длительность",
            icon = Icons.Outlined.FilterNone,
            hue = Hue.Violet,
            onClick = { cloudSettings.value = true })
    }
}

// Makes the picked assistant current and keeps it in the selection.
private fun pickFloatingAssistant(prefs: DesktopPrefs, acc: String, k: String): Unit {
    prefs.setFloatingAssistant(acc, k)
    // The key is added only to a selection that already exists. A null stored selection is left
    // null. For example, with selection [A], picking B makes B current and the selection [A, B].
    prefs.floatingSelected(acc)?.let { now ->
        if (!now.contains(k)) {
            prefs.setFloatingSelected(acc, now + k)
        }
    }
    return Unit
}

/** The Windows-only rows of the "where" group: over the taskbar, and out of the way of fullscreen windows. */
@Composable
private fun whereContent(prefs: DesktopPrefs, windows: Boolean, scope: ColumnScope) {
    // Off Windows the "where" slot renders nothing.
    if (!windows) return
    SwitchRow(
        title = "Поверх панели задач",
        detail = null,
        checked = prefs.floatingAboveTaskbar,
        icon = Icons.Outlined.VerticalAlignBottom,
        hue = Hue.Blue,
    ) { onAboveTaskbarChange(prefs, it) }
    SwitchRow(
        title = "Прятаться при полноэкранных окнах",
        detail = null,
        checked = prefs.floatingHideFullscreen,
        icon = Icons.Outlined.Fullscreen,
        hue = Hue.Grey,
    ) { onHideFullscreenChange(prefs, it) }
}

/** The hotkey rows: each opens its editing sheet; the record row tells whether its chord works. */
@Composable
private fun hotkeysGroupContent(
    openChord: FloatingHotkeyChord?,
    prefs: DesktopPrefs,
    chord: FloatingHotkeyChord?,
    editingOpen: MutableState<Boolean>,
    recordReady: State<Boolean?>,
    editing: MutableState<Boolean>,
    scope: ColumnScope,
) {
    NavRow(
        title = "Открыть окошко",
        icon = Icons.Outlined.Keyboard,
        trailing = openChord?.label ?: "Выключена",
        hue = Hue.Grey,
    ) { editingOpen.value = true }
    // The detail maps the tri-state readiness: false gives the "taken by another program" message,
    // true gives nothing, and null gives the hint that the key works once unlocked and allowed. A
    // missing chord always gives no detail.
    NavRow(
        title = "Наговорить в черновик",
        detail = when {
            chord == null -> null
            recordReady.value == false -> "Сочетание занято другой программой. Выберите другое."
            recordReady.value == true -> null
            else -> "Доступна, когда ZenmeRex разблокирован и помощник разрешён"
        },
        icon = Icons.Outlined.Mic,
        trailing = chord?.label ?: "Выключена",
        hue = Hue.Grey,
    ) { editing.value = true }
}

@Composable
private fun whoGroupContent(who: @Composable ColumnScope.() -> Unit, group: ColumnScope) {
    // The receiver lambda is invoked with the group's scope passed explicitly as its receiver.
    who(group)
}

@Composable
private fun whereGroupContent(where: @Composable ColumnScope.() -> Unit, group: ColumnScope) {
    where(group)
}

private fun recordChordProblem(prefs: DesktopPrefs, it: FloatingHotkeyChord): String? =
    it.problem(prefs.floatingOpenChord())

private fun saveRecordChord(prefs: DesktopPrefs, it: FloatingHotkeyChord?): Unit {
    // A null chord clears the stored record hotkey.
    prefs.floatingRecordHotkey = it?.encoded
    return Unit
}

/**
 * Branch order matters: the clash with the record chord is checked first, so choosing OPEN while
 * the record chord equals OPEN still returns the clash message. Otherwise OPEN is always accepted,
 * and any other chord is checked by its own rules with no other chord to compare against.
 */
private fun openChordProblem(prefs: DesktopPrefs, c: FloatingHotkeyChord): String? = when {
    c == prefs.floatingRecordChord() -> "${c.label} уже записывает помощнику. Выберите другое сочетание."
    c == FloatingHotkeyChord.OPEN -> null
    else -> c.problem(null)
}

// A cleared chord is stored as "off"; the default OPEN chord is stored as null.
private fun saveOpenChord(prefs: DesktopPrefs, it: FloatingHotkeyChord?): Unit {
    // Because null already means the default chord, switching the hotkey off needs the distinct
    // "off" value.
    prefs.floatingOpenHotkey = if (it == null) "off" else if (it == FloatingHotkeyChord.OPEN) null else it.encoded
    return Unit
}

private fun toggleFloatingSelected(prefs: DesktopPrefs, account: String, selected: List<String>, k: String, checked: Boolean): Unit {
    // The list comes from the selection resolved at composition, not re-read from prefs. The minus
    // operator removes only the first matching key.
    prefs.setFloatingSelected(account, if (checked) selected + k else selected - k)
    return Unit
}

// Marks the hotkey as being edited while the sheet is shown.
private fun DisposableEffectScope.hotkeySheetEffect(prefs: DesktopPrefs): DisposableEffectResult {
    // The flag stays set until the returned result is disposed.
    prefs.floatingHotkeyEditing = true
    return HotkeyEditingReset(prefs)
}

@Composable
private fun HotkeySheetText(text: String) {
    AppText(text)
}

/**
 * The field is read-only, so typed text is ignored; its value changes only through key capture
 * into the candidate.
 */
private fun hotkeySheetOnChange(it: String) = Unit

private fun hotkeySheetSave(
    candidate: MutableState<FloatingHotkeyChord?>,
    onSave: (FloatingHotkeyChord) -> Unit,
    dismiss: () -> Unit,
) {
    // This is reached only through Save, which is enabled just when the candidate is non-null and
    // has no error. The chord is saved before the sheet is dismissed.
    onSave(candidate.value!!)
    dismiss()
}

@Composable
private fun ColumnScope.FloatingAssistantGroupBody(
    prefs: DesktopPrefs,
    account: String,
    selecting: MutableState<Boolean>,
    assistants: List<Assistants.Assistant>,
    selected: List<String>,
) {
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("\u0410\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u044b \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435", style = MaterialTheme.typography.titleLarge)
        AppText(
            "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043e\u0434\u043d\u043e\u0433\u043e \u0438\u043b\u0438 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445. \u0418\u0445 \u043c\u043e\u0436\u043d\u043e \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0442\u044c \u043d\u0435\u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e, \u0432 \u0442\u043e\u043c \u0447\u0438\u0441\u043b\u0435 \u043d\u0430 \u0440\u0430\u0437\u043d\u044b\u0435 \u043c\u043e\u043d\u0438\u0442\u043e\u0440\u044b.",
        )
        Group {
            // The empty-list message shows instead of rows; the clear and done buttons below stay
            // available.
            if (assistants.isEmpty()) {
                AppText("\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u0430\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u043e\u0432. \u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0438\u0445 \u0432 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u043c \u043e\u043a\u043d\u0435.", modifier = Modifier.padding(16.dp))
            }
            // A divider goes between rows, never before the first.
            assistants.forEachIndexed { index, a ->
                if (index > 0) RowDivider()
                val k = key(a)
                SwitchRow(
                    a.name,
                    null,
                    k in selected,
                    onCheckedChange = { checked -> toggleFloatingSelected(prefs, account, selected, k, checked) },
                )
            }
        }
        // The stored selection becomes null rather than an empty list; how null resolves is
        // decided by FloatingAvatarSelection.resolve.
        TextButton(onClick = { prefs.setFloatingSelected(account, null) }) {
            AppText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0432\u0441\u0435\u0445 \u0430\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u043e\u0432")
        }
        // This button only closes the sheet, since every toggle is already saved.
        Button(onClick = { selecting.value = false }, modifier = Modifier.align(Alignment.End)) {
            AppText("\u0413\u043e\u0442\u043e\u0432\u043e")
        }
    }
}

// Switch row shown inside the Group of FloatingAssistantGroup.
@Composable
private fun FloatingEnabledSwitch(prefs: DesktopPrefs) {
    // Remembered per prefs so the row keeps one callback instance. It applies the same rule as
    // onFloatingShowChanged.
    val onChange = remember(prefs) {
        { enabled: Boolean ->
            prefs.floatingEnabled = enabled
            // Turning the assistant on also reopens a previously closed floating window.
            if (enabled) {
                prefs.floatingClosed = false
            }
        }
    }
    SwitchRow(
        "Показывать",
        "Лицо ассистента поверх окон; разговор — всегда в нём",
        prefs.floatingEnabled,
        Icons.Outlined.PictureInPicture,
        hue = Hue.Violet,
        onCheckedChange = onChange,
    )
}

@Composable
private fun ColumnScope.hotkeySheetContent(
    dismiss: () -> Unit,
    title: String,
    text: String,
    focus: FocusRequester,
    conflict: (FloatingHotkeyChord) -> String?,
    candidate: MutableState<FloatingHotkeyChord?>,
    error: MutableState<String?>,
    onSave: (FloatingHotkeyChord?) -> Unit,
) {
    // Preview handlers run from parent to child, so this column's listener sees each key event
    // before the field's capture listener, and an event it consumes never reaches the capture.
    val listener = remember(dismiss) { hotkeySheetDismissKey(dismiss) }
    Column(
        modifier = Modifier.padding(horizontal = 24.dp).onPreviewKeyEvent(listener),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(title, style = MaterialTheme.typography.titleLarge)
        AppText(text)
        // Captures the pressed chord into the candidate and reports conflicts into the error state
        val captureListener = remember(conflict) { hotkeySheetCaptureKey(conflict, candidate, error) }
        // The text field shows the candidate's label or nothing; its content is driven only by the
        // capture listener.
        AppTextField(
            value = candidate.value?.label.orEmpty(),
            onValueChange = ::hotkeySheetOnChange,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focus)
                .onPreviewKeyEvent(captureListener),
            readOnly = true,
            singleLine = true,
            label = { AppText("Горячая клавиша") },
            placeholder = { AppText("Нажмите сочетание клавиш") },
            isError = error.value != null,
            supportingText = error.value?.let { message ->
                { HotkeySheetText(message) }
            },
        )
        AppText(
            text = "Для F1–F5, букв, цифр и пробела нужны два модификатора (Ctrl, Alt, Shift), " +
                "для F6–F11 — хотя бы один. Без модификаторов доступны F13–F24. " +
                "Сочетания Windows — Alt+F4, Ctrl+F4, Shift+F10, с клавишей Windows — заняты.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Disable ignores the candidate: it saves null and then closes the sheet.
            TextButton(onClick = remember(onSave, dismiss) {
                {
                    onSave(null)
                    dismiss()
                }
            }) { AppText("Отключить") }
            Button(
                onClick = remember(onSave, dismiss) {
                    { hotkeySheetSave(candidate, onSave, dismiss) }
                },
                enabled = candidate.value != null && error.value == null,
            ) { AppText("Сохранить") }
        }
        Spacer(Modifier.height(12.dp))
    }
    // Keyed on Unit, so this runs once on first composition and hands the requester to
    // focusHotkeyField when the sheet opens.
    LaunchedEffect(Unit) { focusHotkeyField(focus) }
}
