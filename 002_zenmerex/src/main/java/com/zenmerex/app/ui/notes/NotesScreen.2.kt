package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Html
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate

@Composable
private fun EntryRow(
    n: PlanItem,
    today: LocalDate,
    selected: Boolean,
    where: String?,
    onOpen: () -> Unit,
) {
    // Есть время = есть день → понятное «завтра в 9:00».
    val date = if (PlanWhen.parse(n.at) != null) PlanTime.words(n, today) else null
    val file = n.file
    val ext = file?.let { NoteFiles.kindOf(it) }
    // ext is null only when the entry has no file, so a plain note gets the sticky-note icon.
    // Kinds not listed here fall back to a grey generic file icon.
    val (icon, hue) = when (ext) {
        null -> Icons.AutoMirrored.Outlined.StickyNote2 to Hue.Amber
        NoteFiles.Kind.Pdf -> Icons.Outlined.PictureAsPdf to Hue.Red
        NoteFiles.Kind.Html -> Icons.Outlined.Html to Hue.Blue
        NoteFiles.Kind.Image -> Icons.Outlined.Image to Hue.Green
        else -> Icons.AutoMirrored.Outlined.InsertDriveFile to Hue.Grey
    }
    // В подстроке файл добавляет тип и размер, а «где» стоит в конце.
    val extra = listOfNotNull(
        date,
        file?.let(NoteFiles::typeWord),
        file?.let { formatBytes(it.size) },
        where,
    ).joinToString(" · ").ifEmpty { null }
    // Background comes before clickable and padding, so the selection tint and the touch area
    // cover the full row. The 60dp minimum height also counts the padding, because heightIn comes
    // first.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .let { if (selected) it.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) else it }
            .clickable(role = Role.Button, onClick = onOpen)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        IconTile(icon, hue)
        // weight(1f) gives the text column the leftover width, keeping the pin at the right edge
        // and letting the title ellipsize.
        Column(
            modifier = Modifier.weight(1f).padding(start = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                n.title, style = MaterialTheme.typography.bodyLarge,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // extra is already joined as "date · type · size · where", skipping missing parts. It
            // is null rather than an empty string when every part is absent.
            PlanByline(n, today, modifier = Modifier.padding(top = 2.dp), extra = extra)
        }
        // The pin shows only for pinned entries, and its content description labels it for screen
        // readers.
        if (n.pinned) {
            Icon(
                Icons.Outlined.PushPin, contentDescription = "Закреплена",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
