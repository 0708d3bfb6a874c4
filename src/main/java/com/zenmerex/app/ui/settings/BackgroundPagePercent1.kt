package com.zenmerex.app.ui.settings

// Фон: ссылка на [percent].
private object BackgroundPagePercent1 : (Float) -> String {
    /**
     * Returns exactly what percent gives for the value; holds no state.
     */
    override fun invoke(value: Float) = percent(value)
}
