package com.zenmerex.app.ui.assistants

/**
 * Строка в ленте: необязательный заголовок, текст и кнопки-действия.
 * Равенство — по заголовку, тексту и подписям действий; сами лямбды не сравниваются.
 */
class PresenceLine(
    val title: String?,
    val text: String,
    val actions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    override fun equals(other: Any?): Boolean =
        other is PresenceLine && other.title == title && other.text == text &&
            other.actions.map { it.first } == actions.map { it.first }
    /**
     * Actions are left out of the hash, which stays consistent with equals because equal lines
     * share title and text.
     */
    override fun hashCode(): Int = (title?.hashCode() ?: 0) * 31 + text.hashCode()
}
