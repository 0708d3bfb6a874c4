package com.zenmerex.app.core.assistants

/**
 * Затем по времени последней активности сессии, по убыванию (свежее - выше).
 */
class AssistantThenByLastActivityComparator(
    private val previous: Comparator<Assistants.Assistant>
) : Comparator<Assistants.Assistant> {
    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result

        // Arguments are swapped to sort descending. If the timestamp can be null, a null timestamp
        // lands last.
        return compareValues(b.session.lastActivityAt, a.session.lastActivityAt)
    }
}
