package com.zenmerex.app.ui.assistants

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope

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
