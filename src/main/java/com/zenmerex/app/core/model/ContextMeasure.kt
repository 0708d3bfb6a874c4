package com.zenmerex.app.core.model

/** `tokens` - заполненная часть контекста, `window` - общий размер окна. */
data class ContextMeasure(val tokens: Long, val window: Long?)
