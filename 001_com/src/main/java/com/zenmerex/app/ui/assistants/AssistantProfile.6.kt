package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Avatar sized to 80% of the smaller side of the available space, with the zoom and pan layer applied.
@Composable
private fun BoxWithConstraintsScope.AssistantFaceBox(
    name: String,
    pack: String,
    zoom: MutableState<Float>,
    pan: MutableState<Offset>,
) {
    // Uses the smaller side so the avatar fits either orientation; for example, 300 x 500 dp gives
    // 240 dp.
    val size = minOf(maxWidth, maxHeight) * 0.8f
    Box(
        modifier = Modifier
            .graphicsLayer {
                // The states are passed rather than their values, so zoom and pan can be read
                // inside the layer block and update the layer without recomposing this box.
                AssistantFaceLayer(zoom, pan, this)
            }
            .semantics {
                AssistantFaceSemantics(name, this)
            },
    ) {
        AssistantAvatar(name = name, pack = pack, size = size)
    }
}

@Composable
private fun ColumnScope.ProfileCardContent(
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) { content() }
}

@Composable
private fun RowScope.FoldedCardLabel(open: Boolean) {
    // Names the action a tap performs, not the current state.
    AppText(if (open) "Скрыть" else "Показать")
}
