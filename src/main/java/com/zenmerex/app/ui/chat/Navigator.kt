/*
 * Two bottom sheets for a chat screen: a navigator that searches messages through ChatFind and
 * lists the hits, and a Markdown export sheet. The navigator sends each typed query to find.query,
 * reads results back from find.state, and asks for more with find.more, find.retry or find.goOn
 * depending on which footer row is showing. A hit's text is styled either from explicit character
 * ranges or by matching terms, using the highlight helpers. The export sheet builds
 * ChatExport.Options from three switches and passes them, with an action string, to the caller.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.sync.ChatFind
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Distance from the end of the list at which more results are requested. With 30 items the
 * threshold index is 24 (30 - 1 - 5), so nearEnd turns true once the last visible index reaches
 * 24.
 */
private const val NEAR_END = 5

/** Chat navigator: searches the chat's messages and lists the hits; [onJump] is called
 * for the hit the user picks. */
@Composable
fun NavigatorSheet(
    find: ChatFind,
    agentName: String,
    onJump: (ChatFind.Hit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember, so the typed text resets each time the sheet leaves composition.
    var query by remember { mutableStateOf("") }
    // Restart the search whenever the query changes.
    LaunchedEffect(find, query) { find.query(query) }
    // Every conditional below reads fields of this state: query, hits, running, done, paused,
    // error and reachedAt.
    val st by find.state.collectAsState()
    // Remembered so the formatter is not rebuilt on each recomposition. This pattern shows each
    // hit's timestamp.
    val timeFmt = remember { SimpleDateFormat("dd.MM.yy HH:mm", Locale.forLanguageTag("ru")) }
    // The full month-name pattern is used only for the reachedAt progress text and the paused row.
    val dateFmt = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    // A whitespace-only query counts as not searching, which switches the header and empty-state
    // wording to the own-messages variants.
    val searching = query.isNotBlank()
    // State can lag a keystroke; treat hits as current only for the typed query.
    val hits = if (st.query == query) st.hits else emptyList()

    val listState = rememberLazyListState()
    // derivedStateOf makes only changes of the boolean cause recomposition, not every scroll
    // frame.
    val nearEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            // -1 when nothing is visible. For an empty list this gives -1 >= -6, so an empty list
            // counts as near the end.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= info.totalItemsCount - 1 - NEAR_END
        }
    }
    // Near the bottom of the list, load more results.
    LaunchedEffect(nearEnd, hits.size, st.running) {
        // The keys include hits.size and st.running, so the effect runs again after a page arrives
        // or a run stops while the list is still near the end. Skipping while running avoids
        // overlapping more() calls.
        if (nearEnd && !st.running) find.more()
    }

    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            AppText("Навигатор", style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp))
            // Each keystroke changes query, which restarts the LaunchedEffect keyed on it and
            // cancels the previous effect coroutine.
            AppTextField(query, { query = it }, singleLine = true,
                label = { AppText("Поиск по сообщениям") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))

            Row(Modifier.heightIn(min = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                // "Совпадений" is the final count once the search is done; "Найдено" is the
                // running count. Both use the filtered hits, so they read 0 while the state still
                // belongs to an older query.
                val totalHint = if (searching && st.done) "Совпадений: ${hits.size}"
                    else if (searching) "Найдено: ${hits.size}"
                    else "Ваши сообщения"
                AppText(totalHint,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
                // Progress is shown only for a run of the current query. reachedAt is passed to
                // Date as epoch milliseconds.
                if (st.running && st.query == query) {
                    st.reachedAt?.let {
                        AppText("ищу… до ${dateFmt.format(Date(it))}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(end = 8.dp))
                    }
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }

            // The height is capped at 520dp so a long result list scrolls inside the sheet instead
            // of stretching it.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(top = 4.dp), state = listState) {
                // LazyColumn requires unique keys, so every hit's key must differ from the others
                // and from the footer keys below.
                itemsIndexed(hits, key = { _, h -> h.key }) { i, h ->
                    val prev = hits.getOrNull(i - 1)
                    // True when this hit has the same snippet text and sender as the previous hit.
                    val sameSlot = prev != null && prev.snippet.text == h.snippet.text && prev.mine == h.mine
                    val who = if (h.mine) "Вы" else agentName
                    val clean = h.snippet.text
                    // When the hit has no marks, the fallback highlight uses the snippet text
                    // itself as the only term.
                    val label = h.snippet.text
                    val marks = h.snippet.marks
                    // A click hands the whole hit to onJump. The transparent container lets the
                    // sheet background show through.
                    ListItem(
                        headlineContent = {
                            AppText(
                                if (marks != null) highlightMarks(clean, marks, highlightStyle())
                                else highlight(clean, listOf(label)),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        },
                        supportingContent = {
                            AppText("${timeFmt.format(Date(h.at))} · $who",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                        modifier = Modifier.clickable { onJump(h) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                    // Every hit except the last gets a divider; the last gets one only if it
                    // repeats the previous hit. With 3 hits, indices 0 and 1 always get one, and
                    // index 2 only when sameSlot is true.
                    if (sameSlot || i < hits.size - 1) HorizontalDivider()
                }
                val kept = hits.size
                // An error from an earlier query is ignored, just as stale hits are.
                val err = st.error?.takeIf { st.query == query }
                // At most one footer row is shown, in this order of precedence: error, then
                // paused, then empty.
                if (err != null) {
                    item(key = "error") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            AppText(err, color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // Retry goes back to the same ChatFind instance. The row disappears
                            // once the state's error clears.
                            TextButton(onClick = { find.retry() }) { AppText("Повторить") }
                        }
                    }
                } else if (st.paused && st.query == query) {
                    // Shown when the scan has stopped before finishing. goOn resumes it, and
                    // reachedAt, when present, says how far the scan got.
                    item(key = "on") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            AppText(buildString {
                                append("Просмотрено")
                                st.reachedAt?.let { append(" до ${dateFmt.format(Date(it))}") }
                            },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f))
                            TextButton(onClick = { find.goOn() }) { AppText("Искать дальше") }
                        }
                    }
                } else if (kept == 0 && st.done && st.query == query) {
                    // Requiring done keeps "nothing found" from appearing while a search is still
                    // running.
                    item(key = "empty") {
                        AppText(if (searching) "Ничего не найдено" else "Сообщений пока нет",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(12.dp))
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
        }
    }
}

/** Highlight style for matches: semi-bold on the primary container colour. */
@Composable
fun highlightStyle(): SpanStyle = SpanStyle(
    color = MaterialTheme.colorScheme.onPrimaryContainer,
    fontWeight = FontWeight.SemiBold,
    background = MaterialTheme.colorScheme.primaryContainer,
)

/**
 * Composable overload that takes its style from highlightStyle, which reads MaterialTheme. The
 * overload below takes the style as a parameter and can be called outside composition.
 */
@Composable
fun highlight(text: String, terms: List<String>): AnnotatedString =
    highlight(text, terms, highlightStyle())

/** Text with the given character ranges highlighted; ranges outside the text are skipped. */
fun highlightMarks(text: String, marks: List<IntRange>, style: SpanStyle): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first, then styles are laid over it. IntRange is inclusive, hence
    // last + 1 as the end. For example, marks 2..4 on "abcdefg" style "cde".
    append(text)
    for (r in marks) {
        // Both ends must be valid indices with first <= last. A range that is reversed, or partly
        // outside the text, is dropped rather than clipped.
        if (r.first in text.indices && r.last in text.indices && r.first <= r.last) addStyle(style, r.first, r.last + 1)
    }
}

/** Highlights each occurrence of the terms, searched for in the lower-cased text;
 * at every step the earliest match wins. */
fun highlight(text: String, terms: List<String>, style: SpanStyle): AnnotatedString = buildAnnotatedString {
    // With no terms the text is returned unstyled.
    if (terms.isEmpty()) { append(text); return@buildAnnotatedString }
    // Positions are found in the lower-cased copy, but the appended substrings come from the
    // original text, so the original casing is kept. Terms themselves are not lower-cased, so only
    // lower-case terms can match.
    val lower = text.lowercase()
    var i = 0
    while (i < text.length) {
        // Each non-empty term is searched from i, and the earliest start wins; on a tie, the term
        // listed first wins. Empty terms are filtered out because a zero-length match would never
        // advance i. Example: "Hello world" with ["o", "wor"] styles "o" at 4, then "wor" at 6
        // (ahead of "o" at 7), then appends "ld".
        val hitPos = terms.mapNotNull { t -> lower.indexOf(t, i).let { if (it >= 0 && t.isNotEmpty()) it to t.length else null } }
            .minByOrNull { it.first }
        // When no term matches further on, the rest of the text is appended unstyled.
        if (hitPos == null) { append(text.substring(i)); break }
        append(text.substring(i, hitPos.first))
        withStyle(style) { append(text.substring(hitPos.first, hitPos.first + hitPos.second)) }
        // Jumping past the match means overlapping matches are never styled twice.
        i = hitPos.first + hitPos.second
    }
}

/** Markdown export sheet: picks the [ChatExport.Options] and passes them to [onExport]
 * together with the action "share", "save" or "copy". */
@Composable
fun ExportSheet(
    busy: Boolean,
    onExport: (ChatExport.Options, action: String) -> Unit,
    onDismiss: () -> Unit,
    canShare: Boolean = true,
) {
    // Default switch values: agent actions on, diffs and reasoning off. They reset whenever the
    // sheet is reopened.
    var includeTools by remember { mutableStateOf(true) }
    var includeReasoning by remember { mutableStateOf(false) }
    var includeDiffs by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. Diffs are forced off while tools are off, yet includeDiffs
    // keeps its own value, so switching tools back on restores the earlier diffs choice. The
    // arguments are positional and must follow the constructor order of Options.
    val opts = ChatExport.Options(
        includeTools,
        includeReasoning,
        includeDiffs && includeTools,
    )

    AdaptiveSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding()) {
            AppText("Экспорт в Markdown", style = MaterialTheme.typography.titleLarge)
            AppText("Вся история чата, включая ранние сообщения; у очень длинного чата — его последние сообщения.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.size(8.dp))
            Group {
                SwitchRow(
                    "Действия агента", "Команды и правки", includeTools,
                    onClick = { includeTools = it })
                RowDivider()
                // Disabled while tools are off, matching the && in opts.
                SwitchRow("Диффы правок", null, includeDiffs, enabled = includeTools,
                    onClick = { includeDiffs = it })
                RowDivider()
                SwitchRow("Рассуждения", null, includeReasoning, onClick = { includeReasoning = it })
            }
            Spacer(Modifier.size(12.dp))
            // While busy, the progress row replaces all export buttons, so no further action can
            // be triggered until busy clears.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    AppText("Загружаю историю…", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When canShare is false, only the save and copy actions are offered.
                    if (canShare) {
                        // The action strings are plain literals that the onExport handler must
                        // match exactly.
                        FilledTonalButton(onClick = { onExport(opts, "share") }) { AppText("В мессенджер") }
                    }
                    FilledTonalButton(onClick = { onExport(opts, "save") }) { AppText("В документы") }
                    FilledTonalButton(onClick = { onExport(opts, "copy") }) { AppText("Скопировать") }
                }
            }
        }
    }
}
