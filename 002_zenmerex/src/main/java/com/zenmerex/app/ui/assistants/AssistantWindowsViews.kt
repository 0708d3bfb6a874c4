package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantWindows
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Public
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.foundation.layout.ColumnScope
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.NavRow
import androidx.compose.material3.MaterialTheme
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.PillButton
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.tileFill
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.AppIcons

/** Per-place copy for a home group's dialog (place key = groupPlace(groupId)).
 *  The security-critical bits: where "answers" goes, what the window does, what the
 *  OFF default isolates, and that opening the window matches a personal chat. */
fun groupWindowsWords(groupId: String, assistantName: String) = PlaceWindowsWords(
    AssistantWindows.groupPlace(groupId),
    "Окошки клетки в этой группе",
    "То, что вы откроете здесь, $assistantName сможет использовать при ответе в этой группе. Настройка «Кому отвечает» определяет, чьи обращения запускают ответ. Ответ виден всей группе. " +
        "По умолчанию закрыто всё — в группе у него только её переписка, память и модули этой группы. Откроете всё — здесь он будет таким же, как в личном чате.",
)

/** Per-place copy for games (place key = "game"). */
fun gameWindowsWords(assistantName: String) = PlaceWindowsWords(
    "game",
    "Окошки клетки в играх",
    "В играх у $assistantName по умолчанию есть только сама игра. Ходы и слова других игроков доходят до него — открывайте здесь только то, что готовы им доверить.",
)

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

@Composable
private fun networkRows(
    windows: AssistantWindows,
    enabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<AssistantWindows?>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
) {
    val networkOptions = windows.networkChoices().map {
        Option(it, it.title, it.subtitle)
    }
    if (enabled) {
        PickerRow(
            "Интернет",
            networkOptions,
            windows.network,
            icon = Icons.Outlined.Public,
            onPick = { pickNetwork(windows, place, enabled, scope, saving, failed, undo, client, assistantKey, it) },
            hue = hue,
        )
    } else {
        // When the assistant is disabled, the network choice is shown read-only as its title
        // instead of a picker.
        InfoRow("Интернет", windows.network.title)
    }
    RowDivider(true)
    val lan = windows.lan
    // null means the whole home network is open; an empty list means it is closed
    val lanCaption = when {
        lan == null -> "Устройства дома и ваша сеть Tailscale. Нужен открытый интернет"
        lan.isEmpty() -> "Закрыта"
        else -> "Открыты только: " + lan.joinToString(", ")
    }
    // The home-network switch is locked while the assistant is disabled or its internet access is
    // None, which matches the caption's note that open internet is needed.
    val networkEditable = enabled && windows.network != AssistantWindows.Network.None
    SwitchRow(
        "Домашняя сеть",
        lanCaption,
        enabled = networkEditable,
        icon = Icons.Outlined.Home,
        checked = windows.lan == null,
        hue = hue,
        onCheck = { on ->
            save(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                // Turning the switch on stores null, which opens the whole home network. Turning
                // it off stores an empty list, which drops any listed devices rather than
                // restoring them.
                it.copy(lan = if (on) null else emptyList())
            }
        },
    )
}

@Composable
private fun modulesRow(
    windows: AssistantWindows,
    modulesCaption: String,
    enabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<AssistantWindows?>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
) {
    SwitchRow(
        "Подключённые модули",
        modulesCaption,
        enabled = enabled,
        checked = windows.modules == null,
        icon = Icons.Outlined.Extension,
        hue = hue,
        onCheck = { on ->
            save(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                // The same null-versus-empty rule applies here. The switch is on only when modules
                // is null, and switching it off discards any listed modules.
                it.copy(modules = if (on) null else emptyList())
            }
        },
    )
}

