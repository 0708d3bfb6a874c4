package com.zenmerex.app.core.assistants

/**
 * Поза ассистента: настроение и необязательное дополнение.
 */
data class Pose(
    val mood: AssistantAvatars.Mood,
    val extra: String? = null,
)
