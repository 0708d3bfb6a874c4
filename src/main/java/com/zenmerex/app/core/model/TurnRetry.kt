/*
 * Supplies the continue prompt for a retried turn, in English when UsageReset says users write in
 * Latin.
 */
package com.zenmerex.app.core.model

object TurnRetry {

    fun text(userTexts: List<String>): String =
        if (UsageReset.writesInLatin(userTexts)) TEXT_EN else TEXT

    fun newId(now: Long = System.currentTimeMillis()): String = "$PREFIX$now"

    /**
     * Null ids are not retries.
     */
    fun isRetry(localId: String?): Boolean = localId?.startsWith(PREFIX) == true

    const val TEXT = "Продолжи с того места, где остановился."

    const val TEXT_EN = "Continue from where you left off."

    private const val PREFIX = "turn-retry-"
}
