package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.ScreenAsks

import kotlinx.coroutines.flow.StateFlow

/** Контракт «что агент видит на экране».
 * [shown] — смотрит ли агент сейчас, [taking] — идёт ли съёмка. */
interface WholeScreen {
    @Suppress("detekt:all")public val shown: StateFlow<Boolean>
    public val taking: StateFlow<Boolean>
    @Suppress("detekt:all")public fun ask()
    @Suppress("detekt:all")public fun stop()
    /**
     * Null means no shot was taken. The overload with a look falls back to this one unless an
     * implementation overrides it.
     */
    public suspend fun take(maxSide: Int): WholeShot?
    // По умолчанию [look] не учитывается — берётся обычный [take].
    @Suppress("detekt:all")public suspend fun take(maxSide: Int, look: ScreenAsks.Look?): WholeShot? = take(maxSide)
    // Окна экрана; по умолчанию их нет.
    @Suppress("detekt:all")public val windows: ScreenWindows? get() = null
}
