/*
 * Shows a bottom sheet listing the per-chat notification choices, checks the one whose value
 * equals current, and passes a tapped choice's value to onPick. Dismissal is reported through
 * onDismiss.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider

/** «Уведомления этого чата» — пер-чат NotifyPolicy.Chat. */
@Composable
fun ChatNotifySheet(current: NotifyPolicy.Chat?, onDismiss: () -> Unit, onPick: (NotifyPolicy.Chat?) -> Unit) {
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Уведомления этого чата", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            // A divider goes before every row except the first. A row is checked by equality, so a
            // null current checks only a choice with a null value. Remembering the click lambda by
            // onPick and the choice keeps it stable across recompositions.
            Group { ChatNotify.choices.forEachIndexed { i, c -> if (i > 0) RowDivider(); ChoiceRow(c.title, c.subtitle, c.value == current, onClick = remember(onPick, c) { { onPick(c.value) } }) } }
        }
    }
}
