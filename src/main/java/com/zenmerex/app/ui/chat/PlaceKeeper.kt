/*
 * Keeps only the latest collected pair by overwriting slot zero of the given array.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

private class PlaceKeeper<T>(private val place: Array<Pair<T, Int>>) : FlowCollector<Pair<T, Int>> {
    override suspend fun emit(value: Pair<T, Int>) {
        place[0] = value
    }
}
