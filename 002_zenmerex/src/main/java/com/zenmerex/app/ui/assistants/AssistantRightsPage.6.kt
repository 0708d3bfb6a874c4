package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.serialization.json.JsonObject

/**
 * Lists an assistant's places, collapsed to two rows until expanded, with an optional path-check
 * row at the end.
 */
@Composable
private fun RightsPlaces(
    places: List<RightsPlace>,
    assistantKey: String,
    settings: JsonObject,
    canCheck: Boolean,
    onPlace: (RightsPlace) -> Unit,
    onCheck: () -> Unit,
) {
    // Never set back to false here, so once expanded the list stays expanded while this stays in
    // composition.
    var all by remember { mutableStateOf(false) }
    // Only the first two places are shown until the full list is requested.
    val head = remember(places, all) { if (all) places else places.take(2) }
    Group {
        head.forEachIndexed { i, p ->
            if (i > 0) RowDivider(true)
            // A place with a null id reads the assistant-wide windows and gets the "Поручения · "
            // prefix. Other places read that place's own windows.
            val summary =
                if (p.id == null) {
                    AssistantWindows.summary(AssistantWindows.of(settings, assistantKey))
                } else {
                    AssistantWindows.placeSummary(AssistantWindows.ofPlace(settings, assistantKey, p.id))
                }
            NavRow(
                title = p.title,
                sub = if (p.id == null) "Поручения · " + summary else summary,
                icon = p.icon,
                hue = p.hue,
                onClick = { onPlace(p) },
            )
        }
        // Shown only while collapsed. For 5 places the count reads "3", the hidden rows.
        if (places.size > head.size) {
            RowDivider(true)
            NavRow(
                title = "Все группы",
                icon = Icons.Outlined.Groups,
                hue = Hue.Violet,
                count = (places.size - 2).toString(),
                onClick = { all = true },
            )
        }
        if (canCheck) {
            RowDivider(true)
            NavRow(
                title = "Проверить путь",
                sub = "Где открыта папка",
                icon = Icons.Outlined.Search,
                hue = Hue.Green,
                onClick = onCheck,
            )
        }
    }
}
