/*
 * Holds a title, subtitle and optional result text for one entry.
 */
package com.zenmerex.app.ui.games

internal class PastWords(
    val title: String,
    val sub: String,
    val result: String?,
)
