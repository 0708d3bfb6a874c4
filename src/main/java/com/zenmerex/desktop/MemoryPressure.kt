package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import java.lang.management.ManagementFactory
import java.lang.management.MemoryNotificationInfo
import java.lang.management.MemoryType
import javax.management.NotificationEmitter

/**
 * Watches the old generation of the heap: once it stays above [SHARE] of its maximum after a collection,
 * the installed action is asked to let go of what it can (at most once every [EVERY_MS]).
 */
internal object MemoryPressure {

    /** Share of the old generation's maximum above which memory is relieved. */
    const val SHARE = 0.7

    /** Shortest time between two reliefs. */
    private const val EVERY_MS = 60_000L

    /**
     * Starts as an action with nothing to let go, so a relief before install only logs. Volatile
     * because it is read on the relief thread.
     */
    @Volatile private var act: () -> String? = { null }
    @Volatile private var lastAt = 0L
    @Volatile private var installed = false

    @Synchronized
    fun install(act: () -> String?) {
        // Replaced on every call, even after the listener exists, so a later install swaps the
        // action without adding a second listener.
        this.act = act
        if (installed) return
        // The old-generation pool: its usage after a collection tells what really stays.
        val pool = ManagementFactory.getMemoryPoolMXBeans().firstOrNull {
            it.type == MemoryType.HEAP && it.isCollectionUsageThresholdSupported &&
                (it.name.contains("Old") || it.name.contains("Tenured"))
        } ?: return
        // A pool reports -1 when its maximum is undefined; then the whole heap's maximum is used
        // instead.
        val of = pool.usage.max.takeIf { it > 0 } ?: Runtime.getRuntime().maxMemory()
        runCatching {
            pool.collectionUsageThreshold = (of * SHARE).toLong()
            val heap = ManagementFactory.getMemoryMXBean() as NotificationEmitter
            heap.addNotificationListener({ n, _ ->
                if (n.type == MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)
                    relieve("the old generation over 70% of the heap after a collection")
            }, null, null)
            // Set only after the listener is added, so a failed attempt can be retried by the next
            // install.
            installed = true
        }.onFailure { AppLog.w("Memory", "no watch on the heap: ${it.javaClass.simpleName}") }
    }

    fun relieve(why: String) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            // lastAt starts at 0, so the first relief always runs. Check and update share the
            // lock, so two calls within a minute run the action once.
            if (now - lastAt < EVERY_MS) return
            lastAt = now
        }
        // A daemon thread of its own keeps the action off the notifying thread and never keeps the
        // JVM alive.
        Thread({
            val did = runCatching { act() }.getOrElse { "failed: ${it.javaClass.simpleName}" } ?: "nothing to let go"
            AppLog.i("Memory", "$why — let go: $did")
            MemoryJournal.log(why = "after letting go")
        }, "memory-pressure").apply { isDaemon = true }.start()
    }
}
