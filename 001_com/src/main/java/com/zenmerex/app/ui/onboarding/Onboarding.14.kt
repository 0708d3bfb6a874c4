package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.pageColor
import com.zenmerex.app.ui.quietStyle

@Composable
private fun StepContent(done: Boolean, n: Int, title: String, text: String, actions: (@Composable ColumnScope.() -> Unit)?) {
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(32.dp).background(if (done) MaterialTheme.colorScheme.primary else pageColor(), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A finished step shows a check mark in place of its number n.
            if (done) {
                // A null content description gives the check mark no spoken label.
                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimary)
            } else {
                AppText(n.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
        }
        // Weight 1f gives the column all width left after the 32dp badge, so long text wraps
        // beside it.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            AppText(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // An empty text is skipped so it leaves no extra 8dp gap between the title and the
            // actions.
            if (text.isNotEmpty()) AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
            // Actions run with this Column as receiver, so they stack under the title and text
            // with the same 8dp spacing; null adds nothing.
            actions?.invoke(this)
        }
    }
}
