/*
 * Reports whether TeX text parses with no diagnostic errors into a document with at least one
 * child.
 */
package com.zenmerex.app.ui.chat

import com.hrm.latex.parser.LatexParser

object MathTex {

    /**
     * Any exception thrown while parsing yields false.
     */
    fun parses(tex: String): Boolean = runCatching {

        val parsed = LatexParser().parseWithDiagnostics(tex)

        parsed.errors.isEmpty() && parsed.document.children.isNotEmpty()

    }.getOrDefault(false)

}
