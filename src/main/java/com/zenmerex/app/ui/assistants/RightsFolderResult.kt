/*
 * Result value with nullable path and reason, plus children, matches and unchecked lists;
 * unavailable and legacy default to false.
 */
package com.zenmerex.app.ui.assistants

data class RightsFolderResult(
    val path: String?,
    val canOpen: Boolean,
    val reason: String?,
    val children: List<String>,
    val matches: List<RightsFolderMatch>,
    val unchecked: List<String>,
    val unavailable: Boolean = false,
    val legacy: Boolean = false,
)
