package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.PrefStore

private const val FLOATING_STILL = "none"

/** Персональные настройки на десктопе поверх [store]. */
fun AppPrefs.Companion.desktop(store: PrefStore): AppPrefs = AppPrefs(store, true)
