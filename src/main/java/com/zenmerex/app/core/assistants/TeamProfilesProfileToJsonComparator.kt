package com.zenmerex.app.core.assistants

/** Orders map entries by their string key. */
class TeamProfilesProfileToJsonComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException unless both are Map entries with String keys.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
