package com.zenmerex.app.core.model

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Estimates when a usage-limited task may continue, from the reset facts the error carries and the
 * quota meters, and names the synthetic continuation and pause prompts.
 */
object UsageReset {
    /** Continuation prompt for tasks written in Russian. */
    const val CONTINUATION_TEXT = "Продолжи с того места, где остановился."

    /** Same continuation for tasks written in English. */
    const val CONTINUATION_TEXT_EN = "Continue from where you left off."

    /** Continuation prompt in the language of the user's recent messages. */
    fun continuationText(userTexts: List<String>): String =
        if (writesInLatin(userTexts)) CONTINUATION_TEXT_EN else CONTINUATION_TEXT

    /**
     * Whether the user's last five messages read as English: Latin letters outnumber Cyrillic ones
     * once code spans and tokens containing path or identifier characters (`/ \ . _ : =` or digits)
     * are dropped.
     */
    fun writesInLatin(userTexts: List<String>): Boolean {
        val prose = userTexts
            .takeLast(5) // trailing dialogue
            .joinToString(" ")
            .replace(Regex("```[\\s\\S]*?```|`[^`]*`"), " ") // drop fenced and inline code
            .split(Regex("\\s+"))
            .filter { token -> token.none { it == '/' || it == '\\' || it == '.' || it == '_' || it == ':' || it == '=' || it.isDigit() } } // drop paths & ids
            .joinToString(" ")
        // This is the basic Cyrillic block, U+0400 to U+04FF.
        val cyrillic = prose.count { it in '\u0400'..'\u04FF' }
        // Only ASCII letters count, so accented Latin letters add to neither side.
        val latin = prose.count { it in 'a'..'z' || it in 'A'..'Z' }
        // A tie, including text with no letters at all, counts as Russian. For example, "fix the
        // bug в файле" has 9 Latin letters against 6 Cyrillic, so it reads as English.
        return latin > cyrillic
    }

    /** Continuation prompt sent when a pause has ended. */
    const val PAUSE_TEXT = "Пауза закончилась. Продолжи с того места, где остановился."

    /** Local id prefix of a usage-limit continuation. */
    const val CONTINUE_PREFIX = "usage-continue-"

    /** Local id prefix of a pause continuation. */
    const val PAUSE_PREFIX = CONTINUE_PREFIX + "pause-"

    /** Another local id prefix that also marks a pause. */
    const val PAUSE_AT_PREFIX = "zenmerex-pause-"

    /** Margin around a reset moment, in milliseconds. */
    const val MARGIN_MS = 30_000L

    /**
     * How long after the latest reported reset a usage-limit failure still continues on its own.
     */
    const val AUTO_GRACE_MS = 30 * 60_000L

    /** Time allowed for one relay pass, in milliseconds. */
    const val RELAY_PASS_MS = 40_000L

    /**
     * How recently a failure without a reported reset must have occurred to continue on its own.
     */
    const val AUTO_FRESH_MS = 15 * 60_000L

    /** Local id of a continuation, derived from a hash of [fingerprint]. */
    fun continuationId(fingerprint: String): String =
        CONTINUE_PREFIX + MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(24)

    /** Whether a local id marks a usage-limit continuation. */
    fun isContinuation(localId: String?): Boolean =
        localId?.startsWith(CONTINUE_PREFIX) == true

    /** Whether a local id marks a pause continuation. */
    fun isPause(localId: String?): Boolean =
        localId?.startsWith(PAUSE_PREFIX) == true || localId?.startsWith(PAUSE_AT_PREFIX) == true

    /**
     * The moment a pause lasts until: the latest future reset among meters at least 90% used, or
     * else the earliest future reset of any meter.
     */
    fun pauseUntil(quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Long? {
        val meters = quota?.meters.orEmpty()
        // A meter without `resetAt` is never in the future. An empty or null quota gives null.
        val future = meters.filter { (it.resetAt ?: 0L) > nowMs }
        // A meter with no `usedPct` counts as 0% used. For example, a 40% meter resetting in 2 h
        // and a 95% meter resetting in 3 days give 3 days. If both are under 90%, the result is 2
        // h.
        val weekly = future.filter { (it.usedPct ?: 0.0) >= 90.0 }.mapNotNull { it.resetAt }
        return weekly.maxOrNull() ?: future.mapNotNull { it.resetAt }.minOrNull()
    }

    /** The latest reported reset still ahead of [nowMs]. */
    fun estimate(issue: JsonObject?, quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Long? =
        resets(issue, quota).filter { it > nowMs }.maxOrNull()

    /** The latest reported reset, ahead or already behind. */
    fun latest(issue: JsonObject?, quota: ProviderUsage?): Long? =
        resets(issue, quota).maxOrNull()

    /**
     * Whether a usage-limit failure should still continue on its own: within [AUTO_GRACE_MS] after
     * its latest reported reset, or, without one, when it occurred within [AUTO_FRESH_MS] and a
     * reset is still ahead.
     */
    fun autoContinues(issue: JsonObject, quota: ProviderUsage?, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Quota meters are left out here, so only the error's own resets open the grace window,
        // and `occurredAt` is then ignored. With a reset 20 min ago it continues; at 31 min it
        // does not.
        latest(issue, null)?.let { return nowMs < it + AUTO_GRACE_MS }
        // With no reported reset and no `occurredAt`, it never continues on its own.
        val at = getLong(issue["occurredAt"]) ?: return false
        // Unlike the grace check, the reset still ahead may come from a quota meter.
        return nowMs - at < AUTO_FRESH_MS && estimate(issue, quota, nowMs) != null
    }

    /**
     * Whether no usage-reset continuation is already scheduled or failed with a persisted usage limit.
     */
    fun needsContinuation(scheduled: List<ScheduledItem>): Boolean = scheduled.none {
        // A continuation that failed with a persisted usage limit also blocks a new one. Other
        // failures do not.
        it.trigger == "usage_reset" && (it.status == "scheduled" || it.failureCode == "usage-limit-persisted")
    }

    /**
     * Reset moments from the error's usage-limit payload (its reset and those of exhausted windows)
     * and from quota meters at least 99.5% used.
     */
    private fun resets(issue: JsonObject?, quota: ProviderUsage?): List<Long> = buildList {
        val limit = issue?.get("usageLimit")
        // Without a `usageLimit` payload, only quota meters contribute.
        if (limit != null) {
            getLong(limit["resetAtMs"])?.let(::add)
            // A window counts as exhausted at 0.5% or less remaining. A missing or non-numeric
            // `remainingPct` skips the window.
            getArr(limit["allWindows"])
                ?.filter { (it["remainingPct"] as? JsonPrimitive)?.doubleOrNull?.let { p -> p <= 0.5 } == true }
                ?.mapNotNull { getLong(it["resetAtMs"]) }
                ?.let(::addAll)
        }
        (quota?.meters.orEmpty())
            .filter { (it.usedPct ?: 0.0) >= 99.5 }
            .mapNotNull { it.resetAt }
            .let(::addAll)
    }

    /** Settings key of the opt-in to continue automatically after a usage limit. */
    const val SETTING_KEY = "homeagentAutoContinueAfterLimitV1"
}
