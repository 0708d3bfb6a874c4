package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.sync.HappierClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Null when there is no reset time or it has already passed; otherwise the time of day,
// prefixed with the weekday when the reset is not today.
fun limitResetText(resetAt: Long?, now: Long = System.currentTimeMillis()): String? =
    resetAt?.takeIf { it > now }?.let { end ->
        val ru = Locale("ru")
        // Compares local calendar dates in the device time zone, not a 24-hour window.
        val sameDay = SimpleDateFormat("yyyyMMdd", ru).format(Date(end)) ==
            SimpleDateFormat("yyyyMMdd", ru).format(Date(now))
        val time = SimpleDateFormat("HH:mm", ru).format(Date(end))
        if (sameDay) "сброс в $time"
        else "${SimpleDateFormat("EE", ru).format(Date(end)).lowercase().trimEnd('.')} $time"
    }

// Summary of the most used, still current limit; `short` leaves out the provider name.
@Composable
fun rememberLimitsLine(client: HappierClient, short: Boolean = false): String? {
    val readings by client.usage.collectAsState()
    // Recomputed only when readings or short change, so now is taken then and an entry that goes
    // stale later stays shown until the next update.
    return remember(readings, short) {
        val now = System.currentTimeMillis()
        val hottest = readings.values.filterNot { it.outdated(now) }
            .mapNotNull { u -> u.worst(now)?.let { u to it } }
            .maxByOrNull { it.second.usedPct ?: 0.0 }
        hottest?.let { (u, m) ->
            if (short) "${m.title} ${m.usedPct?.toInt()} %"
            else "${LimitCards.providerTitle(u.providerId)} · ${m.title.lowercase()} ${m.usedPct?.toInt()} %"
        }
    }
}
