/*
 * Shows the bundled changelog entry for the running version at most once, using a small text file
 * in the data folder as the record of the last version handled. A launched effect keyed on the
 * version and the bundled text compares that record with the version. It then either records the
 * version straight away or puts the matching entry into state, which opens the sheet. Dismissing
 * or confirming the sheet writes the record and clears the state.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.update.Changelog
import com.zenmerex.app.platform.rememberBundledChangelog
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import java.io.File

/**
 * «Что нового» once per installed [version]: after an update, the bundled changelog's notes of
 * this version in a sheet. A first run (onboarding not done) and a version the changelog does not
 * list are only recorded. The last version seen is kept in the data folder.
 */
@Composable
fun ReleaseNotesGate(prefs: AppPrefs, version: String?) {
    val bundled = rememberBundledChangelog()
    val seenFile = remember { File(DesktopPaths.dataDir, "notes-seen.txt") }
    var shown by remember { mutableStateOf<Changelog.Version?>(null) }
    LaunchedEffect(version, bundled) {
        if (version == null) return@LaunchedEffect
        // An unreadable or missing file gives null, which counts as a fresh install.
        val seen = runCatching { seenFile.readText().trim() }.getOrNull()
        if (seen == version) return@LaunchedEffect
        // Nothing was seen before on a fresh install, so its own version is not news.
        val notes = if (seen != null && prefs.onboardingDone) Changelog.parse(bundled).firstOrNull { it.version == version } else null
        // If this write fails, the next launch finds no record and writes again without showing
        // anything.
        if (notes == null) runCatching { seenFile.writeText(version) } else shown = notes
    }
    val notes = shown ?: return
    // Closing the sheet and pressing the button both record the version before clearing the state,
    // so the notes do not come back on the next launch.
    AdaptiveSheet({ runCatching { seenFile.writeText(notes.version) }; shown = null }) {
        AppText("Что нового в ${notes.version}", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        AppText(
            notes.notes,
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = { runCatching { seenFile.writeText(notes.version) }; shown = null },
            Modifier.align(Alignment.End).padding(end = 12.dp, bottom = 8.dp),
        ) { AppText("Понятно") }
    }
}
