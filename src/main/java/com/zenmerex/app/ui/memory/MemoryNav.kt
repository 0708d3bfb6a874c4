package com.zenmerex.app.ui.memory

import androidx.compose.runtime.staticCompositionLocalOf

/** Navigation callbacks handed down to the memory screens: [openMap] and [dive]. */
class MemoryNav(
    val openMap: (String) -> Unit,
    val dive: (String, Long) -> Unit,
)

/** The memory navigation of the host; null where no host offers it (the map rows hide then). */
val LocalMemoryNav = staticCompositionLocalOf<MemoryNav?> { null }
