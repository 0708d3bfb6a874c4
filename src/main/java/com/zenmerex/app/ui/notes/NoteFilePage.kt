/*
 * Shows one plan item's attached file on a full page. rememberNoteFile loads the file through
 * NoteFiles.open, tracking progress and a readable error. NoteFilePage then picks a viewer by the
 * file's kind: PDF, HTML, Markdown or a generic file view. A retry counter re-runs the load, and a
 * one-line notice shows short failure messages that clear themselves after four seconds. Move,
 * rename and remove go to the caller's NoteFileActions, while share, save and open-in-app go
 * through the FileActions built for the loaded local file.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BarButtons
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PillShape
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.cardShadow
import com.zenmerex.app.ui.rememberHtmlPage
import com.zenmerex.app.ui.rememberOpenInBrowser
import com.zenmerex.app.ui.files.FileActions
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.OtherFile
import com.zenmerex.app.ui.files.PdfPages
import com.zenmerex.app.ui.files.rememberFileActions
import com.zenmerex.app.ui.plans.LocalPlanAuthors
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.outlined.DriveFileRenameOutline

/**
 * Returns (file, progress, error) for the item's attachment. The remembered state is keyed on the
 * blob, so a different blob starts from null and zero. Raising attempt relaunches the load but
 * keeps the current file and progress values.
 */
@Composable
fun rememberNoteFile(
    client: HappierClient,
    item: PlanItem,
    root: File,
    attempt: Int = 0,
): Triple<File?, Float, String?> {
    // An item without a file reference returns a fixed error at once and never starts a load.
    val ref = item.file ?: return Triple(null, 0f, "У файла нет содержимого")
    var file by remember(ref.blob) { mutableStateOf<File?>(null) }
    var progress by remember(ref.blob) { mutableFloatStateOf(0f) }
    var error by remember(ref.blob) { mutableStateOf<String?>(null) }

    // The effect is keyed on both blob and attempt, so a retry cancels any running load and starts
    // over. Clearing error first makes the page fall back to its loading view while the retry
    // runs.
    LaunchedEffect(ref.blob, attempt) {
        error = null
        try {
            // Progress is the fraction got/all; for example, 512 of 2048 gives 0.25. When all is
            // zero or negative, progress keeps its last value.
            file = NoteFiles.open(client, ref, root) { got, all ->
                if (all > 0) {
                    progress = got.toFloat() / all
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page or starting a new attempt stops
            // the load instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a message through ErrorText.of with a fallback text, and
            // file keeps whatever value it had.
            error = ErrorText.of(e, "Файл не открылся")
        }
    }

    return Triple(file, progress, error)
}

/**
 * Full page for one note file, with a top bar, an optional notice line and a body that switches
 * between error, loading and viewer.
 */
@Composable
internal fun NoteFilePage(
    client: HappierClient,
    item: PlanItem,
    root: File,
    actions: NoteFileActions,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Bumped by the error state's retry button and passed to rememberNoteFile to restart the load.
    var attempt by remember { mutableIntStateOf(0) }
    val (file, progress, error) = rememberNoteFile(client, item, root, attempt)
    val ref = item.file

    // Items without a file reference are treated as Kind.Other.
    val kind = ref?.let(NoteFiles::kindOf) ?: NoteFiles.Kind.Other
    // Rebuilt only when the local path or the title changes. It stays null until the file has
    // loaded, so actionsFile is null too until then.
    val target = remember(file?.path, item.title) { file?.let { FileTarget.local(it, item.title, mimeType = ref?.mime) } }
    var notice by remember { mutableStateOf<String?>(null) }
    // Messages from the file actions are shown in the notice line.
    val actionsFile = target?.let { rememberFileActions(it) { said -> notice = said } }
    val openInBrowser = rememberOpenInBrowser()

    val author = LocalPlanAuthors.current.of(PlanTime.creator(item)).name
    // Joins the non-null parts with " · ", for example type word · formatted size · author. HTML
    // files get an extra part noting that the page is shown without network and scripts.
    val about = listOfNotNull(
        ref?.let(NoteFiles::typeWord),
        ref?.size?.let(::formatBytes),
        author,
        if (kind == NoteFiles.Kind.Html) "без сети и скриптов" else null,
    ).joinToString(" · ")

    var menu by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The start padding drops from 20 to 12 dp when a back button sits before the title.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = if (onBack != null) 12.dp else 20.dp, top = 6.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                AppText(
                    item.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    about,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BarButtons {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // HTML files get a browser pill in place of the share button. Other kinds show
                    // share only when actions exist and report that they can share.
                    if (kind == NoteFiles.Kind.Html) {
                        PillButton(
                            text = "В браузере",
                            onClick = {
                                if (file != null && !openInBrowser(file)) {
                                    notice = "Нет браузера, чтобы открыть страницу"
                                }
                            },
                            modifier = Modifier.cardShadow(PillShape),
                            size = ButtonSize.Small,
                            icon = Icons.AutoMirrored.Outlined.OpenInNew,
                            enabled = file != null,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = cardColor(),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                        )
                    } else {
                        // Comparing with true also covers actionsFile being null, which hides the
                        // button.
                        if (actionsFile?.canShare == true) {
                            CircleButton(Icons.Outlined.Share, "Поделиться", { if (file != null) actionsFile.share(file) }, enabled = file != null)
                        }
                    }
                    Box {
                        CircleButton(Icons.Outlined.MoreVert, "Действия с файлом", { menu = true })
                        // Each entry closes the menu before it runs its action.
                        DropdownMenu(menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { AppText("Переместить") },
                                onClick = { menu = false; actions.move(item) },
                                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.DriveFileMove, contentDescription = null) },
                            )
                            DropdownMenuItem(
                                text = { AppText("Переименовать") },
                                onClick = { menu = false; actions.rename(item) },
                                leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                            )
                            // Disabled until the file is loaded; when no app accepts the file, the
                            // notice line reports it.
                            DropdownMenuItem(
                                text = { AppText("Открыть в приложении") },
                                onClick = { menu = false; openElsewhere(file, actionsFile) { notice = it } },
                                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
                                enabled = file != null,
                            )
                            DropdownMenuItem(
                                text = { AppText("Удалить") },
                                onClick = { menu = false; actions.remove(item) },
                                leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                            )
                        }
                    }
                }
            }
        }
        // The timer effect is keyed on the text, so a different message restarts the four seconds.
        // Setting the same text again while it is shown does not restart the timer.
        notice?.let { line ->
            LaunchedEffect(line) {
                delay(4_000)
                notice = null
            }
            AppText(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }

        // The branches are checked in order: error, then still loading, then by kind. The generic
        // viewer is used only when target exists.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                // The retry button increments attempt, which relaunches the load in
                // rememberNoteFile.
                error != null -> EmptyState(
                    icon = Icons.Outlined.CloudOff,
                    title = "Файл не открылся",
                    body = error,
                    modifier = Modifier.padding(20.dp),
                    actionLabel = "Повторить",
                    onAction = { attempt += 1 },
                )
                file == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A determinate bar appears once some progress has been reported. Before that,
                    // an indeterminate bar is shown.
                    if (progress > 0f) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.width(200.dp),
                        )
                    } else {
                        LinearProgressIndicator(Modifier.width(200.dp))
                    }
                    AppText(
                        "Загружаем файл…",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The PDF viewer's fallback opens the file in an external app.
                kind == NoteFiles.Kind.Pdf -> PdfPages(file) { openElsewhere(file, actionsFile) { notice = it } }
                kind == NoteFiles.Kind.Html -> HtmlFrame(file) {
                    if (!openInBrowser(file)) notice = "Нет браузера, чтобы открыть страницу"
                }
                kind == NoteFiles.Kind.Markdown -> MarkdownFile(file)
                // Save-as goes through actionsFile and does nothing when it is null.
                target != null -> OtherFile(file, target, { openElsewhere(file, actionsFile) { notice = it } }, { actionsFile?.saveAs(file) })
            }
        }
    }
}

