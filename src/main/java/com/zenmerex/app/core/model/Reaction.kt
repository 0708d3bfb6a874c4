package com.zenmerex.app.core.model

/**
 * A single reaction as rendered. `key` is an opaque identifier for the reaction.
 */
data class Reaction(
    val emoji: String,
    val by: String,
    val name: String?,
    val mine: Boolean,
    val key: String,
)
