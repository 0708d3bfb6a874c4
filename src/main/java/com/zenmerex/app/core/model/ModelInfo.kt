/*
 * Describes a model and its configurable options. effortOption returns the option whose id is
 * reasoning_effort, or null.
 */
package com.zenmerex.app.core.model

data class ModelInfo(
    val id: String,
    val name: String,
    val description: String?,
    val options: List<ModelOption>,
    val contextWindow: Long? = null,
    val resolvedModelId: String? = null,
) {
    val effortOption: ModelOption? get() = options.firstOrNull { it.id == "reasoning_effort" }
}
