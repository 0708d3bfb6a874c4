package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.Notice

// Группы окошек ассистента: сеть, ассистент и компьютер, подтверждение
// закрытия входа и листы папок компьютера.
@Composable
fun AssistantWindowsGroups(
 client: HappierClient,
 session: SessionInfo,
 place: PlaceWindowsWords? = null,
 presentation: RightsWindowsPresentation? = null,
) {
 // Without an avatar key nothing is rendered, not even the folder group.
 val key = Assistants.avatarKey(session) ?: return
 val settings by client.accountSettings.collectAsState()
 val machines by client.machines.collectAsState()
 val machine = machines[session.machineId]
 val scope = rememberCoroutineScope()

 // Состояние записи сбрасывается при смене ассистента или места.
 val placeKey = place?.place
 // These states are keyed on the assistant and the place, so switching either drops a pending save
 // flag, an error or an undo.
 val saving = remember(key, placeKey) { mutableStateOf(false) }
 // The failure holds where the change applies and the change itself, so retry repeats exactly the
 // same write.
 val failure = remember(key, placeKey) { mutableStateOf<Pair<String, (String) -> Unit>?>(null) }
 val undoAction = remember(key, placeKey) { mutableStateOf<(() -> Unit)?>(null) }

 // Общий режим (place == null) читает общие окна ассистента, экран места — окна этого места.
 val w = if (place == null) AssistantWindows.of(settings, key) else AssistantWindows.ofPlace(settings, key, place.place)

 // Without a presentation, or without a hue on its place, the common accent is used.
 val windowsAccent = presentation?.place?.hue ?: Hue.Accent
 // Пока идёт запись или место офлайн, менять окна нельзя.
 val canWrite = !saving.value && (presentation?.online ?: true)
 var confirmComputer by remember { mutableStateOf(false) }

 // Ошибка сохранения и повтор той же записи.
 failure.value?.let { (where, change) ->
  Notice(
   "Не сохранилось. Проверьте связь с сервером.",
   true,
   actionLabel = if (canWrite) "Повторить" else null,
   onAction = {
    saveAssistantWindows(client, scope, key, saving, failure, undoAction, where, change, place = place)
   },
  )
 }
 // В группах на Windows окошки компьютера пока недоступны.
 val groupWithWindows = place?.place?.startsWith("group:") == true && machine?.platform == "win32"
 // This suffix is appended to the computer subtitle, so it is empty unless the place is a group on
 // a Windows machine.
 val optInNote = if (groupWithWindows) ". В группах на Windows пока недоступно" else ""

 val networkContent = @Composable {
  BrowserToggle(
   icon = AppIcons.Globe,
   title = "Сайты",
   subtitle = "Просмотр сайтов",
   accent = windowsAccent,
   enabled = canWrite,
   checked = w.platformReal,
   onChecked = { next ->
    saveAssistantWindows(client, scope, key, saving, failure, undoAction,
     AssistantWindowsToggle.PlatformReal to next, place = place)
   },
  )
 }
 // A positive module problem count takes priority over both the general and the per-place caption.
 val modulesCaption = if (presentation != null && presentation.moduleProblems > 0) {
  "Не дошли до клетки: ${presentation.moduleProblems}"
 } else if (place == null) {
  "Коннекторы и сервисы ассистента"
 } else {
  "Все модули ассистента сверх включённых для этого места"
 }
 val assistantContent = @Composable {
  BrowserToggle(
   icon = AppIcons.Task,
   title = "Модули",
   subtitle = modulesCaption,
   accent = windowsAccent,
   enabled = canWrite && !groupWithWindows,
   checked = w.toolProcess,
   onChecked = { next ->
    saveAssistantWindows(client, scope, key, saving, failure, undoAction,
     AssistantWindowsToggle.ToolProcess to next, place = place)
   },
  )
 }
 // Закрытие входа в компьютер требует подтверждения, открытие — нет.
 val computerContent = @Composable {
  BrowserToggle(
   icon = AppIcons.Globe,
   title = "Компьютер",
   subtitle = "Вход в учётную запись Windows$optInNote",
   accent = windowsAccent,
   enabled = canWrite && !groupWithWindows,
   checked = w.floorControl,
   onChecked = { next ->
    if (next) {
     // Opening computer login is saved at once, with no dialog.
     saveAssistantWindows(client, scope, key, saving, failure, undoAction,
      AssistantWindowsToggle.FloorControl to true, place = place)
    } else {
     // Closing only raises the dialog; the write waits for confirmation.
     confirmComputer = true
    }
   },
  )
 }
 // Without a presentation all three toggles share one group, titled by the place or the default
 // title; with one, each gets its own group.
 if (presentation == null) {
  Group(place?.title ?: "Окошки клетки", place?.footer, content = {
   networkContent()
   assistantContent()
   computerContent()
  })
 } else {
  Group("Сеть", content = { networkContent() })
  Group("Ассистенту", content = { assistantContent() })
  Group("Вне клетки", content = { computerContent() })
 }

 if (confirmComputer) {
  AlertDialog(
   onDismissRequest = { confirmComputer = false },
   title = { Text("Закрыть вход в аккаунт?") },
   text = { Text("\"${presentation?.place?.name}\" не сможет выйти в окно аккаунта. Включить обратно можно в любой момент.") },
   confirm = {
    Button(
     onClick = {
      confirmComputer = false
      saveAssistantWindows(client, scope, key, saving, failure, undoAction,
       AssistantWindowsToggle.FloorControl to false, place = place)
     },
     color = Color.Transparent,
     contentColor = AppColors.Error,
    ) { Text("Закрыть вход") }
   },
   dismiss = {
    Button(
     onClick = { confirmComputer = false },
     color = Color.Transparent,
     contentColor = AppColors.TextPrimary,
    ) { Text("Не закрывать") }
   },
   horizontal = true,
  )
 }

 // The undo notice stays visible for as long as an undo action is set.
 undoAction.value?.let { undo ->
  Notice(
   text = "Компьютер открыт для «${presentation?.place?.name}».",
   actionLabel = "Вернуть",
   onAction = undo,
  )
 }

 // Missing folders are treated as an empty list.
 val folders = w.folders ?: emptyList()
 val editing = remember(key, placeKey) { mutableStateOf<String?>(null) }
 val adding = remember(key, placeKey) { mutableStateOf(false) }
 val foldersEnabled = canWrite && !groupWithWindows
 // Папка, на которую указывает выбранная проблема прав.
 val target = presentation?.focused?.takeIf { it.kind == RightsIssue.Kind.Folder }?.title
 Group(
  "Папки компьютера",
  footer = if (groupWithWindows) "В группах на Windows эти папки пока недоступны." else "Папки с ключами, входами и внутренними файлами ZenmeRex закрыты.",
  content = {
   folders.forEach { d ->
    ListRow(
     icon = AppIcons.Folder,
     title = d.path,
     enabled = canWrite,
     onClick = { editing.value = d.path },
    )
   }
   ListRow(
    icon = AppIcons.Plus,
    title = "Добавить папку",
    enabled = foldersEnabled,
    onClick = { adding.value = true },
   )
  },
 )
 if (presentation != null && place == null) {
  Group("Поручения", content = { Text("Поручения ассистента") })
 }

 // The sheet is found by path, so if a save removes that folder the sheet closes by itself.
 val editingFolder = folders.firstOrNull { it.path == editing.value }
 if (editingFolder != null) {
  RightsEditFolderSheet(editingFolder, presentation, key, settings, foldersEnabled, {
   editing.value = null
  }) { open ->
   editing.value = null
   // The sheet closes before the save finishes; errors surface through the failure notice.
   saveAssistantWindows(client, scope, key, saving, failure, undoAction,
    AssistantWindowsToggle.WindowsPatch(editingFolder.path) to open, place = place)
  }
 }

 if (adding.value && presentation != null) {
  // На Windows группы из списка мест убраны.
  val targets = presentation.places.filter { p ->
   machine?.platform != "win32" || p.id?.startsWith("group:") != true
  }
  // Places with no id stay in the list; an empty target means no folder is preselected.
  RightsOpenFolderSheet(client, session, presentation.place, targets, key, settings, target ?: "", presentation.folderControls, {
   adding.value = false
  }) { rightsPlace, targetList ->
   saveAssistantWindows(client, scope, key, saving, failure, undoAction,
    AssistantWindowsToggle.WindowsOpenFolder(rightsPlace, targetList), place = place)
   // Adding closes right after the save starts, without waiting for its result.
   adding.value = false
  }
 } else if (adding.value) {
  // Без экрана прав — простой лист добавления папки по пути.
  val existing = folders.map { it.path }
  // Existing paths are passed so the sheet can take into account folders already in the list.
  AddWindowFolderSheet(existing, {
   adding.value = false
  }) { path ->
   saveAssistantWindows(client, scope, key, saving, failure, undoAction,
    AssistantWindowsToggle.WindowsOpenFolder(null, listOf(path)), place = place)
   adding.value = false
  }
 }
}
