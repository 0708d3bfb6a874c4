package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient

/** Подтягивает граф одной соседней сферы. Проваленная подгрузка
 *  молчит: в карту попадает только успешно полученный граф. */
internal class ConnectomeGraphFetch(
    private val client: HappierClient,
    private val spot: ConnectomeSpot,
    private val graphs: MutableState<Map<String, Connectome.Graph>>,
) {
    suspend operator fun invoke() {
        // The map is replaced rather than mutated, and it is read again at success time, so
        // entries from other fetches stay; a failure leaves any existing entry for this key
        // untouched.
        runCatching { Connectome.graph(client, spot.machineId, spot.key) }
            .onSuccess { g -> graphs.value = graphs.value + (spot.key to g) }
    }
}
