package com.zenmerex.app.core.assistants

/**
 * Пин-порядок [Assistants.Assistant] по индексу ключа аватара в списке закреплённых:
 * минимальный индекс первый, отсутствие в списке - последний (`Int.MAX_VALUE`).
 */
class PinIndexComparator(private val pins: List<String>) : Comparator<Assistants.Assistant> {
    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int =
        rank(a).compareTo(rank(b))

    /**
     * Assistants with no avatar key or no pin all rank Int.MAX_VALUE and tie, so a tiebreaker must
     * follow.
     */
    private fun rank(assistant: Assistants.Assistant): Int =
        Assistants.avatarKey(assistant.session)?.let { pins.indexOf(it) }?.takeIf { it >= 0 }
            ?: Int.MAX_VALUE
}
