package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Подтягивает граф каждой сферы, чей ключ есть в keys, кроме текущей
 *  сферы; каждая подгрузка идёт в своей корутине. */
internal class ConnectomeGraphsFetch(
    private val spots: List<ConnectomeSpot>,
    private val keys: List<String>,
    private val spot: ConnectomeSpot?,
    private val client: HappierClient,
    private val graphs: MutableState<Map<String, Connectome.Graph>>,
) {
    operator fun invoke(scope: CoroutineScope) {
        // A null spot excludes nothing. Each fetch swallows its own error, so one failing or slow
        // sphere never stops the others.
        spots
            .filter { it.key in keys && it.key != spot?.key }
            .forEach { s -> scope.launch { ConnectomeGraphFetch(client, s, graphs)() } }
    }
}
