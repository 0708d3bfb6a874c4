package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.quietStyle

/** Large icon + title + optional online dot + status line. */
@Composable
fun ObjectHeader(icon: ImageVector, hue: Hue, title: String, online: Boolean?, status: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, hue, size = 48.dp)
        Spacer(Modifier.width(14.dp))
        // Weight takes the width left after the 48dp tile and 14dp gap, so long text wraps here
        // rather than pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Overrides only size and line height of the shared large title style.
            AppText(title, style = largeTitleStyle().copy(fontSize = 26.sp, lineHeight = 32.sp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null online hides both the dot and its gap, so the status starts flush under
                // the title; false still draws the dot.
                if (online != null) {
                    OnlineDot(online)
                    Spacer(Modifier.width(6.dp))
                }
                AppText(status, style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
