package com.zenmerex.app.ui.chat

/** One span of the field — a Text run between tables, or a table. */
sealed interface FieldPart {

    /**
     * Every part carries these offsets, so spans can be ordered without matching their kind.
     */
    val start: Int
    val end: Int

    data class Text(override val start: Int, override val end: Int, val lead: String = "") :
        FieldPart

    data class Table(override val start: Int, override val end: Int, val table: MdTable) :
        FieldPart
}
