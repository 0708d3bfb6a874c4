package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText

@Composable private fun Heading(title: String) {
    AppText(title, Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

@Composable private fun ColorDisc(white: Boolean, size: Dp = 60.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(if (white) Color(0xFFEEEAF6) else Color(0xFFA99BD3)), contentAlignment = Alignment.Center) {
        GamePiece('K', white, size * 0.72f, Modifier.offset(y = (-2).dp))
    }
}

/**
 * Saves [model] under [key] in the game models of the account settings. With [onlyIfNone],
 * an existing entry for [key] is kept as it is.
 *
 * Runs in the background ([HappierClient.games]); [onFailed] is called when the update fails,
 * and the failure is then rethrown.
 */
fun saveGameModel(
    client: HappierClient,
    key: String,
    model: String,
    onlyIfNone: Boolean = false,
    onFailed: () -> Unit = {},
) {
    client.games.inBackground {
        // runCatching lets onFailed run before getOrThrow rethrows the same failure.
        runCatching {
            client.updateAccountSettings { s ->
                val g = GameSettings.of(s)
                // Returning s unchanged keeps an existing entry for key; otherwise the map +
                // replaces any model already stored under key.
                if (onlyIfNone && key in g.models) s else GameSettings.with(s, g.copy(models = g.models + (key to model)))
            }
        }.onFailure { onFailed() }.getOrThrow()
    }
}

/** Label of a resolved [GameEngine]. Model names come from the agent's own models. */
fun engineLabel(a: Assistants.Assistant, e: GameEngine): String {
    // Sessions without an agent count as claude.
    val agent = a.session.agent?.id ?: AgentKind.claude.id
    // A provider reference takes precedence over the agent, and its model id is shown raw, not
    // resolved through modelName.
    e.provider?.let { ref ->
        val provider = NeuralCatalog.provider(ref.key)?.name ?: "Сервис моделей"
        return "$provider · ${e.model ?: "по умолчанию"}"
    }
    val m = e.model?.let { modelName(a.session.models, it) }
    // An engine of the session's own agent shows only the model name; any other agent is prefixed
    // with its title, or its raw id when AgentKind.of finds none.
    return if (e.agent == agent) m ?: "По умолчанию" else "${AgentKind.of(e.agent)?.title ?: e.agent} · ${m ?: "по умолчанию"}"
}
