package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.quietStyle

// Content of one restart option: an icon with title and text, then either
// a busy spinner, a confirmation step, or a single action button.
@Composable
private fun RestartOption(
    icon: ImageVector,
    hue: Hue,
    title: String,
    text: String,
    button: String,
    kind: ButtonKind,
    busy: Boolean,
    enabled: Boolean,
    confirm: String? = null,
    onClick: () -> Unit
) {
    // rememberSaveable keeps an open confirmation across configuration changes. The flag starts
    // false, so the first tap never runs the action when confirm is set.
    var asked by rememberSaveable { mutableStateOf(false) }
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(icon = icon, hue = hue)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    AppText(
                        title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    AppText(
                        text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = quietStyle()
                    )
                }
            }
            // busy takes priority over the confirmation. A spinner replaces every button, so the
            // action cannot be triggered twice while it is running.
            if (busy) {
                // The 44dp minimum height keeps space for the spinner where the button row was.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                }
            } else if (confirm != null && asked) {
                AppText(
                    confirm,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Cancel only collapses the confirmation prompt.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel passes no enabled flag, unlike the confirm button, so the prompt can
                    // always be dismissed.
                    PillButton(
                        text = "Отмена",
                        onClick = { asked = false },
                        modifier = Modifier.weight(1f),
                        kind = ButtonKind.Secondary
                    )
                    // asked is cleared before onClick runs. If the action never sets busy, the
                    // prompt still collapses, and once busy ends the single button returns instead
                    // of a stale prompt.
                    PillButton(
                        text = button,
                        modifier = Modifier.weight(1f),
                        kind = kind,
                        enabled = enabled,
                        onClick = {
                            asked = false
                            onClick()
                        }
                    )
                }
            } else {
                // With no confirm text, a tap calls onClick directly. Otherwise it only opens the
                // prompt. enabled applies here too, so a disabled option cannot open its prompt.
                PillButton(
                    text = button,
                    onClick = {
                        if (confirm != null) asked = true else onClick()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    kind = kind,
                    enabled = enabled
                )
            }
        }
    }
}
