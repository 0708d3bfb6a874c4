/*
 * Wraps everything a load-more step needs into a no-argument callback that can stand wherever a ()
 * -> Unit is expected.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class LoadMoreAction(
    private val scope: CoroutineScope,
    private val next: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val client: HappierClient,
    private val loc: ConnectomeSpot,
    private val id: String,
    private val more: MutableState<List<Connectome.Record>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call passes all eight stored values unchanged to engramCardLoadMore; the states are the
     * caller's own objects, so any writes show up there.
     */
    override fun invoke() = engramCardLoadMore(
        scope,
        next,
        busy,
        client,
        loc,
        id,
        more,
        error,
    )
}