/** HTML-файл во встроенной веб‑сцене; если её нет — предложение открыть в браузере. */
@Composable
private fun HtmlFrame(file: File, onBrowser: () -> Unit) {
    // The page gets a white background whatever the app theme is.
    val page = rememberHtmlPage(file, Color.White)
    if (page == null) {
        // Платформа без веб‑сцены — страница в системном браузере.
        EmptyState(
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            title = "Страница откроется в браузере",
            body = "Здесь её показать нечем.",
            modifier = Modifier.padding(20.dp),
            actionLabel = "В браузере",
            onAction = onBrowser,
        )
        return
    }
    // Clipping to the rounded shape before drawing the border keeps web content inside the
    // corners.
    Box(
        Modifier
            .fillMaxSize()
            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)),
    ) {
        page.Content(Modifier.fillMaxSize())
    }
}

/** Markdown-файл с типографикой заметок. */
@Composable
private fun MarkdownFile(file: File) {
    // Keyed on the path, so a different file starts from null and is read again.
    var text by remember(file.path) { mutableStateOf<String?>(null) }
    LaunchedEffect(file.path) {
        // The read runs on the IO dispatcher. A failed read yields null instead of an exception.
        text = withContext(Dispatchers.IO) { runCatching { file.readText() }.getOrNull() }
    }
    // Nothing is drawn while the text is null, which covers both a read still in progress and a
    // read that failed.
    val body = text ?: return
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Uses the chat Markdown renderer and its colours, with note typography.
        ChatMarkdown(body, chatMarkdownColors(), noteTypography(), Modifier.fillMaxWidth())
    }
}

/** Открывает файл во внешнем приложении; если не вышло — сообщение через onMiss. */
private fun openElsewhere(file: File?, actions: FileActions?, onMiss: (String) -> Unit) {
    // Without a loaded file nothing happens, and no message is sent.
    if (file == null) {
        return
    }
    // Null actions count as a miss, so the caller still gets the message.
    if (actions?.open(file) != true) {
        onMiss("Нет приложения для этого файла")
    }
}

/**
 * Composable label and icon lambdas for file menu entries, stored as values so that each call
 * reuses the same lambda instance.
 */
private val `moveText`: @Composable () -> Unit = {
    AppText("Переместить")
}

private val `moveIcon`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.DriveFileMove, null)
}

private val `renameText`: @Composable () -> Unit = {
    AppText("Переименовать")
}

/**
 * This icon is the rename-outline one, unlike the Edit icon used in the page's own menu.
 */
private val `renameIcon`: @Composable () -> Unit = {
    Icon(Icons.Outlined.DriveFileRenameOutline, null)
}

/**
 * Label and icon for an entry that opens the file in another app.
 */
private val `openInNewText`: @Composable () -> Unit = {
    AppText("Открыть в другом приложении")
}

private val `openInNewIcon`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null)
}