// Group permissions: the chat switches, then the computer switch, which asks for confirmation
// before it is turned on.
@Composable
private fun AssistantWindowsGroups(
    hue: Hue,
    place: PlaceWindowsWords?,
    w: AssistantWindows,
    enabled: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<Boolean>,
    presentation: RightsWindowsPresentation?,
    client: HappierClient,
    assistantKey: String,
) {
    // Held only while this composable stays in composition, so a pending confirmation is lost if
    // the screen leaves and returns.
    var confirmComputer by remember { mutableStateOf(false) }
    // The second sentence is added only when a place is given.
    MonoCaption(
        "Знакомства — кто водит знакомства, тот всё равно каждый раз подписывает (≈ решения)." +
            if (place == null) {
                ""
            } else {
                " Автономного режима на Windows нет: рядом с группами каждый шаг уйдёт на ваше одобрение в приложении."
            },
    )
    val kind = presentation?.focused?.kind
    // True only when the place is Windows and a presentation exists. A Windows place without a
    // presentation is treated like any other place.
    val windowsSlot = Platform.Windows == place?.key && presentation != null
    // The same text goes to both Roots and ModulesField. The extra sentence appears only while the
    // focused issue is a module issue.
    val modulesCaption = "Модули — плагины, которые дают доступ к устройствам и системе" +
        if (kind == RightsIssue.Kind.Module) {
            ". Под них вопрос: если в вашем хабе хоть один включённый модуль можно только включить, а не выключить, «как надо» не получится."
        } else {
            "."
        }
    Roots(hue, caption = "ЧАТ", describedBy = modulesCaption) {
        // Highlights the modules field only when the focused issue is of kind Module.
        RightsWindowFocus(presentation?.focused?.kind == RightsIssue.Kind.Module, hue) {
            ModulesField(
                environment = environmentWindowsFields(w, enabled, saving, failed, undo, scope, client, assistantKey),
                hue = hue,
                onSetKey = { key, value ->
                    save(scope, saving, failed, undo, client, assistantKey) { it.withEnvironment(key, value) }
                },
                caption = modulesCaption,
            )
        }
        RowDivider(true)
        // The subtitle depends only on whether a place is given, not on its platform.
        val subtitle = if (place == null) {
            "Поручения и новые чаты от имени ассистента"
        } else {
            "Новые агенты отсюда и работа с ними"
        }
        SwitchRow(
            "Запуск агентов",
            subtitle,
            w.agents,
            Icons.Outlined.Groups,
            enabled,
            hue,
        ) { on ->
            save(scope, saving, failed, undo, client, assistantKey) { it.copy(agents = on) }
        }
        // The presentation may bring its own browser row.
        presentation?.browser?.let {
            RowDivider(true)
            it()
        }
        // Tools, write-as-me and personal rows exist only when a place is given.
        if (place != null) {
            RowDivider(true)
            val toolsSubtitle = buildString {
                append("Планы, заметки, файлы, напоминания, задачи, навыки и настройки нейросети")
                if (windowsSlot) {
                    append(". В группах на Windows навыки и настройки нейросети пока недоступны")
                }
            }
            SwitchRow(
                "Свои инструменты",
                toolsSubtitle,
                w.tools,
                Icons.Outlined.Extension,
                enabled,
                hue,
            ) { on ->
                save(scope, saving, failed, undo, client, assistantKey) { it.copy(tools = on) }
            }
            RowDivider(true)
            SwitchRow(
                "Писать от моего имени",
                "Читает ваши другие чаты и отвечает в них",
                w.writeAsMe,
                Icons.Outlined.Groups,
                enabled,
                hue,
            ) { on ->
                save(scope, saving, failed, undo, client, assistantKey) { it.copy(writeAsMe = on) }
            }
            RowDivider(true)
            SwitchRow(
                "Личное",
                "Память личного чата, ваш телефон и фильмы",
                w.personal,
                Icons.Outlined.Folder,
                enabled,
                hue,
            ) { on ->
                save(scope, saving, failed, undo, client, assistantKey) { it.copy(personal = on) }
            }
        }
    }
    // Empty outside a Windows slot, so the computer subtitle is unchanged there.
    val notInSlot = if (windowsSlot) ". В Windows-группе недоступно" else ""
    RowDivider(true)
    Roots(
        hue,
        caption = "СЕРВЕР",
        describedBy = "Команды вне клетки: программы и службы компьютера, его ключи и домашняя сеть. Каждая — в журнале двери",
    ) {
        // In a Windows slot the switch always reads off and is disabled, whatever w.computer
        // holds. The stored value is not changed here.
        SwitchRow(
            "Компьютер",
            "Команды вне клетки: программы и службы компьютера, его ключи и домашняя сеть. Каждая — в журнале двери" +
                notInSlot,
            w.computer && !windowsSlot,
            Icons.Outlined.Computer,
            enabled && !windowsSlot,
            hue,
        ) { on ->
            // Turning the computer on goes through the confirmation dialog first.
            if (on && presentation != null) {
                // Turning the switch on with a presentation only opens the dialog. Nothing is
                // saved until confirm runs. Turning it off, or turning it on with no presentation,
                // saves at once.
                confirmComputer = true
            } else {
                save(scope, saving, failed, undo, client, assistantKey) { it.copy(computer = on) }
            }
        }
    }
    // Null unless the focused issue is a computer issue. The dialog then takes its hue from the
    // choreography or from AssistantsHue.
    val computerWindow = presentation?.focused?.takeIf { it.kind == RightsIssue.Kind.Computer }
    // Always composed. Visibility comes from ask, so the dialog state and its scroll position are
    // kept between openings.
    WindowsComputerConfirm(
        ask = confirmComputer,
        presentation = presentation,
        issue = computerWindow,
        placeName = place?.name ?: "выбранный компьютер",
        confirm = {
            confirmComputer = false
            save(scope, saving, failed, undo, client, assistantKey) { it.copy(computer = true) }
        },
        dismiss = {
            confirmComputer = false
        },
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WindowsComputerConfirm(
    ask: Boolean,
    presentation: RightsWindowsPresentation?,
    issue: RightsIssue?,
    placeName: String,
    confirm: () -> Unit,
    dismiss: () -> Unit,
) {
    // Hue is chosen in this order: the issue, then the presentation's choreography, then
    // AssistantsHue.
    val hue = issue?.hue ?: presentation?.choreography?.hue ?: AssistantsHue
    // Requiring a presentation here matches the switch handler, which only sets ask when a
    // presentation exists.
    androidx.compose.ui.window.DialogWindow(
        onCloseRequest = dismiss,
        visible = ask && presentation != null,
        title = "Признать машину равной",
        undecorated = true,
        transparent = true,
        state = rememberDialogState(
            position = WindowPosition(Alignment.Center),
            width = 1040.dp,
            height = 620.dp,
        ),
        resizable = false,
    ) {
        // Loaded once per dialog content composition rather than on every recomposition.
        val font = remember { vivarium() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Card(
                stiffness = 560,
                drag = 0.78f,
                enabled = hue.limit || hue.pressDown,
                limit = RotationLimit(3f, 2f),
                glowColor = hue.accent.copy(alpha = 0.30f),
                modifier = Modifier
                    .width(960.dp)
                    .onKeyEvent { event ->
                        if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                            // Acts on key release only, so the Escape press does not reach
                            // anything else first. Returning true consumes the event.
                            dismiss()
                            true
                        } else {
                            // Other keys are not consumed and keep propagating.
                            false
                        }
                    },
            ) {
                // Clip comes before background so the fill follows HairRadius. Padding comes
                // before verticalScroll, so the 28 dp inset stays fixed while the content scrolls
                // inside it.
                Column(
                    Modifier
                        .clip(HairRadius)
                        .background(hue.dim.copy(alpha = 0.86f))
                        .drawBehind { drawRect(hue.accent.copy(alpha = 0.10f)) }
                        .border(0.5.dp, hue.accent.copy(alpha = 0.60f), HairRadius)
                        .padding(28.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Text(
                        text = "Даёте компьютеру полноту киновия «$placeName».",
                        fontFamily = font,
                        fontSize = 27.sp,
                        lineHeight = 35.sp,
                        fontWeight = FontWeight.Normal,
                        color = hue.ivory,
                    )
                    Text(
                        text = "Поместье скажет это машине любой дверью: данной или отнятой. " +
                            "МОСТ ли то, переиначит ли имя, сколько заметки раз спросят о записи — " +
                            "машина размыкает, мы только ведём. Дверь будет читаться до того, как вы " +
                            "её откроете, но отнять назад её нельзя. Любая дверь, что не прочитана, — " +
                            "не ваша воля.",
                        fontFamily = FontFamily.Default,
                        fontSize = 19.sp,
                        lineHeight = 28.sp,
                        color = hue.parchment,
                    )
                    Text(
                        text = "та же круговерть, что в хабе: четыре периметра, журнал, " +
                            "автобрейкер и отзыв.",
                        fontFamily = FontFamily.Default,
                        fontSize = 15.sp,
                        color = hue.mute,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fires on pointer press, not on release, so there is no drag-off cancel.
                        Text(
                            text = "назад",
                            fontFamily = FontFamily.Default,
                            fontSize = 18.sp,
                            color = hue.mute,
                            modifier = Modifier
                                .onPointerEvent(PointerEventType.Press) { dismiss() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                        // Two spaces of the same size act as the gap between the two actions.
                        Text(
                            text = "  ",
                            fontSize = 18.sp,
                            color = hue.mute,
                        )
                        // Like the back action, this fires on press; a single press both closes
                        // the dialog and saves.
                        Text(
                            text = "признать",
                            fontFamily = FontFamily.Default,
                            fontSize = 19.sp,
                            color = hue.accent,
                            modifier = Modifier
                                .onPointerEvent(PointerEventType.Press) { confirm() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.AllRowsGroup(
    networkRows: @Composable () -> Unit,
    assistantRows: @Composable () -> Unit,
    computerRow: @Composable () -> Unit,
) {
    networkRows()
    // Dividers go only between groups, never after the last one.
    RowDivider(true)
    assistantRows()
    RowDivider(true)
    computerRow()
}

@Composable
private fun ColumnScope.NetworkRowsGroup(networkRows: @Composable () -> Unit) = networkRows()

@Composable
private fun ColumnScope.AssistantRowsGroup(assistantRows: @Composable () -> Unit) = assistantRows()

@Composable
private fun ColumnScope.ComputerRowGroup(computerRow: @Composable () -> Unit) = computerRow()

@Composable
private fun ConfirmComputerButton(
    place: PlaceWindowsWords,
    enabled: Boolean,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<() -> Unit>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
    confirmComputer: MutableState<Boolean>,
) {
    // The keys cover the captured values, so the handler is rebuilt when any of them changes.
    val onConfirm: () -> Unit = remember(place, enabled, saving, failed, undo, scope, client, assistantKey) {
        {
            // The question closes before saving starts, whatever the save's outcome.
            setConfirmComputer(confirmComputer, false)
            // Once saved, undo switches the computer access off again
            saveAssistantWindows(
                place, enabled, scope, saving, failed, undo, client, assistantKey,
                onSaved = {
                    setUndo(undo) {
                        saveAssistantWindows(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                            it.copy(computer = false)
                        }
                    }
                },
            ) { it.copy(computer = true) }
        }
    }
    TextButton(onConfirm) { confirmButtonLabel() }
}

@Composable
private fun DismissComputerButton(confirmComputer: MutableState<Boolean>) {
    val onDismiss: () -> Unit = remember { { setConfirmComputer(confirmComputer, false) } }
    TextButton(onDismiss) { computerButtonLabel() }
}

@Composable
private fun ComputerCommandsQuestion(presentation: RightsWindowsPresentation?) {
    AppText("Открыть команды для «${presentation?.place?.name}»?")
}

@Composable
private fun StandardFoldersRow(
    w: AssistantWindows,
    windowsSlot: Boolean,
    foldersEnabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    enabled: Boolean,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<() -> Unit>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
    presentation: RightsWindowsPresentation?,
) {
    // Closed wins over the other two: a non-null folder list or a windows slot means Closed even
    // when defaultsReadOnly is set; otherwise defaultsReadOnly picks Read over Write.
    val access = if (w.folders != null || windowsSlot) StandardFolders.Closed
    else if (w.defaultsReadOnly) StandardFolders.Read else StandardFolders.Write
    if (foldersEnabled) {
        PickerRow(
            "Обычные папки",
            StandardFolders.entries
                .filterNot { it == StandardFolders.Read && presentation?.folderControls != true && access != it }
                .map { Option(it, it.title) },
            access,
            icon = Icons.Outlined.Folder,
            hue = hue,
        ) {
            // Picking the option already shown saves nothing.
            if (access != it) {
                saveAssistantWindows(place, enabled, scope, saving, failed, undo, client, assistantKey) { now ->
                    now.copy(folders = if (it == StandardFolders.Closed) now.folders ?: emptyList() else null, defaultsReadOnly = it == StandardFolders.Read)
                }
            }
        }
    } else InfoRow("Обычные папки", access.title)
}

private fun selectEditingPath(folder: AssistantWindows.Folder, editing: MutableState<String?>) {
    editing.value = folder.path
}

@Composable
private fun folderNavRow(
    folder: AssistantWindows.Folder,
    hue: Hue,
    editing: MutableState<String?>,
) {
    // Keyed on editing and folder so the click lambda keeps its identity across recompositions and
    // is rebuilt only when the folder value changes.
    val select = remember(editing, folder) { { selectEditingPath(folder, editing) } }
    NavRow(
        title = RemotePath.name(folder.path).ifBlank { folder.path },
        subtitle = (if (folder.write) "Чтение и запись" else "Только чтение") + " · " + folder.path,
        icon = Icons.Outlined.Folder,
        hue = hue,
        onClick = select,
    )
}

/** Ряды папок экрана групп. */
@Composable
private fun ColumnScope.groupsContent(
    presentation: RightsWindowsPresentation?,
    place: PlaceWindowsWords?,
    readDeny: String?,
    folders: List<AssistantWindows.Folder>,
    hue: Hue,
    w: AssistantWindows,
    windowValue: Boolean,
    machine: MachineInfo?,
    adoptOn: Boolean,
    adding: MutableState<Boolean>,
    banInAction: Boolean,
    savingGroups: MutableState<Boolean>,
    groupsFailed: MutableState<Boolean>,
    undoOffered: MutableState<Boolean>,
    scope: CoroutineScope,
    client: HappierClient?,
    stateKey: String,
    editing: MutableState<String?>,
) {
    if (presentation != null) {
        InfoRow(title = "Своя папка", value = "Папка этого места")
        RowDivider(true)
    }
    // Подсвечено, пока уточнённой папки ещё нет в списке.
    if (place != null || presentation != null) {
        // Highlighted only while a clarified folder is set and has no row of its own below.
        RightsWindowFocus(focused = readDeny != null && folders.none { it.path == readDeny }, hue = hue) {
            groupsFocusRows(w, windowValue, adoptOn, hue, place, banInAction, savingGroups, groupsFailed,
                undoOffered, scope, client, stateKey, presentation)
        }
        RowDivider(true)
    }
    // The default text is shown only when the window has no folder list of its own and windowValue
    // is off.
    if (w.folders == null && !windowValue) {
        InfoRow(
            title = "Сейчас открыто",
            value = AssistantWindows.defaultFoldersText(machine?.platform),
        )
        RowDivider(true)
    }
    // Тап по папке запоминает её путь для редактирования; уточнённая папка подсвечена.
    folders.forEach { folder ->
        RightsWindowFocus(focused = folder.path == readDeny, hue = hue) {
            folderNavRow(folder, hue, editing)
        }
        RowDivider(true)
    }
    // Уточнённой папки нет в списке — предлагаем добавить именно её, иначе обычное «Добавить папку».
    if (readDeny != null && adoptOn && folders.none { it.path == readDeny }) {
        ActionRow(
            title = "Уточнить папку",
            icon = Icons.Outlined.Folder,
            trailing = readDeny,
            onClick = remember(adding) { { adding.value = true } },
        )
        RowDivider(true)
    } else {
        ActionRow(
            title = "Добавить папку",
            enabled = adoptOn,
            onClick = remember(adding) { { adding.value = true } },
        )
    }
}

/** Сменить доступ к папке; при [ws] = null папка убирается. */
private fun folderAccessChanged(folder: AssistantWindows.Folder, ws: Boolean?, current: List<AssistantWindows.Folder>): List<AssistantWindows.Folder> =
    current.mapNotNull { when {
        // Folders with other paths pass through unchanged and keep their order; only the matching
        // path is rewritten, or dropped when ws is null.
        it.path != folder.path -> it
        ws != null -> it.copy(write = ws)
        else -> null
    } }

/** Сохранить смену или снятие доступа к папке и закрыть редактирование. */
private fun saveFolderAccess(folder: AssistantWindows.Folder, place: PlaceWindowsWords?, allow: Boolean, scope: CoroutineScope, savingGroups: MutableState<Boolean>, groupsFailed: MutableState<Boolean>, undoOffered: MutableState<Boolean>, client: HappierClient?, stateKey: String, editing: MutableState<String?>, ws: Boolean?) {
    // The change is passed as a function of the current list rather than a ready-made list.
    saveFolders(place, allow, scope, savingGroups, groupsFailed, undoOffered, client, stateKey,
        { current -> folderAccessChanged(folder, ws, current) })
    // Editing closes as soon as saveFolders returns, without waiting for any result it reports
    // through savingGroups or groupsFailed.
    editing.value = null
}

/** Дописать в конец окна новые папки; пути, что уже есть, не дублируются. */
private fun mergeFolders(items: List<AssistantWindows.Folder>, w: AssistantWindows): AssistantWindows {
    val current = w.folders ?: emptyList()
    val known = current.mapTo(HashSet()) { it.path }
    // A null folder list counts as empty. Example: current [a, b], items [b, c] gives [a, b, c].
    return w.copy(folders = current + items.filterNot { it.path in known })
}

/** К добавлению папок в окно: вписать их в раздел выбранного места и закрыть лист. */
private fun addAssistantFolders(scope: CoroutineScope, savingGroups: MutableState<Boolean>, groupsFailed: MutableState<Boolean>, undoOffered: MutableState<Boolean>, client: HappierClient?, stateKey: String, banInAction: Boolean, place: PlaceWindowsWords?, adding: MutableState<Boolean>, where: RightsPlace, items: List<AssistantWindows.Folder>) {
    save(place, banInAction, scope, savingGroups, groupsFailed, undoOffered, client, stateKey, where.id) { now ->
        mergeFolders(items, now)
    }
    adding.value = false
}

/** Добавить папку с таким путём (только чтение), если её ещё нет в списке. */
private fun withFolder(path: String, items: List<AssistantWindows.Folder>): List<AssistantWindows.Folder> =
    if (items.any { it.path == path }) items else items + AssistantWindows.Folder(path = path, write = false)

// Part of the assistant windows views: the content of the add-folder sheet
// and the steps that save a picked folder. withFolderAdded is declared
// elsewhere in this file.
@Composable
private fun ColumnScope.AddWindowFolderContent(
    taken: List<String>,
    onAdd: (String) -> Unit,
    pathState: MutableState<String>,
    whyState: MutableState<String?>,
) {
    // The caller owns both states, so the typed path and the error outlive this content.
    var path by pathState
    var why by whyState
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("Папка компьютера", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
        // Any edit clears the error, so the reason stays visible only until the user changes the
        // path.
        AppTextField(
            value = path,
            onValueChange = {
                path = it
                why = null
            },
            singleLine = true,
            label = { AppText("Полный путь") },
            isError = why != null,
            supportingText = why?.let { reason -> @Composable { AppText(reason) } },
            modifier = Modifier.fillMaxWidth(),
        )
        AppText(
            "Полный путь на компьютере ассистента. Сначала папка открывается только для чтения.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        PillButton(
            "Открыть папку",
            onClick = {
                val clean = AssistantWindows.folderPath(path)
                when {
                    // A null from folderPath means the text was rejected; the reason is shown
                    // under the field and onAdd is not called.
                    clean == null -> why = "Нужен полный путь: /…, ~/… или C:\\…"
                    // The duplicate check compares the cleaned path, not the raw text, so it runs
                    // only after folderPath has accepted the input.
                    clean in taken -> why = "Эта папка уже открыта"
                    else -> onAdd(clean)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Saves a folder picked in the add-folder sheet and closes the sheet. */
private fun addPickedFolder(
    path: String,
    saveFolders: ((List<String>) -> List<String>) -> Unit,
    adding: MutableState<Boolean>,
) {
    // saveFolders receives a change rather than a finished list, so the path is added to whatever
    // list it holds when the change is applied.
    saveFolders { folders -> withFolderAdded(path, folders) }
    // The sheet closes only after the save has been requested.
    adding.value = false
}

/** Applies a change to the folder list of the windows; missing folders count as none. */
private fun changeFolders(
    windows: AssistantWindows,
    change: (List<String>) -> List<String>,
): AssistantWindows = windows.copy(folders = change(windows.folders ?: emptyList()))

/** Scrolls a focused rights window into view and backs it with its hue's tile fill;
 * an unfocused one shows its content unchanged. */
@Composable
private fun RightsWindowFocus(focused: Boolean, hue: Hue, content: @Composable () -> Unit) {
    if (!focused) {
        content()
        return
    }
    val requester = remember { BringIntoViewRequester() }
    // The requester is remembered, so this runs once each time the window becomes focused, not on
    // every recomposition.
    LaunchedEffect(requester) { requester.bringIntoView() }
    Column(
        modifier =
            Modifier
                .bringIntoViewRequester(requester)
                .background(tileFill(hue.color())),
    ) { content() }
}

/**
 * Sheet for adding a folder; a folder already in taken is refused with a message instead of passed
 * to onAdd.
 */
@Composable
private fun AddWindowFolderSheet(
    taken: List<String>,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Message explaining why the entered folder can't be added, if any.
    var why by remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(
        onDismiss = onDismiss,
        ready = text.isNotBlank(),
    ) {
        // Any edit clears the message so a stale refusal never outlives the text it refers to.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                why = null
            },
            isError = why != null,
            supportingText = why?.let { message -> { Text(message) } },
            singleLine = true,
        )
        // Blank input stays disabled, so the trimmed folder is never empty. "  docs " is checked
        // and added as "docs", with an exact, case-sensitive match.
        androidx.compose.material3.TextButton(
            enabled = text.isNotBlank(),
            onClick = {
                val folder = text.trim()
                if (folder in taken) why = "This folder is already added." else onAdd(folder)
            },
        ) { Text("Add") }
    }
}

// Applies [change] to the assistant's windows in the account settings. It uses the place-specific
// entry when [where] is set and records the change in [failed] so it can be retried.
private fun saveToPlace(
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    where: String? = place?.place, saved: () -> Unit = {},
    change: (AssistantWindows) -> AssistantWindows
) {
    // Calls made while disabled or while another save is running are dropped, not queued, and are
    // not recorded in failed.
    if (!enabled || saving.value) return
    saving.value = true
    // Any earlier failure and undo are cleared as soon as a new save starts.
    failed.value = null
    undo.value = null
    scope.launch {
        try {
            client.updateAccountSettings { obj ->
                if (where == null) AssistantWindows.change(obj, assistantKey, change = change)
                else AssistantWindows.changePlace(obj, assistantKey, where, change = change)
            }
            saved()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // The change function is kept rather than its result, so a retry reapplies it to the
            // settings as they are then.
            failed.value = where to change
        } finally { saving.value = false }
    }
}

private fun saveFolders(place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
                        failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
                        undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
                        change: (List<AssistantWindows.Folder>) -> List<AssistantWindows.Folder>) {
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) { changeFolders(change, it) }
}

// Saves a failed change again, against the place it was first meant for.
private fun retryFailed(
    where: String?, change: (AssistantWindows) -> AssistantWindows,
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String
) {
    // Passing the stored where sends the retry to the original place, even if place now points
    // elsewhere.
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey, where, change = change)
}

private fun selectNetwork(
    windows: AssistantWindows, place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    choice: AssistantWindows.Network
) {
    // Choosing the current network writes nothing.
    if (choice != windows.network) {
        // The copy is made from the windows given to the update, not from windows.
        saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) { now -> now.copy(network = choice) }
    }
}

// Turning folders on clears the list to null; turning them off stores an empty list.
private fun setFoldersEnabled(
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    on: Boolean
) {
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) {
        it.copy(folders = if (on) null else emptyList())
    }
}
