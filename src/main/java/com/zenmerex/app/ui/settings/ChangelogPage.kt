/*
 * Builds the version history screen. ChangelogPage gathers its inputs: the bundled changelog,
 * which is parsed off the main thread, a possibly fresher fetched changelog, the latest published
 * version, the update checker and any app update already running. It reduces them to a list and
 * one canUpdate flag. ChangelogContent filters that list with a saved search query and reveals it
 * in chunks as the user scrolls near the end. VersionCard draws one release, marks the installed
 * one and shows the update button on newer releases only while canUpdate holds.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.Changelog
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.platform.rememberBundledChangelog
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.barsPadding
import com.zenmerex.app.ui.cardColor
import com.mikepenz.markdown.m3.markdownColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// История версий: список релизов с догрузкой при прокрутке. Текущая версия
// помечена, а у более новой — кнопка «Обновить».
@Composable fun ChangelogPage(modifier: Modifier = Modifier) {
    val bundled = rememberBundledChangelog()
    // The producer is keyed on bundled, so new bundled text restarts both the parse and the fetch.
    // Until the parse finishes the list is empty, which ChangelogContent shows as loading.
    val all by produceState(initialValue = emptyList<Changelog.Version>(), bundled) {
        // Сначала показываем историю, зашитую в приложение, а затем пробуем
        // подтянуть свежую.
        value = withContext(Dispatchers.Default) { Changelog.parse(bundled) }
        // A thrown error or a null result becomes an empty list. An empty list loses the size
        // check below to any non-empty bundled history.
        val fresh = runCatching { Changelog.fetch() }.getOrNull().orEmpty()
        // Берём свежую только если она хотя бы не короче зашитой.
        if (fresh.size >= value.size) value = fresh
    }
    // Without keys this fetch runs once while the page stays composed. Any failure leaves null,
    // which keeps canUpdate false.
    val latest by produceState<String?>(null) {
        value = runCatching { UpdateChannel.fetch().appWindows }.getOrNull()?.version
    }
    val check by UpdateCenter.checker.collectAsState()
    val installed = PlatformInfo.versionName
    // Only the first notice flagged app counts. While it is going, the update button is hidden.
    val item = UpdateNotices.items.collectAsState().value.firstOrNull { it.app }
    val going = item?.going ?: false
    // All three must hold: a checker exists, no app update is running, and isNewer(latest,
    // installed) returns true. A null latest yields null, which fails the == true test.
    val canUpdate = check != null && !going &&
        latest?.let { Changelog.isNewer(it, installed) } == true

    ChangelogContent(
        all = all,
        installed = installed,
        canUpdate = canUpdate,
        onUpdate = { check?.invoke() },
        modifier = modifier,
    )
}

// Список версий с поиском и постепенной догрузкой при прокрутке.
@Composable fun ChangelogContent(
    all: List<Changelog.Version>,
    installed: String,
    canUpdate: Boolean,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier,
    initialShown: Int = 10,
    initialQuery: String = "",
) {
    // При смене запроса число показанных версий сбрасывается.
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    // Keyed on query, so each new query starts again from initialShown. Only the query itself
    // survives recreation.
    val shown = remember(query) { mutableIntStateOf(initialShown) }
    // The filtered view is recomputed only when the list or the query changes.
    val view = remember(all, query) { Changelog.search(all, query) }
    val listState = rememberLazyListState()
    // Догружаем следующие версии, когда список близок к концу.
    val nearEnd by remember {
        // The derived boolean changes rarely, so scroll frames do not recompose the effect.
        // Example: 12 items (the search field plus 11 versions) and last visible index 9 gives 9
        // >= 9, true. An empty layout gives 0 >= -3, also true.
        derivedStateOf {
            val l = listState.layoutInfo
            (l.visibleItemsInfo.lastOrNull()?.index ?: 0) >= l.totalItemsCount - 3
        }
    }
    LaunchedEffect(nearEnd, shown.intValue, view.size) {
        // Changes to nearEnd, the count or the view size restart the effect. So if the list still
        // ends on screen after growing, the next chunk loads, and loading stops once shown reaches
        // view.size.
        if (nearEnd && shown.intValue < view.size) shown.intValue = Changelog.more(shown.intValue, view.size)
    }

    LazyColumn(
        modifier.fillMaxSize(),
        state = listState,
        contentPadding = barsPadding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The search field is item 0, which shifts every version's layout index by one in the
        // nearEnd check.
        item(key = "search") {
            AppTextField(
                query,
                { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Поиск") },
                placeholder = { AppText("Номер версии или слово") },
                singleLine = true,
            )
        }
        val visible = view.take(shown.intValue)
        // Version strings serve as item keys, so each must be unique within the filtered view.
        items(items = visible, key = { it.version }) { v ->
            VersionCard(v, installed, canUpdate, onUpdate)
        }
        if (view.isEmpty()) {
            item(key = "none") {
                // An empty full list means loading. A non-empty list with an empty view means the
                // query matched nothing.
                AppText(
                    if (all.isEmpty()) "История загружается…" else "Ничего не найдено",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}

@Composable private fun VersionCard(v: Changelog.Version, installed: String, canUpdate: Boolean, onUpdate: () -> Unit) {
    // Current is plain string equality. Newer goes through Changelog.isNewer.
    val current = v.version == installed
    val newer = Changelog.isNewer(v.version, installed)
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = cardColor()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText(v.version, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    AppText(v.date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (current) {
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                        AppText("Текущая", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
                // Every release newer than the installed one gets this button, and all of them
                // call the same onUpdate.
                if (newer && canUpdate) Button(onUpdate, Modifier.heightIn(min = 44.dp)) {
                    AppText("Обновить", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }
            Box(modifier = Modifier.fillMaxWidth()) {
                // The unwrapped notes are cached per notes text, so recomposition does not redo
                // the work.
                val s = remember(v.notes) { Changelog.unwrap(v.notes) }
                ChatMarkdown(s, markdownColor(), modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
