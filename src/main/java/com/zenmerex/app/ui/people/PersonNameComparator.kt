/*
 * Sorts people by name, ignoring case.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

internal class PersonNameComparator : Comparator<People.Person?> {
    override fun compare(a: People.Person?, b: People.Person?): Int {
        // A null element throws a NullPointerException here instead of being sorted.
        val aName = a!!.name
        val bName = b!!.name
        return compareValues(aName.lowercase(), bName.lowercase())
    }
}
