package com.zenmerex.app.ui.settings

// GlassControls — ссылка на [percent].
private object GlassControlsPercent4 : (Float) -> String {
    /**
     * Returns exactly what percent gives for the value; holds no state.
     */
    override fun invoke(value: Float) = percent(value)
}
