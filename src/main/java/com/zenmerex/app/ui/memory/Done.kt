package com.zenmerex.app.ui.memory

/**
 * Plain class compared by identity.
 */
internal class Done(
    val spot: ConnectomeSpot,
    val id: String,
    val summary: String,
    val gone: Boolean = false,
)
