package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** الساعة: كل 30 ثانية تضع الوقت الحالي في القيمة. */
suspend fun ProduceStateScope<Long>.clockTicker() {
    // The first tick comes after 30 seconds, and the loop runs until the producer scope is
    // cancelled.
    while (true) { delay(30_000); value = System.currentTimeMillis() }
}
