/*
 * The presence-form choice is shown as a group of choice rows. The current form is read from
 * prefs.presenceLayout(default) on every recomposition. The presenceLook flow is collected only so
 * that a change made elsewhere recomposes this group. A pick is written straight to prefs.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.assistants.AssistantAvatar

/**
 * The form the assistant takes on the screen ([default] until one is chosen), headed by the
 * assistant it is shown for; a pick is saved at once.
 */
@Composable
fun PresenceLayoutGroup(prefs: AppPrefs, default: PresenceLayout, title: String, name: String, avatar: String?) {
    // Reading the look makes the group follow a form changed elsewhere.
    val current = prefs.presenceLook.collectAsState().value.let { prefs.presenceLayout(default) }
    Group(title) {
        // The header row with the avatar appears only for a non-blank name. The avatar itself may
        // be null.
        if (name.isNotBlank()) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistantAvatar(name, avatar, 32.dp)
                AppText(name, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Every PresenceLayout entry is listed, and tapping the current one writes nothing.
        PresenceLayout.entries.forEach { form ->
            ChoiceRow(form.title, selected = form == current, onClick = {
                if (form != current) prefs.setPresenceLayout(form)
            })
        }
    }
}
