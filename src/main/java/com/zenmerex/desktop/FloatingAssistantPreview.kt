package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.chat.Dictation
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Switch

/** Standalone fake-data harness for visually checking the real floating-window UI. */
fun runFloatingAssistantPreview(smokeTest: Boolean = false) = application {
    val scope = rememberCoroutineScope()
    // The data object is remembered once for the whole run and receives the composition's
    // coroutine scope. That scope is cancelled when the application's composition leaves, so work
    // launched on it does not outlive the harness.
    val data = remember { FloatingAssistantPreviewData(scope) }
    // The MutableState object itself is kept, not just a delegate. This lets the smoke-test
    // sequence read and set the same runtime that the buttons below use.
    val runtimeState = remember { mutableStateOf<FloatingAssistantWindow?>(null) }
    var runtime by runtimeState
    // Stays null until the assistant calls onOpenChat. While it is null, the shared-draft section
    // at the bottom is not shown.
    var fakeChatId by remember { mutableStateOf<String?>(null) }
    // Read by the assistant only through its unlocked lambda, which evaluates !mainLocked on each
    // call rather than capturing the value once.
    var mainLocked by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }

    // Runs only in smoke-test mode, once per data, on the same runtime the buttons below act on.
    if (smokeTest) LaunchedEffect(data) { runPreviewSequence(data, this@application, runtimeState) }

    // Keyed on data, so the assistant window is built once per harness run. The disposer closes the
    // assistant before closing data, because the assistant holds data's client, registry and
    // prefs.
    DisposableEffect(data) {
        // The callbacks tie the assistant back to harness state. Opening a chat records the id
        // here, unlocking clears mainLocked, and current always reports true.
        val assistant = FloatingAssistantWindow(
            client = data.client,
            registry = data.registry,
            prefs = data.prefs,
            desktopPrefs = data.desktopPrefs,
            account = "preview",
            current = { true },
            unlocked = { !mainLocked },
            onOpenChat = { fakeChatId = it },
            onUnlock = { mainLocked = false },
            onUse = {},
            onRead = previewReadAction(data),
        )
        runtime = assistant
        PreviewDisposable(assistant, data)
    }

    // Closing this window exits the application. Leaving composition then runs the
    // DisposableEffect disposer above.
    Window(
        onCloseRequest = ::exitApplication,
        title = "ZenmeRex · изолированная обкатка HFORK-640"
    ) {
        // Uses the same prefs object that was handed to the assistant, which is also the one the
        // theme button below writes to.
        FloatingTheme(data.prefs) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    AppText("Пробный плавающий помощник", style = MaterialTheme.typography.titleLarge)
                    AppText(
                        "Только вымышленные Ада и Борис, адрес preview.invalid. Живой профиль, узел и обновления не запускаются. Диктовка подставляет тестовую фразу; настоящие STT/TTS проверяются отдельно на стенде."
                    )

                    // runtime is null until the DisposableEffect body has run. The safe call turns
                    // an early press into a no-op.
                    Button({ runtime?.restore() }) { AppText("Открыть окно с маскотом") }
                    Button({ data.append("boris", "Новое сообщение от Бориса. Черновик Ады и адресат ответа должны остаться прежними.") }) {
                        AppText("Добавить непрочитанное сообщение Бориса")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button({ data.mediaExample() }) { AppText("+ медиа/голос") }
                        Button({ data.append("ada", "[Пробный файл](C:/ZenmeRex/fake/report.txt)") }) { AppText("+ файл") }
                    }
                    Button({ data.attentionExamples() }) {
                        AppText("+ ошибка, воспоминание и уточнение")
                    }
                    Button({ data.readThenReply() }) { AppText("Read → ответить из списка") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each press builds a new Recording stamped with the current wall-clock
                        // time in milliseconds.
                        Button({
                            data.speechWithDictation(
                                Dictation.Recording("fake-record", System.currentTimeMillis())
                            )
                        }) { AppText("диктовка: запись") }
                        Button({ data.speechWithDictation(Dictation.Transcribing("fake-stt", false)) }) {
                            AppText("диктовка: распознавание")
                        }
                    }
                    Button({
                        // Toggles between Dark and Light only. Any other mode becomes Dark on the
                        // first press: for example, Light goes to Dark, and Dark goes to Light.
                        data.prefs.themeMode = if (data.prefs.themeMode == ThemeMode.Dark) ThemeMode.Light else ThemeMode.Dark
                    }) { AppText("Сменить тему маскота") }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The local flag and data.offline are written together, so the switch
                        // always shows the value just pushed to the fake queue.
                        Switch(offline, { offline = it; data.offline = it })
                        AppText("Нет сети у пробной очереди")
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The switch is bound to mainLocked, the same state the assistant's
                        // unlocked lambda reads.
                        Switch(mainLocked, {
                            mainLocked = it
                            // Called after the write, so any check of unlocked that refresh
                            // triggers already sees the new lock state.
                            runtime?.refresh()
                        })
                        AppText("Скрыть содержимое как при блокировке")
                    }
                    // Shows the id the assistant last passed to onOpenChat, together with that
                    // chat's draft from the shared registry.
                    fakeChatId?.let {
                        AppText("Основной разговор: $it · тот же общий черновик")
                        // Collects the draft text flow for this chat id, so edits made in the
                        // floating window appear here as the flow emits.
                        val draft by data.registry.forSurface(it).text.collectAsState()
                        // An empty draft is shown as an explicit placeholder rather than a blank
                        // line.
                        AppText(draft.text.ifEmpty { "Черновик пуст" })
                    }
                    // Prints the data directory so the temporary files created during the run can
                    // be inspected.
                    AppText(
                        "Закройте это окно, чтобы завершить макет. Его временные данные: ${data.dir}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
