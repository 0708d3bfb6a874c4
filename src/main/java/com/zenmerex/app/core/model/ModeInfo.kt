/*
 * A plain value type holding a mode's id, display name and optional description.
 */
package com.zenmerex.app.core.model

data class ModeInfo(
    val id: String,
    val name: String,
    val description: String?,
)
