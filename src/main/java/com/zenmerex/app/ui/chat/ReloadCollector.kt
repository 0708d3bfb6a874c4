/*
 * Turns each Unit a flow emits into one increment of the reload counter.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

/** Каждое событие потока увеличивает счётчик перезагрузки. */
private class ReloadCollector(private val reload: MutableIntState) : FlowCollector<Unit> {
    /**
     * The Unit value is ignored, and only the number of emissions counts.
     */
    override suspend fun emit(value: Unit) {
        reload.intValue++
    }
}
