package com.zenmerex.app.core.memory

/** Порядок корзины: сначала самые свежие по [ForgetMemory.Trashed.at]. */
class TrashKeepingComparator : Comparator<ForgetMemory.Trashed> {
    /**
     * Arguments are swapped so that larger at values sort first.
     */
    override fun compare(a: ForgetMemory.Trashed, b: ForgetMemory.Trashed): Int =
        compareValues(b.at, a.at)
}
