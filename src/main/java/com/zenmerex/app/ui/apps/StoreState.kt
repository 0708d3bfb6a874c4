/*
 * Holds the Compose-observable state of a machine's store screen and fetches its catalog through
 * MachineConnectors.store. load cancels any earlier search, waits the debounce delay and replaces
 * the first page, polling every five seconds while the catalog is syncing and empty. loadMore
 * appends further items at an offset equal to the count already shown. Both share loading and
 * error, and a non-null preview makes load a no-op.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Состояние магазина.
 */
class StoreState(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    val preview: MachineConnectors.Store?,
) {
    /** Ввод и выбор чипа. */
    var query by mutableStateOf("")
    var category by mutableStateOf<String?>(null)

    /** Первая страница; дальше — пачки. */
    var store by mutableStateOf(preview)

    /** Пачки, догруженные через loadMore. */
    var more by mutableStateOf<List<MachineConnectors.StoreItem>>(emptyList())

    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    private var job: Job? = null

    /** Строка поиска, если в ней не меньше двух символов. */
    val asked: String? get() = query.trim().takeIf { it.length >= 2 }

    /** delayMs — задержка перед запросом (дебаунс набора строки). */
    fun load(machineId: String, delayMs: Long = 0) {
        if (preview != null) return
        // Cancelling the previous job keeps an older query from overwriting the results of a newer
        // one.
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            while (true) {
                loading = true
                val result = runCatching {
                    MachineConnectors.store(client, machineId, asked, category)
                }
                loading = false
                // Cancellation is rethrown so a cancelled job stops here instead of being shown as
                // an error.
                result.onFailure { if (it is CancellationException) throw it }
                result.onSuccess {
                    store = it
                    // A new first page drops appended batches, since their offsets were counted
                    // from the old page.
                    more = emptyList()
                    error = null
                }.onFailure { error = ErrorText.of(it, "Магазин не открылся") }
                // Пока каталог синхронизируется и пуст — повторять каждые 5 с.
                if (result.getOrNull()?.let { it.syncing && it.total == 0 } == true)
                    delay(5_000)
                else break
            }
        }
    }

    fun loadMore(machineId: String) {
        val first = store
        // With 20 items on the first page and 10 appended, the next request uses offset 30.
        val shown = (first?.items?.size ?: 0) + more.size
        scope.launch {
            loading = true
            // Items are appended only if store is still the same page object, so a reload in
            // between discards them.
            runCatching { MachineConnectors.store(client, machineId, asked, category, offset = shown) }
                .onSuccess { if (store === first) more = more + it.items }
                .onFailure { error = ErrorText.of(it, "Не получилось") }
            loading = false
        }
    }
}
