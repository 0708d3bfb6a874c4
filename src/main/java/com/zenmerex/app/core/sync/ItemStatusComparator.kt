/*
 * Sorts MachineDoctor items by status ordinal, highest first, by comparing the second argument
 * against the first.
 */
package com.zenmerex.app.core.sync

/** Пункты по убыванию ordinal статуса. */
class ItemStatusComparator : Comparator<MachineDoctor.Item> {
    override fun compare(a: MachineDoctor.Item, b: MachineDoctor.Item): Int =
        compareValues(b.status.ordinal, a.status.ordinal)
}
