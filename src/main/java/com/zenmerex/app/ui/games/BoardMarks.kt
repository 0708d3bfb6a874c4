/*
 * Groups board highlights as Int positions; every field defaults to empty or null, so BoardMarks()
 * carries none.
 */
package com.zenmerex.app.ui.games

data class BoardMarks(
    val last: List<Int> = emptyList(),
    val selected: Int? = null,
    val dots: List<Int> = emptyList(),
    val rings: List<Int> = emptyList(),
    val check: Int? = null,
    val must: List<Int> = emptyList(),
    val path: List<Int>? = null,
    val taken: List<Int> = emptyList(),
    val lastPath: List<Int>? = null,
)
