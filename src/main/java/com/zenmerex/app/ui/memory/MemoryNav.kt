package com.zenmerex.app.ui.memory

/** Navigation callbacks handed down to the memory screens: [openMap] and [dive]. */
class MemoryNav(
    val openMap: (String) -> Unit,
    val dive: (String, Long) -> Unit,
)
