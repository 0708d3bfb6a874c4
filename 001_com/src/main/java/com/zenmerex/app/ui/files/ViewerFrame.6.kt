package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton

// Bottom area of the viewer. With chrome it is the shared BottomBar; without chrome it is a
// plain bar holding the caption and the action icons, or only the navigation-bar inset when
// there is nothing to show.
@Composable
private fun ViewerFrameBottomBar(
    chrome: ViewerChrome?,
    barColor: Color,
    caption: String?,
    actions: List<ViewerAction>,
    words: @Composable RowScope.() -> Unit,
    ink: Color,
    more: @Composable () -> Unit,
) {
    if (chrome != null) {
        BottomBar(
            Modifier.fillMaxWidth().background(barColor).padding(horizontal = 16.dp, vertical = 8.dp),
            { Row { words() } },
            caption?.let { c -> { AppText(c, color = ink) } },
            {
                actions.forEach { a ->
                    IconButton(a.onClick) {
                        // The label doubles as the icon's content description.
                        Icon(a.icon, a.label, tint = ink)
                    }
                }
                // The more slot always follows the action icons; the chromeless bar has no such
                // slot.
                more()
            },
        )
    } else if (caption == null && actions.isEmpty()) {
        // With nothing to show, this still reserves the navigation-bar inset so content above does
        // not sit under the system bar.
        Spacer(Modifier.navigationBarsPadding())
    } else {
        // The background comes before the inset padding, so the bar colour also fills the area
        // behind the navigation bar.
        Column(Modifier.fillMaxWidth().background(barColor).navigationBarsPadding()) {
            caption?.let {
                // Capped at four lines with an ellipsis so a long caption cannot push the action
                // row down indefinitely.
                AppText(
                    it,
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (actions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    actions.forEach { a ->
                        IconButton(a.onClick) {
                            Icon(a.icon, a.label, tint = ink)
                        }
                    }
                }
            }
        }
    }
}
