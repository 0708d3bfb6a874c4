package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import java.io.File

/** Fallback view for files that have no inline preview: icon, name, size and type, plus file actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OtherFile(f: File, t: FileTarget, onOpen: () -> Unit, onSave: () -> Unit, onForward: (() -> Unit)? = null) {
    Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.size(12.dp))
        AppText(t.name, style = MaterialTheme.typography.titleMedium)
        // The size is read from the file on disk, while the name and type come from the target.
        // File.length() returns 0 for a missing file, so a vanished file shows a zero size rather
        // than failing.
        AppText(formatBytes(f.length()) + " · " + t.mime, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(16.dp))
        AppText("Предпросмотр для этого типа файлов недоступен", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(12.dp))
        // Buttons wrap onto further centred rows when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FileActions(onOpen = onOpen, onSave = onSave, onForward = onForward)
        }
    }
}

/** The file to act on for [page], or null once its lease is invalid — surfaced as a
 *  not-available notice instead of touching a stale file. */
private fun liveFile(page: ViewerPage, notice: MutableState<String>): File? = if (page.lease?.valid == false) {
    // Only an explicit false blocks. A page with no lease falls through to page.file. The notice
    // is written here so callers only need to handle null.
    notice.value = "Сообщение или файл больше недоступны"
    null
} else page.file
