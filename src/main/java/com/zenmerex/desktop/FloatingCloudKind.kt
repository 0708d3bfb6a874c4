/*
 * Serializable enum of kinds, each carrying a fixed title string for display.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
enum class FloatingCloudKind(val title: String) {
    Fact("Факт"),
    Tip("Совет"),
    Joke("Шутка"),
    Idle("Вопрос"),
}
