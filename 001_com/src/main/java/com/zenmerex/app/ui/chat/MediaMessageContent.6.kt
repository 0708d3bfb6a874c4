package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.media.BubbleRoundButton

// FileRow draws one file attachment inside a chat bubble: a save or download
// button, the file name, its size line, a saved mark, and an optional trailing slot.

private val PadH: Dp = 0.dp
private val PadBottom: Dp = 0.dp

@Composable
private fun FileRow(
    f: BubbleFile,
    mine: Boolean,
    ink: Color,
    meta: @Composable (() -> Unit)?,
    last: Boolean,
) {
    Box {
        // A missing file can't be opened; its actions stay reachable.
        val onOpen = if (f.missing) null else f.onOpen
        // Keyed on f, so the lambda is rebuilt only when the file changes, and f.actions is read
        // when the lambda runs, not when it is built.
        val actions = remember(f) { { f.actions } }
        val clicks = Modifier.fillMaxWidth().attachmentClicks(onOpen, actions = actions)
        // Only the last row uses PadBottom; earlier rows keep a 4dp gap below.
        Row(
            clicks.padding(start = 10.dp, end = PadH, top = 10.dp, bottom = if (last) PadBottom else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BubbleRoundButton(
                mine,
                ink,
                // Saving is its own tap on the round button, apart from opening the row.
                if (f.onSave != null && !f.saved && !f.busy) {
                    // Clipping before clickable keeps the ripple and touch area circular. Busy or
                    // saved files get no handler, so repeated taps can't start a second save.
                    Modifier.clip(CircleShape).clickable(onClick = f.onSave)
                } else {
                    Modifier
                },
            ) { on ->
                when {
                    // While busy, a spinner stands in for the icon.
                    f.busy -> CircularProgressIndicator(Modifier.size(22.dp), color = on, strokeWidth = 2.dp)
                    // A file that can be saved but isn't yet shows a download affordance.
                    f.onSave != null && !f.saved ->
                        Icon(Icons.Rounded.ArrowDownward, contentDescription = "Сохранить", modifier = Modifier.size(24.dp), tint = on)
                    else -> Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null, modifier = Modifier.size(22.dp), tint = on)
                }
            }
            Spacer(Modifier.width(10.dp))
            // The column gets only the width left after the button and spacer, so long names wrap
            // to two lines instead of widening the row.
            Column(Modifier.weight(1f)) {
                val nameInk = if (f.missing) ink.copy(alpha = 0.72f) else ink
                AppText(
                    f.name,
                    color = nameInk,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Takes all width left of meta, so meta sits at the row's end however short
                    // the size line is.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets the size text shrink and ellipsize without
                        // stretching, so the saved check stays right after the text and is never
                        // pushed off.
                        AppText(
                            fileSizeLine(f),
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = ink.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        if (f.saved) {
                            Icon(
                                Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.padding(start = 2.dp).size(12.dp),
                                tint = ink.copy(alpha = 0.72f),
                            )
                        }
                    }
                    // With no meta, nothing is drawn here.
                    meta?.invoke()
                }
            }
        }
    }
}
