/*
 * Lets the user choose what the assistant's cell may reach: internet, home network, connected
 * modules, agent launch, commands on the computer and named computer folders. With no place given
 * it edits the personal-chat windows; with a place it edits that place's windows and adds switches
 * for own tools, writing as the user and personal data. AssistantWindowsGroups reads the current
 * AssistantWindows from the client's account settings. Every control sends a change function to
 * saveWindows, which shows the result at once as a draft, then applies the same function to the
 * stored settings on the server. groupWindowsWords and gameWindowsWords supply each place's key,
 * title and footer, and AddWindowFolderSheet checks a typed path before it is added.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Заголовок и пояснение окошек клетки в группе: её слышат все участники. */
internal fun groupWindowsWords(groupId: String, assistantName: String): PlaceWindowsWords = PlaceWindowsWords(
    AssistantWindows.groupPlace(groupId),
    "Окошки клетки в этой группе",
    "Его слышат все участники группы: то, что вы откроете здесь, " + assistantName +
        " использует по просьбе любого из них. По умолчанию закрыто всё — в группе у него только её " +
        "переписка, память и модули этой группы. Откроете всё — здесь он будет таким же, как в личном чате.",
)

/** Заголовок и пояснение окошек клетки в играх. */
internal fun gameWindowsWords(assistantName: String): PlaceWindowsWords = PlaceWindowsWords(
    "game",
    "Окошки клетки в играх",
    "В играх у " + assistantName +
        " по умолчанию есть только сама игра. Ходы и слова других игроков доходят до него — открывайте " +
        "здесь только то, что готовы им доверить.",
)

/**
 * Окошки клетки ассистента в настройках аккаунта. Без [place] — окошки
 * личного чата, с [place] — окошки этого места.
 */
