/*
 * Builds the Compose screen for writing and sending a bug report. It collects a description,
 * optional expected behavior, picked screenshots, videos or text files, and switches for attaching
 * the app log and diagnostics from an online machine. Picked files are checked through BugReports
 * and kept in remembered state. send() gathers log artifacts, appends them as parts after the
 * files, uploads everything through HappierClient.sendBugReport, then saves the accepted label in
 * SentReports and clears the form. The busy string is both the progress text on the button and the
 * lock that disables adding files and sending.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.FieldBlock
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ReportPage(client: HappierClient, prefs: AppPrefs, picked: List<BugReports.Part> = emptyList()) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    val conn by client.connection.collectAsState()
    // Only active, non-revoked machines, sorted by lower-cased host; recomputed only when the
    // machines map changes.
    val online = remember(machines) { machines.values.filter { it.active && !it.revoked }.sortedBy { it.host.lowercase() } }
    var what by remember { mutableStateOf("") }
    var expected by remember { mutableStateOf("") }
    var withLog by remember { mutableStateOf(true) }
    // Defaults to on only if a machine was online at first composition; remember keeps this
    // initial value even if machines go online later.
    var withMachine by remember { mutableStateOf(online.isNotEmpty()) }
    // Null when nothing was online at first composition; send() and the picker then fall back to
    // the first online machine.
    var machine by remember { mutableStateOf(online.firstOrNull()?.id) }
    // Null means idle; otherwise it holds the status text shown inside the button, and it disables
    // the add, remove and send actions.
    var busy by remember { mutableStateOf<String?>(null) }
    // Pair of success flag and message for the Notice; cleared by a new pick or by editing the
    // description.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var sent by remember { mutableStateOf(SentReports.read(prefs)) }
    var files by remember { mutableStateOf(picked) }
    var pickProblem by remember { mutableStateOf<String?>(null) }

    // Remembered once, but it reads and writes the files state on each call, so every batch builds
    // on the current list.
    val onPicked = remember {
        { list: List<PickedFile> ->
            var next = files
            val problems = mutableListOf<String>()
            for (file in list) {
                val kind = BugReports.kindOf(file.head, file.name)
                val problem = BugReports.attachProblem(kind, file.size, next)
                // A file is skipped and reported when attachProblem returns a message or its kind
                // can't be determined.
                if (problem != null || kind == null) problems.add("«${file.name}»: $problem")
                else {
                    val name = BugReports.nameFor(file.name, file.head, kind)
                    next = next + BugReports.Part(name, "attachment", BugReports.typeFor(name), file.size, kind, file.open)
                }
            }
            files = next
            // Only the first problem is shown, with the rest counted; for three rejected files the
            // text is the first message plus " — и ещё 2".
            pickProblem = problems.firstOrNull()?.let { if (problems.size > 1) "$it — и ещё ${problems.size - 1}" else it }
            result = null
        }
    }
    val picker = rememberReportPicker(onPicked)

    fun send() {
        busy = "Собираю…"; result = null
        scope.launch {
            try {
                // The same Device value goes into the form and into the app log artifact.
                val device = BugReports.Device(PlatformInfo.versionName, "windows", PlatformInfo.system, PlatformInfo.model, client.creds.serverUrl)
                val logs = mutableListOf<BugReports.Artifact>()
                if (withLog) logs += BugReports.appLog(device, conn.name, AppLog.snapshot(), true)
                // Runs only when the switch is on; without a stored choice the first online machine is used.
                (machine ?: online.firstOrNull()?.id)?.takeIf { withMachine }?.let { id ->
                    busy = "Собираю диагностику компьютера…"
                    // A failed diagnostics call gives null instead of aborting the report; the log
                    // tail is fetched only when daemonLogPath yields a path, and its failure is
                    // swallowed the same way.
                    val diagnostics = runCatching { client.machineDiagnostics(id) }.getOrNull()
                    val path = BugReports.daemonLogPath(diagnostics)
                    val tail = path?.let { runCatching { client.machineLogTail(id, it) }.getOrNull() }
                    // Falls back to the name "machine" when the id is no longer in the machines
                    // map.
                    logs += BugReports.machineFiles(machines[id]?.host ?: "machine", diagnostics, tail)
                }
                busy = "Отправляю…"
                // The user's files come first, then each artifact converted by BugReports'
                // Artifact.part extension.
                val parts = files + logs.map { with(BugReports) { it.part() } }
                // Inside the progress lambda, sent is the byte count and shadows the sent-reports
                // state. Progress is skipped when total is 0 to avoid dividing by zero; sent=512
                // and total=2048 give 25%.
                val r = client.sendBugReport(BugReports.form(what, expected, device, logs.isNotEmpty()), parts, SentReports.device(prefs)) { sent, total ->
                    if (total > 0) busy = "Отправляю… ${(sent * 100 / total).coerceIn(0, 100)}%"
                }
                // The list title is the description's first line cut to 80 characters;
                // SentReports.add returns the updated list, which replaces the state.
                sent = SentReports.add(prefs, SentReports.Entry(r.label, what.lineSequence().first().take(80), System.currentTimeMillis()))
                AppLog.i("Report", "отчёт ${r.label} принят")
                result = true to "Отчёт ${r.label} принят. Спасибо!"
                // The form is cleared only on success; the log and machine switches and the chosen
                // machine keep their values.
                what = ""; expected = ""; files = emptyList()
            } catch (e: Exception) {
                // Short code for the log: "HTTP 413" plus errorCode when present (trim removes the
                // trailing space when it is absent); otherwise the exception's class name, or
                // "ошибка" if that has none.
                val code = (e as? HttpException)?.let { "HTTP ${it.code} ${it.errorCode ?: ""}".trim() } ?: e::class.simpleName ?: "ошибка"
                AppLog.w("Report", "отчёт не отправился: $code")
                // Known HTTP statuses get specific advice; every other status and every non-HTTP
                // failure goes to the else branch with ErrorText's text.
                result = false to when ((e as? HttpException)?.code) {
                    401 -> "Войдите в аккаунт, чтобы отправить отчёт"
                    429 -> "Слишком много отчётов подряд — попробуйте позже"
                    404 -> "Этот сервер не принимает отчёты"
                    400, 413 -> "Сервер не принял один из файлов — уберите его и отправьте снова"
                    503 -> "Сервер отчётов занят — попробуйте через минуту"
                    507 -> "Сервер отчётов переполнен — попробуйте позже"
                    else -> "Не отправилось: ${ErrorText.of(e, "нет связи")}"
                }
            } finally {
                // Runs after both success and failure, so the button and file actions are
                // re-enabled.
                busy = null
            }
        }
    }

    Group(
        footer = "Отчёт увидит разработчик ZenmeRex. Ключи и пароли из файлов скрываются ещё на устройстве; текста ваших чатов в журнале нет.",
    ) {
        FieldBlock("Что случилось") {
            // Caps the description at 4000 characters; editing it also hides the previous result.
            AppTextField(what, { what = it.take(4000); result = null }, Modifier.fillMaxWidth(), placeholder = { AppText("Опишите, что произошло") }, maxLines = 10, minLines = 3)
        }
        RowDivider()
        FieldBlock("Что ожидали — необязательно") {
            // Capped at 2000 characters; unlike the description, it leaves the result in place.
            AppTextField(expected, { expected = it.take(2000) }, Modifier.fillMaxWidth(), maxLines = 5, minLines = 1)
        }
    }

    Group(
        "Снимки и видео",
        footer = "Снимки до 20 МБ, видео до 100 МБ — из длинной записи отправятся последние 2 минуты. Сервер проверяет каждый файл и пересохраняет его без скрытых данных, например места съёмки.",
    ) {
        files.forEach { file ->
            ActionItemRow(
                title = file.filename,
                description = "${kindWord(file.kind)} · ${sizeText(file.size)}",
                icon = kindIcon(file.kind),
                trailing = {
                    IconButton({ files = files - file; pickProblem = null }, enabled = busy == null) {
                        Icon(Icons.Outlined.Close, contentDescription = "Убрать")
                    }
                },
            )
            RowDivider(dimmed = true)
        }
        ActionItemRow(
            "Снимок экрана или видео",
            description = if (picker.file == null) "Или текстовый файл" else "Из галереи",
            icon = Icons.Outlined.AddPhotoAlternate,
            trailing = { RowActionButton("Добавить", enabled = busy == null && files.size < 10) { pickProblem = null; picker.media() } },
        )
        // Shown only when the picker offers a separate file action.
        picker.file?.let { pick ->
            RowDivider(dimmed = true)
            ActionItemRow(
                "Другой файл",
                description = "Например, текстовый журнал",
                icon = Icons.Outlined.AttachFile,
                trailing = { RowActionButton("Выбрать", enabled = busy == null && files.size < 10) { pickProblem = null; pick() } },
            )
        }
    }
    pickProblem?.let { Notice(it, error = true) }

    Group("Приложить") {
        SwitchRow(
            "Журнал приложения",
            "Последние события связи и ошибки",
            withLog,
            Icons.Outlined.Article,
            onChange = { withLog = it },
        )
        RowDivider(dimmed = true)
        SwitchRow(
            "Диагностика компьютера",
            if (online.isEmpty()) "Нет компьютеров в сети" else "Версии, состояние службы ZenmeRex и конец её журнала",
            withMachine && online.isNotEmpty(),
            Icons.Outlined.Computer,
            enabled = online.isNotEmpty(),
            onChange = { withMachine = it },
        )
        // The choice is shown only for two or more machines. With one machine, the initial id (or,
        // without one, that machine) is used.
        if (withMachine && online.size > 1) {
            RowDivider(dimmed = true)
            PickerRow("Компьютер", online.map { Option(it.id, it.host) }, machine ?: online.first().id) { machine = it }
        }
    }

    // On failure, "Повторить" calls send() again with the current fields, files and switches.
    result?.let { (ok, text) -> Notice(text, error = !ok, action = if (ok) null else "Повторить") { send() } }

    Button(
        onClick = { send() },
        enabled = busy == null && what.isNotBlank(),
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        // While busy, the label becomes a spinner plus the current status text.
        busy?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                AppText(it)
            }
        } ?: AppText("Отправить")
    }

    if (sent.isNotEmpty()) Group("Отправленные") {
        sent.forEachIndexed { index, entry ->
            if (index > 0) RowDivider()
            // Each entry shows its label and send time, with the stored title below.
            InfoRow("${entry.label} · ${DAY.format(Date(entry.at))}", entry.title)
        }
    }
}

/**
 * Day, Russian month abbreviation and 24-hour time for the sent-reports list.
 */
