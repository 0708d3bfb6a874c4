/*
 * Serializable record holding an id, a FloatingCloudKind, a theme string and display text.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FloatingCloudEntry(
    val id: String,
    val kind: FloatingCloudKind,
    val theme: String,
    val text: String,
)
