package com.zenmerex.app.core.sync

/** Sorts the CLAUDE.md entry after all the other entries. */
private class ClaudeMdLast<T : Map.Entry<String, String>> : Comparator<T> {
    /**
     * false sorts before true, so only CLAUDE.md moves; other entries compare equal.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(a.key == "CLAUDE.md", b.key == "CLAUDE.md")
}
