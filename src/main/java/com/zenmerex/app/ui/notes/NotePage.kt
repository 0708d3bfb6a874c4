package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.plans.DayChoiceSheet
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.ui.files.FileTarget
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentSource
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.plans.PlanWhen
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PlainField
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.plans.PlanByline

/**
 * Autosave waits this long after the last edit. Each edit restarts the wait, so typing steadily
 * delays the save until a 700 ms pause.
 */
private const val KEEP_AFTER_MS = 700L

/** Full-height note page: title, date line, body. */
@Composable
fun NotePage(
    item: PlanItem?,
    id: String,
    today: LocalDate,
    actions: NoteActions,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Last stored version the page's edits are measured against. It is set when the page opens,
    // when a stored update is adopted, and on every commit.
    var base by remember { mutableStateOf(item) }
    var title by rememberSaveable { mutableStateOf(item?.title ?: "") }
    var text by rememberSaveable { mutableStateOf(item?.text ?: "") }
    var finished by remember { mutableStateOf(false) }
    // Always holds the newest item, so current() and commit() read the stored row even from
    // callbacks created in an earlier composition.
    val latest by rememberUpdatedState(item)

    /** True when the page's title or text differs from [base]. */
    fun dirty(): Boolean {
        val titleNow = Notes.titleOf(title, text)
        // Compares the derived title and blank-as-null text, the same forms commit() writes. A
        // note that was just saved therefore counts as clean.
        return titleNow != base?.title || (text.ifBlank { null }) != base?.text
    }

    // Adopt the stored note when it changes underneath, but never while there
    // are unsaved edits on the page.
    LaunchedEffect(item) {
        // Unsaved edits win: a stored update arriving mid-typing is ignored until the page is
        // clean again.
        if (item != null && !dirty()) {
            // Compares against the derived title, so an empty title field whose derived title
            // already matches is left empty rather than filled in.
            if (item.title != Notes.titleOf(title, text)) title = item.title
            if ((item.text ?: "") != text) text = item.text ?: ""
            base = item
        }
    }

    /** The note as the page shows it now, or null if there is nothing to save. */
    fun current(): PlanItem? {
        val t = Notes.titleOf(title, text) ?: return null
        return typedOnto(latest, base, id, t, text.ifBlank { null })
    }

    /** Write the page's words (and any extra change) to the store — never a
     *  row without a title. */
    fun commit(then: (PlanItem) -> PlanItem = { it }) {
        val t = Notes.titleOf(title, text) ?: return  // nothing to save
        val body = text.ifBlank { null }
        // base follows the write at once; the store update merges over the
        // previous base.
        val from = base
        base = (from ?: latest)?.copy(title = t, text = body) ?: typedOnto(null, null, id, t, body)
        actions.update(id) { there ->
            then(typedOnto(there, from, id, t, body))
        }
    }

    /** Keep on leaving or pausing — a no-op once finished or with nothing unsaved. */
    fun keep() {
        // After delete or convert-to-task, finished stops a later autosave or dispose from writing
        // the plain note back over that change.
        if (finished || !dirty()) return
        commit()
    }

    // Debounced autosave; leaving the page also goes through keep().
    LaunchedEffect(title, text) {
        // Each keystroke restarts this effect and cancels the pending delay, so the write happens
        // KEEP_AFTER_MS after the last change.
        if (!dirty()) return@LaunchedEffect
        delay(KEEP_AFTER_MS)
        keep()
    }
    // onDispose must call the latest keep(), which sees the current title and text, not the one
    // captured on first composition.
    val keepNow by rememberUpdatedState(::keep)
    DisposableEffect(Unit) { onDispose { keepNow() } }

    var menuOpen by remember { mutableStateOf(false) }
    var toTaskOpen by remember { mutableStateOf(false) }

    // Focus lands in the title only when neither a stored note nor a base
    // exists yet.
    val focus = remember { FocusRequester() }
    if (item == null && base == null) {
        // requestFocus can throw if the requester is not attached yet; a failed focus is not worth
        // crashing over.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }

    Column(modifier
        .background(MaterialTheme.colorScheme.background)
        .statusBarsPadding()
        .imePadding()   // the keyboard cannot cover the typing
    ) {
        PageBar(if (onBack != null) "" else null, onBack, flat = true) {
            // Pin and menu appear only once there is a title to save, because commit() skips notes
            // without one.
            current()?.let { note ->
                val pinned = note.pinned
                IconButton(onClick = {
                    commit { it.copy(pinned = !pinned) }
                }) {
                    Icon(Icons.Outlined.PushPin,
                        contentDescription = if (pinned) "Открепить" else "Закрепить сверху",
                        tint = if (pinned) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Сделать делом") },
                            onClick = { menuOpen = false; toTaskOpen = true },
                            leadingIcon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) })
                        DropdownMenuItem(
                            text = { Text("Удалить") },
                            onClick = {
                                menuOpen = false
                                current()?.let { note ->
                                    commit { it.copy(archived = true) }
                                    // Set after commit() so the delete itself is still written,
                                    // and only after that are later keeps blocked.
                                    finished = true
                                    actions.removed(note)
                                }
                            },
                            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) })
                    }
                }
            }
        }
        // Scrollable content, centered and capped in width.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 6.dp)
            ) {
                val titleStyle = largeTitleStyle().copy(fontSize = 28.sp, lineHeight = 34.sp)
                PlainField(
                    value = title, onValueChange = { title = it },
                    placeholder = "Заголовок", textStyle = titleStyle,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        .focusRequester(focus))
                (item ?: base)?.let { shown ->
                    PlanByline(shown, today, modifier = Modifier.padding(top = 8.dp))
                }
                PlainField(
                    value = text, onValueChange = { text = it },
                    placeholder = "Текст заметки", textStyle = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 17.sp, lineHeight = 25.sp),
                    minLines = 10,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
            }
        }
    }

    if (toTaskOpen) {
        // The same zone builds the date and is stored as the task's zone id, so the two agree.
        val zone = ZoneId.systemDefault()
        DayChoiceSheet("Сделать делом", today, noDate = "Без даты",
            onDismiss = { toTaskOpen = false },
            onPick = { day ->
                current()?.let { note ->
                    val date = day?.let { PlanWhen.write(it, null, zone) }
                    commit {
                        Notes.toTask(it, date, zone.id)
                    }
                    finished = true
                    // The converted note is rebuilt from the page's note for the callback. The
                    // stored row is converted inside commit() from whatever the store held.
                    actions.madeTask(note, Notes.toTask(note, date, zone.id))
                }
            })
    }
}

/**
 * Fold the page's title and text into [there], the row being written now.
 * With a [base] the write is a merge of this page's edits over the stored row,
 * see [PlanStore.merge]. Without a stored row the words go onto [base], or
 * onto a fresh note when there is none.
 */
private fun typedOnto(there: PlanItem?, base: PlanItem?, id: String,
                      title: String, text: String?): PlanItem =
    if (there == null) {
        // A brand-new note gets the same time for createdAt and updatedAt.
        typedOntoMine(title, text, base ?: System.currentTimeMillis().let { now ->
            PlanItem(
                id, PlanType.Note, title,
                createdAt = now, updatedAt = now, by = "app")
        })
    } else if (base == null) {
        typedOntoMine(title, text, there)
    } else {
        // Three-way merge: base is the ancestor, the typed copy is this page's side, and there is
        // the stored side.
        PlanStore.merge(base, typedOntoMine(title, text, base), there)
    }

/** This page's own view folded over [base]: content fields only. */
private fun typedOntoMine(title: String, text: String?, base: PlanItem) = base.copy(
    title = title,
    text = text)
