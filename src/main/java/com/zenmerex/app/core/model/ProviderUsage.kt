/*
 * Holds quota meters for one AI subscription and builds them from a JSON record plus optional
 * metadata. parse reads the record, makes one QuotaMeter per entry that has a meterId, and falls
 * back to metadata for timing fields. outdated checks the fetch time against the larger of a fixed
 * window and the record's own staleness window. worst picks the most-used meter still inside its
 * current window.
 */
package com.zenmerex.app.core.model

import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Subscription/quota meters for one attached AI subscription. Pure.
 */
data class ProviderUsage(
    val recordId: String,
    val providerId: String,
    val plan: String?,
    val accountLabel: String?,
    val fetchedAt: Long,
    val staleAfterMs: Long,
    val state: String?,
    val meters: List<QuotaMeter>,
    val source: String? = null,
    val host: String? = null,
    val machineId: String? = null,
    /** Subscription member. */
    val accountSubjectId: String? = null,
    /** Provider error. */
    val error: String? = null,
) {
    /** True once the data is older than both [OUTDATED_MS] and [staleAfterMs]. */
    fun outdated(now: Long = System.currentTimeMillis()) = now - fetchedAt > max(OUTDATED_MS, staleAfterMs)

    /** The meter closest to its limit that hasn't already reset — the quota number worth showing. */
    fun worst(now: Long = System.currentTimeMillis()): QuotaMeter? =
        meters.filter { it.usedPct != null && (it.resetAt == null || it.resetAt > now) }.maxByOrNull { it.usedPct!! }

    companion object {
        /**
         * With the default staleAfterMs of 300_000, max selects this value, so a record becomes
         * outdated only after more than two hours.
         */
        const val OUTDATED_MS = 7_200_000L

        /**
         * Returns null when providerId is missing; meters without a meterId are dropped instead of
         * rejecting the record.
         */
        fun parse(recordId: String, v: JsonElement, meta: JsonElement?): ProviderUsage? {
            val providerId = v.get("providerId").str() ?: return null
            val meters = v.get("meters").arr().mapNotNull { m ->
                val meterId = m.get("meterId").str() ?: return@mapNotNull null
                // Usage is tried in order: utilizationPct, then 100 minus remainingPct (remaining
                // 30 gives 70), then used over limit.
                val used = m.get("utilizationPct").num()
                    ?: m.get("remainingPct").num()?.let { 100 - it }
                    ?: run {
                        val u = m.get("used").num(); val lim = m.get("limit").num()
                        // A missing or non-positive limit gives a null usedPct, which avoids
                        // dividing by zero. For example, 45 used of a 60 limit gives 75.0.
                        if (u != null && lim != null && lim > 0) u / lim * 100 else null
                    }
                // Optional link to another meter whose window this meter shares.
                val aow = m.get("shareOfWindow")
                // Share is built only when the linked entry names a meterId.
                val share = aow?.let { a -> a.get("meterId").str()?.let { QuotaMeter.Share(it, a.get("usedPct").num(), a.get("allowancePct").num()) } }
                QuotaMeter(
                    id = meterId,
                    label = m.get("label").str() ?: meterId,
                    usedPct = used,
                    resetAt = m.get("resetAtMs").long() ?: m.get("resetsAt").long(),
                    status = m.get("status").str(),
                    model = m.get("details").get("modelDisplayName").str(),
                    share = share,
                )
            }
            return ProviderUsage(
                recordId = recordId,
                providerId = providerId,
                plan = v.get("planLabel").str(),
                accountLabel = v.get("accountLabel").str(),
                fetchedAt = v.get("fetchedAtMs").long() ?: meta.get("fetchedAt").long() ?: 0,
                staleAfterMs = v.get("staleAfterMs").long() ?: meta.get("staleAfterMs").long() ?: 300_000L,
                state = v.get("state").str(),
                meters = meters,
                accountSubjectId = v.get("accountSubject").get("id").str()
                    ?: v.get("recordKey").get("accountSubjectId").str(),
            )
        }

        /**
         * Non-numeric text gives null instead of throwing.
         */
        private fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.content?.toDoubleOrNull()
    }
}
