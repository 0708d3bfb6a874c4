package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.solidTile
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Цвет агента: у Claude свой цвет темы, у остальных — постоянный оттенок по id. */
@Composable
fun agentColor(kind: AgentKind?): Color = when (kind) {
    null -> Hue.Grey.deep
    AgentKind.Claude -> LocalExtraColors.current.claude
    AgentKind.Codex -> Color(0xFF10A37F)
    else -> Hue.entries.filter { it != Hue.Accent }.let { it[Math.floorMod(kind.id.hashCode(), it.size)].deep }
}

@Composable
private fun Monogram(kind: AgentKind?, size: Dp, shape: Shape) {
    Box(
        Modifier.size(size).clip(shape).background(solidTile(agentColor(kind))),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            kind?.short ?: "?", color = Color.White, fontWeight = FontWeight.Bold,
            fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() }, maxLines = 1,
        )
    }
}

/** Круглый знак агента: его монограмма на его цвете. */
@Composable
fun AgentAvatar(kind: AgentKind?, size: Dp) {
    Monogram(kind, size, CircleShape)
}

/** Знак агента плиткой, как иконки строк. */
@Composable
fun AgentTile(kind: AgentKind?, size: Dp = 36.dp) {
    Monogram(kind, size, RoundedCornerShape(size / 3))
}
