package com.zenmerex.app.core.games

// The light model for an agent, or null when it has none.
internal fun lightOf(agent: String): String? = when (agent) {
    "claude" -> "claude-haiku-5-5"
    else -> null
}
