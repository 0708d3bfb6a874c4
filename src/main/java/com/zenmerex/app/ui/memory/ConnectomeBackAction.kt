/*
 * Binds the trail and card states to back, giving a zero-argument callback.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

internal class ConnectomeBackAction(
    private val trail: MutableState<List<String>>,
    private val card: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        back(trail, card)
    }
}
