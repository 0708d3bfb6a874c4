// Stand-in for the LaTeX parser library (not served by any registry here): it hands the formula
// to the served TeX renderer jlatexmath, whose parse errors become the diagnostics.
package com.hrm.latex.parser

import org.scilab.forge.jlatexmath.TeXFormula

class LatexParser {
    class Document(val children: List<String>)
    class Result(val document: Document, val errors: List<String>)

    fun parseWithDiagnostics(tex: String): Result = try {
        TeXFormula(tex)
        Result(Document(if (tex.isBlank()) emptyList() else listOf(tex)), emptyList())
    } catch (e: Exception) {
        Result(Document(emptyList()), listOf(e.message ?: e.toString()))
    }
}
