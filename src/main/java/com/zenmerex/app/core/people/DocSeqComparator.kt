/*
 * Orders MessageIndex docs by ascending seq, so docs that share a seq compare as equal.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.search.MessageIndex
import java.util.Comparator

internal class DocSeqComparator : Comparator<MessageIndex.Doc> {
    override fun compare(a: MessageIndex.Doc, b: MessageIndex.Doc): Int = compareValues(a.seq, b.seq)
}
