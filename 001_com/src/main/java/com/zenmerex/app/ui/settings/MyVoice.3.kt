package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Shows the voices module state on the chosen machine. While the module is downloading or
// being checked the status is polled again every two seconds; once it is installed and idle,
// onReady is called.
@Composable
private fun VoicesModule(
    client: HappierClient,
    machine: String,
    onReady: () -> Unit,
) {
    // Keying on machine resets every field when another machine is chosen, so the previous
    // machine's module, messages and poll count never carry over.
    var mod by remember(machine) { mutableStateOf<NodeModules.Module?>(null) }
    var why by remember(machine) { mutableStateOf<String?>(null) }
    var refused by remember(machine) { mutableStateOf<String?>(null) }
    var poll by remember(machine) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    val platform = client.machines.collectAsState().value[machine]?.platform

    // Bumping poll restarts this effect and fetches the status again. This is how both the
    // two-second poll and a finished install cause a re-read.
    LaunchedEffect(machine, poll) {
        when (val s = NodeModules.status(client, machine)) {
            NodeModules.Status.OldNode -> {
                why = "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём"
            }
            is NodeModules.Status.Offline -> { why = "Компьютер не на связи" }
            is NodeModules.Status.Failed -> { why = s.error }
            is NodeModules.Status.Ok -> {
                val m = s.modules.firstOrNull { it.id == "voices" }
                mod = m
                // A reachable machine without a "voices" module gets the same message as an old
                // node. mod stays null, so the spinners remain.
                why = if (m == null) "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём" else null
                if (m == null) return@LaunchedEffect
                // This runs on every status read that finds the module installed and idle,
                // including after a reinstall, so onReady can be called more than once.
                if (m.installed && m.state == NodeModules.State.Idle) {
                    onReady(); return@LaunchedEffect
                }
                // Only Downloading and Checking schedule another read. Any other state stops
                // polling until poll is bumped elsewhere or the machine changes.
                if (m.state == NodeModules.State.Downloading || m.state == NodeModules.State.Checking) {
                    delay(2000)
                    poll += 1
                }
            }
        }
    }

    Group {
        RowItem(
            "Голосовая модель${
                if (!platform.isNullOrBlank()) " · на «${machine}» (${AppVersion.platformRu(platform)})" 
                else if (machine.isNotBlank()) " · на «${machine}»"
                else ""
            }",
            "",
            detail = {
                if (mod == null) {
                    Spinner(AppTokens.Typography.Micro)
                } else {
                    val m = mod!!
                    // A rejected install command shows as Failed, whatever state the machine last
                    // reported.
                    val st = when {
                        refused != null -> NodeModules.State.Failed
                        else -> m.state
                    }
                    Badge(when (st) {
                        NodeModules.State.Idle -> "На компьютере"
                        NodeModules.State.Downloading -> "Скачивается…"
                        NodeModules.State.Installing -> "Подготовка…"
                        NodeModules.State.Checking -> "Проверяется…"
                        NodeModules.State.Failed -> "Не удалось скачать"
                        NodeModules.State.Available -> "Будет скачано при первом обращении"
                    }, color = when (st) {
                        NodeModules.State.Idle -> AppTokens.Colors.Success
                        NodeModules.State.Failed -> AppTokens.Colors.Error
                        NodeModules.State.Downloading -> AppTokens.Colors.Warning
                        else -> AppTokens.Colors.TextSecondary
                    })
                }
            },
            trailing = {
                if (mod == null) {
                     Spinner(AppTokens.Typography.Micro)
                } else if (mod!!.state == NodeModules.State.Downloading) {
                    // While downloading, the progress percentage replaces the button, so no second
                    // install can be started.
                    Text("${mod!!.progress}%", color = AppTokens.Colors.TextSecondary, fontSize = AppTokens.Typography.FontSize)
                } else {
                    Button(
                        text = (if (mod!!.installed) "Скачать заново" else "Установить").toTextResource(),
                        onClick = {
                            refused = null
                            why = null
                            scope.launch {
                                val ok = NodeModules.install(client, machine, "voices")
                                if (!ok) {
                                    mod = null
                                    refused = "Команда не дошла до компьютера"
                                    return@launch
                                }
                                // On success the status is read again and the new state is picked
                                // up.
                                poll += 1
                            }
                        },
                        variant = switchErrorIcon.Primary,
                        size = switchErrorIcon.Sm,
                    )
                }
            },
        )
    }

    // Messages appear only once a module has been read. A refused command takes precedence over
    // the status message.
    if (mod != null) {
        (refused ?: why)?.let { Notice(it, true) }
    }
}

@Composable
internal fun MyVoiceRow(provider: VoiceSyncProvider, status: VoiceStatus) {
    var open by remember { mutableStateOf(false) }
    Group(title = "My Voice", footer = "Ваша история", notice = status.detail) {
        RowItem(
            title = "Мой голос",
            subtitle = "status: ${status.label}",
            onClick = { open = true },
            detail = { Text("управлять истории", color = AppTokens.Colors.TextSecondary) },
        )
    }
    if (open) {
        Modal(
            visible = true,
            onDismissRequest = { open = false },
            title = "My Voice",
            size = ModalSize.Lg,
            footer = { Button("Готово".toTextResource(), onClick = { open = false }, variant = switchErrorIcon.Primary, size = switchErrorIcon.Md) },
        ) { MyVoiceBody(provider) }
    }
}

/** Reads the sync-owned `smartVoice` settings. */
@Composable
private fun rememberMyVoice(provider: VoiceSyncProvider): JsonObject {
    val settings by provider.settings.collectAsState()
    // A missing key falls back to an empty object. jsonObject throws if either value is not a JSON
    // object.
    return settings["smartVoice"]?.jsonObject?.get("elevenLabs")?.jsonObject ?: JsonObject(emptyMap())
}

/** Loads sync-owned `smartVoice` settings and renders [VoicesScreen]. */
@Composable
private fun MyVoiceBody(provider: VoiceSyncProvider) {
    var busy by remember { mutableStateOf<String?>(null) }
    val v = rememberMyVoice(provider)
    val scope = rememberCoroutineScope()
    val refresh: () -> Unit = {
        scope.launch {
            // busy is non-null only while the refresh runs.
            busy = "refresh"
            provider.refresh()
            busy = null
        }
    }
    VoicesScreen(v, busy, provider::save, refresh)
}