private val DAY = SimpleDateFormat("d MMM HH:mm", Locale.forLanguageTag("ru"))

private fun kindWord(kind: BugReports.Kind) = when (kind) {
    BugReports.Kind.Image -> "Снимок"
    BugReports.Kind.Video -> "Видео"
    BugReports.Kind.Text -> "Текст"
}

private fun kindIcon(kind: BugReports.Kind) = when (kind) {
    BugReports.Kind.Image -> Icons.Outlined.Image
    BugReports.Kind.Video -> Icons.Outlined.Videocam
    BugReports.Kind.Text -> Icons.Outlined.Description
}

/**
 * From 1,048,576 bytes it shows megabytes with one decimal in Russian format (1,572,864 gives "1,5
 * МБ"); below that it shows whole kilobytes, at least 1 (500 bytes give "1 КБ", 10,000 give "9
 * КБ").
 */
fun sizeText(bytes: Long) = if (bytes >= 1_048_576) {
    String.format(Locale.forLanguageTag("ru"), "%.1f МБ", bytes / 1024.0 / 1024.0)
} else "${maxOf(1, bytes / 1024)} КБ"

/** Первые `n` байтов потока (меньше, если поток кончился раньше). */
fun readHead(input: InputStream, n: Int = 64): ByteArray {
    val buf = ByteArray(n)
    var got = 0
    // read may return fewer bytes than asked, so it loops until n bytes arrive or read returns -1
    // at end of stream.
    while (got < n) input.read(buf, got, n - got).let { if (it < 0) break else got += it }
    // Trimmed to the bytes actually read, so a 10-byte stream gives a 10-byte array, not 64.
    return buf.copyOf(got)
}