@Composable
internal fun AssistantWindowsGroups(client: HappierClient, session: SessionInfo, place: PlaceWindowsWords? = null) {
    // Without an avatar key for the session there are no windows to edit, so nothing is drawn.
    val key = Assistants.avatarKey(session) ?: return
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val scope = rememberCoroutineScope()
    // Оптимистичный черновик: переключение видно сразу, до ответа сервера.
    val draft = remember(key, place?.place) { mutableStateOf<AssistantWindows?>(null) }
    // Keyed like the draft, so switching to another place also clears a failure notice left from
    // the previous one.
    val failed = remember(key, place?.place) { mutableStateOf(false) }
    // The edit and add sheets are keyed only by the assistant key, so an open sheet stays open if
    // the place changes.
    val editing = remember(key) { mutableStateOf<AssistantWindows.Folder?>(null) }
    val adding = remember(key) { mutableStateOf(false) }
    // A pending draft wins over stored settings; once saveWindows clears it, the value read from
    // the collected account settings is shown again.
    val w = draft.value
        ?: if (place == null) AssistantWindows.of(settings, key) else AssistantWindows.ofPlace(settings, key, place.place)

    // The notice stays until the next save attempt, because saveWindows resets failed before
    // sending.
    if (failed.value) Notice("Не сохранилось — проверьте связь и выберите ещё раз", strong = true)

    // На компьютере с Windows часть окошек в группах пока не действует —
    // об этом сказано рядом с переключателями.
    val windowsSlot = place?.let { p ->
        p.place != "game"
            && session.machineId?.let { machines[it]?.platform } == "win32"
    } == true
    // windowsSlot is true only for a non-game place whose session machine reports platform
    // "win32". For a group on such a machine this suffix is added; for the personal chat place is
    // null, the let yields null, and null == true is false.
    val notThere = if (windowsSlot) ". На компьютере с Windows в группах пока не действует" else ""

    Group(
        place?.title ?: "Окошки клетки",
        place?.footer ?: ("Что ассистенту открыто из клетки в личном чате. Агенты и чаты, которых он "
            + "запускает, получают те же права — не больше. В группах и играх — свои окошки, "
            + "по умолчанию закрытые."),
    ) {
        // The options come from w.networkChoices(). Picking the option already selected is
        // ignored, so no save goes to the server.
        PickerRow(
            "Интернет",
            w.networkChoices().map { n -> Option(n, n.title, n.subtitle) },
            w.network,
            icon = Icons.Outlined.Public,
        ) { n ->
            if (n != w.network) {
                saveWindows(w, scope, draft, failed, client, place, key) { it.copy(network = n) }
            }
        }
        RowDivider(true)
        val lanText = when {
            w.lan == null ->
                "Устройства дома и ваша сеть Tailscale (192.168.…, 10.…). Нужен и открытый интернет"
            w.lan?.isEmpty() == true -> "Закрыта: адреса дома клетке недоступны"
            else -> "Открыты только: ${w.lan?.joinToString(", ")}. Включите — откроется вся"
        }
        // The switch is on only for null, and toggling writes either null or an empty list, so a
        // partial address list is replaced by the first toggle. It is disabled while network is
        // None.
        SwitchRow(
            title = "Домашняя сеть",
            subtitle = lanText,
            checked = w.lan == null,
            icon = Icons.Outlined.Public,
            enabled = w.network != AssistantWindows.Network.None,
            onCheckedChange = { on ->
                saveWindows(w, scope, draft, failed, client, place, key) {
                    it.copy(lan = if (on) null else emptyList())
                }
            },
        )
        RowDivider(true)
        // Only the subtitle depends on the place; the switch below works the same way in every
        // place.
        val modulesText = when (place) {
            null -> "Коннекторы и сервисы ассистента — через дверь клетки"
            else -> "Все модули ассистента, а не только включённые для этого места"
        }
        // Modules follow the same rule as lan: null means all modules are open, and turning the
        // switch off stores an empty list.
        SwitchRow(
            title = "Подключённые модули",
            subtitle = modulesText,
            checked = w.modules == null,
            icon = Icons.Outlined.Extension,
            onCheckedChange = { on ->
                saveWindows(w, scope, draft, failed, client, place, key) {
                    it.copy(modules = if (on) null else emptyList())
                }
            },
        )
        RowDivider(true)
        // Unlike lan and modules, agents is a plain boolean and is written directly.
        SwitchRow(
            title = "Запуск агентов",
            subtitle = when (place) {
                null -> "Поручения и новые чаты от имени ассистента"
                else -> "Новые агенты отсюда и работа с теми, кого он запустил"
            },
            checked = w.agents,
            icon = Icons.Outlined.Groups,
            onCheckedChange = { on ->
                saveWindows(w, scope, draft, failed, client, place, key) { it.copy(agents = on) }
            },
        )
        RowDivider(true)
        // notThere appends the Windows note only when windowsSlot is true, so the personal-chat
        // subtitle never carries it.
        SwitchRow(
            title = "Компьютер",
            subtitle = "Команды на самом компьютере, вне клетки: его программы и службы, ключи, " +
                "домашняя сеть. Каждая — в журнале двери" + notThere,
            checked = w.computer,
            icon = Icons.Outlined.Computer,
            onCheckedChange = { on ->
                saveWindows(w, scope, draft, failed, client, place, key) { it.copy(computer = on) }
            },
        )
        // The tools, write-as-me and personal switches exist only in places, not in the
        // personal-chat windows.
        if (place != null) {
            RowDivider(true)
            SwitchRow(
                title = "Свои инструменты",
                subtitle = "Планы и заметки, файлы вам, напоминания, задачи, навыки и настройки " +
                    "нейросети — как в личном чате" +
                    (if (windowsSlot) ". На компьютере с Windows в группах навыков и настроек " +
                        "нейросети пока нет" else ""),
                checked = w.tools,
                icon = Icons.Outlined.Extension,
                onCheckedChange = { on ->
                    saveWindows(w, scope, draft, failed, client, place, key) { it.copy(tools = on) }
                },
            )
            RowDivider(true)
            SwitchRow(
                title = "Писать от моего имени",
                subtitle = "Читает ваши другие чаты и отвечает в них: пишет отсюда людям, в группы " +
                    "и вашим ассистентам",
                checked = w.writeAsMe,
                icon = Icons.Outlined.Groups,
                onCheckedChange = { on ->
                    saveWindows(w, scope, draft, failed, client, place, key) { it.copy(writeAsMe = on) }
                },
            )
            RowDivider(true)
            SwitchRow(
                title = "Личное",
                subtitle = "Память вашего личного чата с ним, ваш телефон и фильмы",
                checked = w.personal,
                icon = Icons.Outlined.Folder,
                onCheckedChange = { on ->
                    saveWindows(w, scope, draft, failed, client, place, key) { it.copy(personal = on) }
                },
            )
        }
    }

    // Null folders means the default folders for the platform; for listing, null is treated as no
    // named folders.
    val folders = w.folders ?: emptyList()
    // In a place the footer leaves out the sentence about the assistant's own folder and keeps
    // only the list of folders that never open.
    Group(
        title = "Папки компьютера",
        footer = (place?.let { "" } ?: "Свою папку ассистент видит всегда. ") +
            "Папки с ключами и входами, файлы ZenmeRex и папки других ассистентов компьютер не откроет, даже если их назвать.",
    ) {
        // In a place the user can switch between the default folders (null) and an explicit list;
        // turning the switch off stores an empty list, so nothing is open until folders are added.
        if (place != null) {
            SwitchRow(
                title = "Обычные папки компьютера",
                subtitle = "Те же, что в личном чате без названных папок" + notThere,
                checked = w.folders == null,
                icon = Icons.Outlined.Folder,
                onCheckedChange = { on ->
                    saveWindows(w, scope, draft, failed, client, place, key) {
                        it.copy(folders = if (on) null else emptyList())
                    }
                },
            )
            RowDivider(true)
        }
        // While folders are null, the default set is shown as text for the session machine's
        // platform. A missing machine passes a null platform.
        if (w.folders == null) {
            val platform = session.machineId?.let { machines[it]?.platform }
            InfoRow("Сейчас открыто", AssistantWindows.defaultFoldersText(platform))
            RowDivider(true)
        }
        // A divider goes before every row except the first. Tapping a row opens the edit sheet for
        // that folder.
        folders.forEachIndexed { i, f ->
            if (i > 0) RowDivider(true)
            NavRow(f.path, if (f.write) "Чтение и запись" else "Только чтение", Icons.Outlined.Folder) {
                editing.value = f
            }
        }
        if (folders.isNotEmpty()) RowDivider(true)
        ActionRow("Добавить папку") { adding.value = true }
    }

    // The edit sheet works by path: each action maps or filters the folder list of the value it
    // receives, so only entries with the same path change. The sheet is closed right after the
    // save is started, without waiting for the server.
    editing.value?.let { f ->
        AdaptiveSheet({ editing.value = null }) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), Arrangement.spacedBy(12.dp)) {
                AppText(f.path, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
                Group {
                    // Choosing the access already set still saves, and also closes the sheet.
                    ChoiceRow("Чтение и запись", "Ассистент меняет файлы в папке", f.write) {
                        saveWindows(w, scope, draft, failed, client, place, key) {
                            it.copy(folders = it.folders.orEmpty().map { x ->
                                if (x.path == f.path) x.copy(write = true) else x
                            })
                        }
                        editing.value = null
                    }
                    RowDivider(true)
                    ChoiceRow("Только чтение", "Читает, но не меняет", !f.write) {
                        saveWindows(w, scope, draft, failed, client, place, key) {
                            it.copy(folders = it.folders.orEmpty().map { x ->
                                if (x.path == f.path) x.copy(write = false) else x
                            })
                        }
                        editing.value = null
                    }
                }
                Group {
                    // Removing the last named folder leaves an empty list, not null, so the
                    // defaults do not come back.
                    ActionRow("Закрыть папку для ассистента", destructive = true) {
                        saveWindows(w, scope, draft, failed, client, place, key) {
                            it.copy(folders = it.folders.orEmpty().filter { x -> x.path != f.path })
                        }
                        editing.value = null
                    }
                }
            }
        }
    }

    // The sheet gets the paths already listed so that it can refuse duplicates.
    if (adding.value) {
        // Any entry with the same path is filtered out before the new one is appended, so a path
        // never appears twice even in stored settings. New folders always start read-only.
        AddWindowFolderSheet(folders.map { it.path }, { adding.value = false }) { path ->
            saveWindows(w, scope, draft, failed, client, place, key) {
                it.copy(folders = it.folders.orEmpty().filter { x -> x.path != path }
                    + AssistantWindows.Folder(path, write = false))
            }
            adding.value = false
        }
    }
}

