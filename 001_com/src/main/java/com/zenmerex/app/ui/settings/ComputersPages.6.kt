package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.ProviderUsageCard
import com.zenmerex.app.ui.quietStyle

/** One row of the window scale: an optional colour dot, then a quiet label. */
@Composable
private fun scaleLine(quiet: Color, text: String, dot: Color?) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a dot the spacer is skipped too, so the label starts at the row's left edge.
        if (dot != null) {
            ColorDot(dot, 8)
            Spacer(Modifier.width(8.dp))
        }
        AppText(text, color = quiet, style = quietStyle())
    }
}

/**
 * Every provider reading the client has received, newest first, one card each,
 * with the probe's error text where the reading came with an error.
 */
@Composable
fun ReadingsPage(client: HappierClient) {
    val readings by client.usage.collectAsState()
    val errors by client.usageErrors.collectAsState()
    Hint("Здесь всё, что пришло о лимитах, как есть — и то, чью подписку не понять. Для проверки; обычные цифры — в «Подписках и лимитах».")
    // On an empty map the loop below draws nothing, so this group is the only thing shown under
    // the hint.
    if (readings.isEmpty()) {
        Group { Hint("Пока ничего не пришло") }
    }
    // Readings are sorted here because the map's own order is not by time, so the newest fetchedAt
    // comes first. When no error is stored under the key, null is passed and the card shows no
    // error text.
    readings.values.sortedByDescending { it.fetchedAt }.forEach {
        // Errors are keyed by "providerId:machineId".
        ProviderUsageCard(
            it,
            errors["${it.providerId}:${it.machineId}"]?.let(UsageProbe::errorText),
        )
    }
}
