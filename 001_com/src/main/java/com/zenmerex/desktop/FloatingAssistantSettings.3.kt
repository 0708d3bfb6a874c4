package com.zenmerex.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.settings.PresenceSettings

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * One hotkey row: a summary field that can expand into an inline capture or preset picker.
 */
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
  with(scope) {
    AppearDetailField(
      title,
      text,
      chord.label(),
      active,
      available,
      { available && !active && !cloud },
      onEdit,
      onReset,
    )
    // Inline editors appear only while a local hotkey is being edited. detect chooses live key
    // capture over the preset group.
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
/**
 * Modal editor for one hotkey that combines presets and live capture. Every change is written
 * through onChord or onChordAgain.
 */
@Composable
private fun HotkeySheet(
  prefs: DesktopPrefs,
  title: String,
  text: String,
  chord: FloatingHotkeyChord,
  onChord: (FloatingHotkeyChord) -> Unit,
  onChordAgain: (FloatingHotkeyChord) -> Unit,
  onClose: () -> Unit,
) {
  AdaptiveSheet(onClose, keyboard = false) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp).widthIn(max = 520.dp)) {
      Text(
        title,
        modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 2.dp),
        style = MaterialTheme.typography.subtitle1,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text,
        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 12.dp),
        style = MaterialTheme.typography.body2,
        color = MaterialTheme.colors.onSurface.copy(alpha = 0.72f),
      )
      FloatingHotkeyGroup(
        prefs = prefs,
        value = chord,
        onValue = onChord,
        modifier = Modifier.fillMaxWidth(),
      )
      // The sheet always shows capture, so there is no detect mode to toggle. again starts from
      // the current chord.
      FloatingHotkeyCapture(
        again = chord,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        onDetect = { },
        onChord = onChord,
        onChordAgain = onChordAgain,
      )
      HarmonyButton(
        "Готово",
        onClick = onClose,
        modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        role = HarmonyButtonRole.Primary
      )
    }
  }
}

/**
 * Settings for the floating assistant. With appPrefs it uses the shared PresenceSettings layout,
 * otherwise a plain column of the same sections.
 */
@Composable
fun FloatingAssistantGroup(
  prefs: DesktopPrefs,
  client: HappierClient? = null,
  speaker: StateFlow<Speaker.State>? = null,
  appPrefs: AppPrefs? = null,
  windowsKeys: Boolean = PlatformInfo.isWindows(),
  switchInBar: Boolean = false,
) {
  val version = prefs.floatingVersion.collectAsState()
  val hotkeyAvailable = prefs.floatingHotkeyAvailable.collectAsState()
  val recordReady = prefs.floatingRecordHotkeyAvailable.collectAsState()
  val editing = remember { mutableStateOf(false) }
  val editingOpen = remember { mutableStateOf(false) }
  val openChord = prefs.floatingOpenChord()
  val chord = prefs.floatingRecordChord()
  val windows = windowsKeys
  // Without a client, sessions are empty and settings null, so the assistant list is built from
  // nothing.
  val sessions = client?.sessions?.collectAsState()?.value.orEmpty()
  val settings = client?.accountSettings?.collectAsState()?.value
  val assistants = Assistants.list(sessions.values, settings)
  val account = client?.creds?.let(::cacheKey)
  // Keyed on the creds, so accountOf runs again only when the signed-in credentials change.
  val cloudAccount = remember(client?.creds) { client?.creds?.let(FloatingCloudIdentity::accountOf) }
  // With no account this is empty, and the selection sheet below never opens.
  val selected =
    account?.let {
      FloatingAvatarSelection.resolve(
        available = assistants.map(::key),
        selected = prefs.floatingSelected(it),
        active = prefs.floatingAssistant(it),
      )
    }.orEmpty()
  // Both sheet flags are keyed on the account, so switching accounts closes any open selection or
  // cloud sheet.
  val selecting = remember(account) { mutableStateOf(false) }
  val cloudSettings = remember(account) { mutableStateOf(false) }
  // Turning the floating assistant off closes the cloud settings sheet, so it does not reappear
  // when re-enabled.
  LaunchedEffect(prefs.floatingEnabled) {
    if (!prefs.floatingEnabled) cloudSettings.value = false
  }
  // The value is discarded. Reading it in composition makes this group recompose whenever
  // floatingVersion changes, so the plain getters below (chords, floatingEnabled, selection) are
  // read again.
  version.value
  val faces = remember(client?.creds, prefs) { client?.let { DesktopFaceChoices(prefs, Accounts.idOf(it.creds)) } }
  val top: @Composable ColumnScope.() -> Unit = {
    topContent(openChord, switchInBar, hotkeyAvailable, prefs, this)
  }
  val who: @Composable ColumnScope.() -> Unit = { whoContent(prefs, account, assistants, selecting, selected, this) }
  val where: @Composable ColumnScope.() -> Unit = { whereContent(prefs, windows, this) }
  val end: @Composable ColumnScope.() -> Unit = {
    endContent(prefs, windows, cloudAccount, account, openChord, chord, editingOpen, recordReady, editing, cloudSettings, this)
  }
  if (appPrefs != null) {
    PresenceSettings(appPrefs, client, PresenceLayout.Face, prefs.floatingEnabled, faces, account?.let(prefs::floatingAssistant), speaker, top, account?.let { prefs.floatingAssistant(it) to { value: String -> prefs.setFloatingAssistant(it, value) } }, who, where = where, end = end)
    } else {
      Column {
        top()
        Group("Кто на экране", content = { whoGroupContent(who, this) })
        Group("Где и когда", content = { whereGroupContent(where, this) })
        end()
      }
    }
    if (editing.value) {
    HotkeySheet(
      prefs,
      title = "Клавиша записи",
      text =
        "Нажмите и отпустите — запись выбранному помощнику, ещё раз — текст в черновик, " +
          "отправку выбираете вы. Удерживайте — говорите, отпустите — сообщение уйдёт само, " +
          "как по рации.",
      chord = prefs.floatingRecordChord(),
      onChord = { prefs.setFloatingRecordChord(it) },
      onChordAgain = { prefs.setFloatingRecordChordAgain(it) },
      onClose = { editing.value = false },
    )
  }
    if (editingOpen.value) {
      HotkeySheet(
        prefs,
        title = "Клавиша открытия",
        text = "Нажмите сочетание — оно будет открывать и закрывать окошко помощника из любой программы.",
        chord = prefs.floatingOpenChord(),
        onChord = { prefs.setFloatingOpenChord(it) },
        onChordAgain = { prefs.setFloatingOpenChordAgain(it) },
        onClose = { editingOpen.value = false },
      )
    }
    // floatingEnabled is checked again because the LaunchedEffect above clears the flag only after
    // a composition, and the sheet needs both an account key and a cloud identity.
    if (cloudSettings.value && prefs.floatingEnabled && account != null && cloudAccount != null) {
      val library = prefs.cloudLibrary
      val options = assistants.map { Option(key(it), it.name) }
      FloatingCloudSettings(library, cloudAccount, options, prefs.floatingAssistant(account)) { cloudSettings.value = false }
    }
    if (selecting.value && account != null) {
      AdaptiveSheet({ selecting.value = false }) { sheetContent(prefs, account, selecting, assistants, selected, this) }
    }
  }
