/*
 * Sorts trashed memories newest first by comparing b.at against a.at.
 */
package com.zenmerex.app.core.memory

private class TrashedByAtDescending : Comparator<ForgetMemory.Trashed> {
    override fun compare(a: ForgetMemory.Trashed, b: ForgetMemory.Trashed): Int =
        compareValues(/* a = */ b.at, /* b = */ a.at)
}
