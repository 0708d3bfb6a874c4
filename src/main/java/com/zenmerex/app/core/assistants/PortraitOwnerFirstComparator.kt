package com.zenmerex.app.core.assistants

/**
 * Ставит раздел портрета с заголовком "Кто ты" первым, остальные - после него.
 */
class PortraitOwnerFirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        rank(a).compareTo(rank(b))

    /**
     * Exact match, with no trimming or case folding. All other sections tie, so a stable sort
     * keeps their order.
     */
    private fun rank(pair: Pair<String, *>): Int =
        if (pair.first == "Кто ты") 0 else 1
}
