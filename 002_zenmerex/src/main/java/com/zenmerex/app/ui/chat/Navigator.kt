/*
 * Renders two bottom sheets for a chat screen: a navigator that lists search hits from a
 * ChatSearch, and a Markdown export dialog. The navigator starts a query on the ChatSearch,
 * collects its state flow, and shows hits, progress, an error, a paused or an empty row only while
 * the state's query equals the sheet's own query. Scrolling near the end of the list asks the
 * search for more results, and tapping a hit passes it to onJump. The highlight helpers turn plain
 * text into an AnnotatedString, styled either at precomputed ranges or at term matches. The export
 * sheet keeps its three toggles in local state and passes an Options value with an action string
 * to onExport.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * How many items from the end of the list the last visible item may be before the navigator asks
 * the search for more results.
 */
private const val NEAR_END = 5

@Composable
fun NavigatorSheet(find: ChatSearch, agentName: String,
                   onJump: (ChatSearch.Hit) -> Unit, onDismiss: () -> Unit) {
    val query = ""
    // Keyed on find, so the query is sent once per ChatSearch instance, not on every
    // recomposition.
    LaunchedEffect(find) { find.query(query) }
    val state by find.state.collectAsState()
    // Both formatters are remembered so they are built once per composition. The Russian locale
    // gives Russian month names in the day format.
    val time = remember { SimpleDateFormat("dd.MM.yy HH:mm", Locale.forLanguageTag("ru")) }
    val day = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    // Hits are shown only when the state belongs to this sheet's query, so results left over from
    // another query are hidden.
    val shownHits = if (state.query == query) state.hits else emptyList()

    val list = rememberLazyListState()
    // True once the last visible item is within NEAR_END items of the end of the list.
    val nearEnd by remember(list) {
        derivedStateOf {
            // Gives -1 when nothing is visible. With 20 items the threshold is 20 - 1 - 5 = 14, so
            // nearEnd turns true once index 14 is visible. With an empty list it is -1 >= -6,
            // which is also true.
            val last = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= list.layoutInfo.totalItemsCount - 1 - NEAR_END
        }
    }
    // Keyed on the hit count and the running flag, so the check runs again after each batch
    // arrives or a run stops. If the list is still near its end, another find.more() is issued
    // without any further scrolling.
    LaunchedEffect(nearEnd, shownHits.size, state.running) {
        if (nearEnd && !state.running) find.more()
    }

    AdaptiveSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding()) {
            AppText("Навигатор", style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .heightIn(min = 24.dp)
                    .padding(top = 8.dp),
            ) {
                AppText("Ваши сообщения", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp))
                // The spinner and the "searching back to" date appear only while a run for this
                // query is active. reachedAt is read as epoch milliseconds.
                if (state.running && state.query == query) {
                    state.reachedAt?.let {
                        AppText("ищу… до ${day.format(java.util.Date(it))}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                }
            }
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(top = 4.dp),
            ) {
                // Items are keyed by hit.key, so rows keep their identity as more hits are
                // appended.
                itemsIndexed(shownHits, key = { _, h -> h.key }) { _, hit ->
                    val mark = MaterialTheme.colorScheme
                    val marker = highlightStyle()
                    // Messages with the USER role are the user's own. They show no agent name and
                    // are never cut off, while other messages get the agent name prefix and are
                    // limited to two lines.
                    val own = hit.pin.role == PinStore.Role.USER
                    // Marks are applied only to hit.text. When text is empty, body is shown
                    // unstyled because the mark ranges do not index into it.
                    val plainBody = if (hit.text.isNotEmpty()) hit.text else hit.body
                    // marker is part of the key because the style comes from the theme colours, so
                    // a theme change rebuilds the styled text.
                    val body = remember(hit.text, hit.marks, plainBody, marker) {
                        if (hit.text.isNotEmpty()) highlightMarks(plainBody, hit.marks, marker)
                        else AnnotatedString(plainBody)
                    }
                    Surface(onClick = { onJump(hit) }, shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        modifier = Modifier.widthIn(max = 500.dp)
                            .padding(horizontal = 4.dp, vertical = 3.dp)) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            AppText(time.format(java.util.Date(hit.ts)), color = mark.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            Row(Modifier.padding(top = 2.dp)) {
                                if (!own) AppText("$agentName  ", color = mark.primary,
                                    style = MaterialTheme.typography.labelSmall, maxLines = 1)
                                AppText(body, style = MaterialTheme.typography.bodyMedium,
                                    color = mark.onSurface,
                                    maxLines = if (own) Int.MAX_VALUE else 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
                // The footer rows are mutually exclusive and checked in order: error first, then
                // paused, then empty. An error therefore hides the paused and empty rows.
                val err = state.error?.takeIf { state.query == query }
                if (err != null) {
                    item(key = "error") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppText(
                                err,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                            // The retry button hands the retry to the ChatSearch. The new state
                            // then arrives through the collected flow.
                            TextButton(onClick = {
                                find.retry()
                            }) { AppText("Повторить") }
                        }
                    }
                } else if (state.paused && state.query == query) {
                    // Shown when the search stopped partway. It shows how far back it got, if
                    // reachedAt is known, and lets find.goOn() resume.
                    item(key = "on") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppText(
                                listOfNotNull(
                                    "Просмотрено",
                                    state.reachedAt?.let { "до ${day.format(java.util.Date(it))}" },
                                ).joinToString(" "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = { find.goOn() }) { AppText("Продолжить") }
                        }
                    }
                } else if (shownHits.isEmpty() && state.done && state.query == query) {
                    // Shown only after the search reports done with no hits for this query, never
                    // while it is still running or paused.
                    item(key = "empty") {
                        AppText("Не нашёл. Уточните запрос или глубину — задача не сдаётся, " +
                                "можно ещё полистать назад.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp))
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
        }
    }
}

/**
 * Reads its colours from MaterialTheme, so it must be called from composition. Non-composable
 * callers pass a style explicitly.
 */
@Composable
fun highlightStyle(): SpanStyle =
    SpanStyle(color = MaterialTheme.colorScheme.onPrimaryContainer,
        background = MaterialTheme.colorScheme.primaryContainer,
        fontWeight = FontWeight.SemiBold)

/**
 * Composable shortcut that applies the theme highlight style to the term-based highlight below.
 */
@Composable
fun highlight(text: String, terms: List<String>): AnnotatedString =
    highlight(text, terms, highlightStyle())

/**
 * Marks are inclusive IntRanges. A mark is skipped if it starts below 0, ends past the text, or is
 * reversed. For example, mark 2..4 on "abcdefg" styles offsets 2 until 5, which is "cde".
 * Overlapping marks each add their own style span.
 */
fun highlightMarks(text: String, marks: List<IntRange>, style: SpanStyle): AnnotatedString = buildAnnotatedString {
    append(text)
    marks.forEach { mark ->
        if (mark.first >= 0 && mark.last < text.length && mark.first <= mark.last) {
            addStyle(style, mark.first, mark.last + 1)
        }
    }
}

/**
 * Builds the string by walking the text and appending unstyled gaps and styled matches in order.
 * Matching is case-insensitive on the text side only, since each term is searched in the
 * lowercased text as given.
 */
fun highlight(text: String, terms: List<String>, style: SpanStyle): AnnotatedString = buildAnnotatedString {
    if (terms.isNotEmpty()) {
        val lower = text.lowercase()
        var i = 0
        while (i < text.length) {
            // Searches every term from position i and keeps the earliest match. On a tie at the
            // same index, minByOrNull keeps the term that comes first in the list.
            val hit = terms.mapNotNull { t -> lower.indexOf(t, i).takeIf { it >= 0 }?.let { it to t.length } }
                .minByOrNull { it.first }
            // No term occurs after i, so the remainder is appended unstyled and the walk ends.
            if (hit == null) { append(text.substring(i)); break }
            append(text.substring(i, hit.first))
            withStyle(style) { append(text.substring(hit.first, hit.first + hit.second)) }
            // Continues after the match, so matches never overlap. For "Foo bar foo" with ["foo"],
            // "Foo" is styled at 0..3, " bar " is appended plain, "foo" is styled at 8..11, and i
            // = 11 ends the loop.
            i = hit.first + hit.second
        }
    } else append(text)
}

/**
 * The toggles live only in this sheet's remembered state and reset when it leaves composition.
 * onExport gets the options and the action string "share", "save" or "copy".
 */
@Composable
fun ExportSheet(busy: Boolean,
                onExport: (ChatExport.Options, String) -> Unit, onDismiss: () -> Unit,
                canShare: Boolean = true) {
    var tools by remember { mutableStateOf(true) }
    var reasoning by remember { mutableStateOf(false) }
    var diffs by remember { mutableStateOf(false) }
    // The third option is forced off while tools is off. For example, with tools off and the diffs
    // toggle left on, the third argument is false.
    val opts = ChatExport.Options(tools, reasoning, diffs && tools)

    AdaptiveSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp)
            .navigationBarsPadding()) {
            AppText("Экспорт в Markdown", style = MaterialTheme.typography.titleLarge)
            AppText("Вся история чата, включая ранние сообщения; у очень длинного чата — его последние сообщения.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.size(8.dp))
            Group {
                SwitchRow("Действия агента", "Команды и правки", tools, onCheck = { tools = it })
                RowDivider()
                // Disabled while tools is off, matching the diffs && tools rule above. Its
                // remembered value is kept and applies again once tools is switched back on.
                SwitchRow("Диффы правок", checked = diffs, enabled = tools,
                    onCheck = { diffs = it })
                RowDivider()
                SwitchRow("Рассуждения", checked = reasoning, onCheck = { reasoning = it })
            }
            Spacer(Modifier.size(12.dp))
            // While busy, a progress row replaces the buttons, so no second export can be started.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    AppText("Загружаю историю…", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The share button appears only when canShare is true. The save and copy
                    // buttons are always shown.
                    if (canShare) FilledTonalButton({ onExport(opts, "share") }) { AppText("Поделиться…") }
                    FilledTonalButton({ onExport(opts, "save") }) { AppText("Сохранить…") }
                    FilledTonalButton({ onExport(opts, "copy") }) { AppText("Скопировать") }
                }
            }
        }
    }
}
