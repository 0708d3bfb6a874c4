/*
 * Wraps another assistant comparator and settles its ties by session id, so assistants that
 * compare equal still get a fixed order.
 */
package com.zenmerex.app.core.assistants

/**
 * Затем по [com.zenmerex.app.core.model.SessionInfo.id] сессии - стабилизация при равном
 * предыдущем сравнении.
 */
class AssistantThenByIdComparator(private val previous: Comparator<Assistants.Assistant>) :
    Comparator<Assistants.Assistant> {
    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result

        // Reached only when previous returns 0; ids compare in ascending order.
        return compareValues(a.session.id, b.session.id)
    }
}
