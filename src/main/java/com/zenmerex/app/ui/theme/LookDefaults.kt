package com.zenmerex.app.ui.theme

/** Дефолты визуального вида интерфейса. */
object LookDefaults {
    /**
     * These values are the constructor defaults of ThemeStyle.font and agentBubbles.
     */
    const val FONT: String = "inter"        // Inter
    const val AGENT_BUBBLES: Boolean = true  // агент как пузырь чата
}
