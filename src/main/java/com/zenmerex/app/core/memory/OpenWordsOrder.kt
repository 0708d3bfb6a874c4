package com.zenmerex.app.core.memory

private class OpenWordsOrder(private val all: List<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Слова, которых нет в all, уезжают в конец.
        val ia = all.indexOf(a).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val ib = all.indexOf(b).takeIf { it >= 0 } ?: Int.MAX_VALUE
        // Two words not in all both map to Int.MAX_VALUE and compare equal, so a stable sort keeps
        // their input order.
        return compareValues(ia, ib)
    }
}
