package com.zenmerex.app.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Sdílený čítač zaneprázdnění (busy) pro práci s balíčky, vystavený jako [StateFlow]. */
object PackageActivity {
    private val _busy = MutableStateFlow(0)
    val busy: StateFlow<Int> = _busy

    /**
     * Replaces the whole count rather than adding to it, so callers pass the full total.
     */
    fun set(count: Int) { _busy.value = count }
}
