package com.zenmerex.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.tapClickable

/** Моноширинное семейство кода и журналов. */
val monoFamily: FontFamily = monoFontFamily()

/** Стиль моноширинного текста. */
val monoStyle: TextStyle = TextStyle(fontFamily = monoFamily, fontSize = 13.sp, lineHeight = 19.sp)

/** Цвета тёмной панели расписаний: фон, текст и приглушённый текст. */
val HapBlack = Color(0xFF0E0E12)
val HapInk = Color(0xFFF2F2F5)
val HapInkDim = Color(0xFF8E8E99)

/**
 * Заголовок раздела списка с числом [count]; с [onToggle] нажатие сворачивает раздел, стрелка
 * показывает, свёрнут ли он ([folded]).
 */
@Composable
fun SectionHeader(
    title: String,
    count: Int,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    icon: ImageVector? = null,
    folded: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onToggle != null) Modifier.tapClickable(onClick = onToggle) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = color) }
        Text(title, Modifier.weight(1f), color, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text("$count", color = color, style = MaterialTheme.typography.labelLarge)
        if (onToggle != null) Icon(if (folded) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess, null, Modifier.size(18.dp), tint = color)
    }
}
