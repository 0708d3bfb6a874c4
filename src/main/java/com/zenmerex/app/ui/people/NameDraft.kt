package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.people.People

/**
 * Черновик имени и фамилии. [changed] сравнивает сцепленное имя с исходными значениями,
 * [problem] — ошибка проверки сцепленного имени.
 */
internal class NameDraft(
    private val first0: String,
    private val last0: String,
) {
    var first by mutableStateOf(first0)
    var last by mutableStateOf(last0)
    val joined: String get() = join(first, last)
    /**
     * Both sides go through join, so blank parts, or edits that normalizeName turns into the same
     * text, leave changed false.
     */
    val changed: Boolean get() = joined != join(first0, last0)
    val problem: String? get() = People.nameProblem(joined)
    private fun join(a: String, b: String) =
        People.normalizeName(listOf(a, b).filter { it.isNotBlank() }.joinToString(" "))
}