/** Записать окошки, обновив черновик ДО ухода в сеть (мгновенно видно). */
private fun saveWindows(
    w: AssistantWindows,
    scope: CoroutineScope,
    draft: MutableState<AssistantWindows?>,
    failed: MutableState<Boolean>,
    client: HappierClient,
    place: PlaceWindowsWords?,
    key: String,
    change: (AssistantWindows) -> AssistantWindows,
) {
    // The draft is set before the coroutine starts, so the control shows the new state in the same
    // frame.
    draft.value = change(w)
    failed.value = false
    scope.launch {
        try {
            // The change function is applied again to the windows read from the stored JSON, not
            // to w. As a result, only the edited field is replaced in that stored value.
            // AssistantWindows.change edits the personal-chat windows, and changePlace edits the
            // windows of place.place.
            client.updateAccountSettings { json ->
                if (place == null) {
                    AssistantWindows.change(json, key) { change(it) }
                } else {
                    AssistantWindows.changePlace(json, key, place.place) { change(it) }
                }
            }
        } catch (_: Throwable) {
            // A failure is only flagged here; the user retries by choosing again, as the notice
            // says.
            failed.value = true
        }
        // The draft is cleared after both success and failure, so the screen then shows whatever
        // the account settings hold.
        draft.value = null
    }
}

