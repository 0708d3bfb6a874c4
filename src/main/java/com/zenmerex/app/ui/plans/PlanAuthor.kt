package com.zenmerex.app.ui.plans

/**
 * Кто внёс пункт в табло: сам пользователь или помощник.
 */
class PlanAuthor(
    val name: String,
    /** Аватарка помощника; null — аватарки нет. */
    val pack: String?,
    /** true — пункт внёс сам пользователь. */
    val me: Boolean,
)
