package com.zenmerex.app.phone

import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneUndo

/**
 * The Undo handle for an alarm set this session: a one-shot alarm due within
 * [DISMISS_WITHIN_MS] can be cancelled; anything else only opens the alarms.
 */
object AlarmUndo {
    /** One-shot alarms due within this span get a cancel Undo. */
    const val DISMISS_WITHIN_MS: Long = 24L * 60 * 60 * 1000

    /**
     * Cancel only for a Set outcome with no repeat days, due at most 24 hours ahead: now +
     * 86_400_000 qualifies, and an already-past time does too.
     */
    fun after(
        a: PhoneActions.Action.Alarm,
        outcome: RoleCheck.Outcome,
        now: Long,
        dismissWorks: Boolean? = null,
    ): PhoneUndo? = when (outcome) {
        is RoleCheck.Outcome.Set ->
            if (a.days.isEmpty() &&
                outcome.alarm.at - now <= DISMISS_WITHIN_MS &&
                // `null` = not asked. Only a definite refusal overturns the cancel.
                dismissWorks != false
            )
                // Any other case, including dismissWorks == false, only opens the alarms.
                PhoneUndo.Cancel
            else PhoneUndo.OpenAlarms
        else -> PhoneUndo.OpenAlarms
    }

    // True when [t] falls within the minute starting at [at].
    private fun atMinute(at: Long, t: Long?): Boolean =
        t != null && t >= at && t < at + 60_000

    /** True when [before] falls in the alarm's minute and [after] no longer does. */
    fun confirmed(at: Long, before: Long?, after: Long?): Boolean =
        atMinute(at, before) && !atMinute(at, after)
}