/** Лист добавления папки: полный путь вручную, без повторов уже открытых. */
@Composable
private fun AddWindowFolderSheet(taken: List<String>, onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // why holds the validation message; while it is non-null the field is drawn as an error.
    val text = remember { mutableStateOf("") }
    val why = remember { mutableStateOf<String?>(null) }
    // The sheet's confirm state depends only on the text not being blank; the real check happens
    // on the button.
    AdaptiveSheet(onDismiss, ok = text.value.isNotBlank()) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), Arrangement.spacedBy(12.dp)) {
            AppText(
                "Папка компьютера",
                Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            AppTextField(
                value = text.value,
                onValueChange = { text.value = it; why.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Путь к папке") },
                isError = why.value != null,
                supportingText = why.value?.let { { AppText(it) } },
                singleLine = true,
            )
            AppText(
                "Полный путь на компьютере ассистента. Сначала папка открывается только для чтения.",
                Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            PillButton("Открыть папку", {
                // folderPath returns null for anything that is not a full path. Otherwise its
                // result, not the raw text, is compared with taken and passed to onAdd.
                val path = AssistantWindows.folderPath(text.value)
                when {
                    path == null -> why.value = "Нужен полный путь: /…, ~/… или C:\\…"
                    // A duplicate keeps the sheet open with a message. Closing the sheet after a
                    // successful add is left to the caller's onAdd.
                    path in taken -> why.value = "Эта папка уже открыта"
                    else -> onAdd(path)
                }
            }, Modifier.fillMaxWidth())
        }
    }
}
