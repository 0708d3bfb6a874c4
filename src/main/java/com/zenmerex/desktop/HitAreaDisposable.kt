package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Убирает зону из [TitleBarHitTest], когда hitArea покидает композицию */
internal class HitAreaDisposable(private val hits: TitleBarHitTest, private val key: String) : DisposableEffectResult {
    /**
     * This removes by key, including any area that later reused it.
     */
    override fun dispose() = hits.set(key, null)
}
