/*
 * Orders strings without regard to case by comparing their Locale.ROOT lowercase forms.
 */
package com.zenmerex.app.ui.assistants

import kotlin.comparisons.compareValues

private class TeamProfileEditorComparator : java.util.Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(java.util.Locale.ROOT), b.lowercase(java.util.Locale.ROOT))
}
