/*
 * Result of a stop-all request, rendered as one Russian sentence by words().
 */
package com.zenmerex.app.core.model

data class StopAllOutcome(val stopped: Int, val notDone: List<Pair<String, String>>) {
    fun words(): String {
        val done = if (stopped == 0) "Останавливать было некого" else "Остановлено агентов: $stopped"
        // Failures follow the count text, each as "host — reason", joined by semicolons.
        return if (notDone.isEmpty()) done
               else "$done. Не получилось: " + notDone.joinToString("; ") { (host, why) -> "$host — $why" }
    }
}
