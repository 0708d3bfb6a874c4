package com.zenmerex.app.core.model

/**
 * One selectable value for a model option. [description] is optional.
 */
data class ModelOptionChoice(
    val value: String,
    val name: String,
    val description: String?,
)
