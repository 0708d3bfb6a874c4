/*
 * Passes the automation's id to the client's run-now call and suspends until it completes, and any
 * error propagates to the caller.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/** Немедленно запускает автоматизацию вне расписания. */
internal suspend fun triggerAutomationRun(client: HappierClient, automation: HappierClient.Automation) {
    client.runAutomationNow(automation.id)
}
