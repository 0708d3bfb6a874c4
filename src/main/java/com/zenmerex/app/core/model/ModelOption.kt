package com.zenmerex.app.core.model

/** Конфигурируемая опция модели. */
data class ModelOption(
    val id: String,
    val name: String,
    val type: String,
    val currentValue: String?,
    val choices: List<ModelOptionChoice>,
)
