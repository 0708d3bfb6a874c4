package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.tileSize
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Плитка иконки подключения; цвет выбирается по имени. */
@Composable
fun ServerTile(name: String, size: Dp = tileSize) = IconTile(
    icon = Icons.Outlined.Hub,
    hue = listOf(Hue.Blue, Hue.Violet, Hue.Green, Hue.Orange, Hue.Pink, Hue.Amber)[
        (name.lowercase().hashCode() and Int.MAX_VALUE) % 6],
    size = size,
)

/**
 * Labels a connection as URL when a url is given, otherwise as a command, then appends the env key
 * names. For example, url null with keys ["A", "B"] gives "команда · A, B".
 */
private fun kind(url: String?, envKeys: List<String>): String {
    val t = if (url != null) "URL" else "команда"
    // An empty key list becomes null, so no trailing " · " separator is added.
    val e = envKeys.takeIf { it.isNotEmpty() }?.joinToString()
    return if (e != null) "$t · $e" else t
}

/** «● Работает: N инструментов» / «● Не запускается: причина» / «Проверяю…». */
@Composable
private fun CheckLine(r: HappierClient.McpTestResult?, busy: Boolean) {
    val c = LocalExtraColors.current
    // busy wins over an earlier result. When neither busy nor a result is present, nothing is
    // drawn.
    when {
        busy -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            AppText("Проверяю…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 6.dp))
        }
        // A missing toolCount shows as 0 and a missing error as "ошибка".
        r != null -> AppText(
            if (r.ok) "● Работает: ${tools(r.toolCount ?: 0)}"
            else "● Не запускается: ${r.error ?: "ошибка"}",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall, color = if (r.ok) c.success else c.danger,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun tools(n: Int) = "$n " + ruPlural(n, "инструмент", "инструмента", "инструментов")
