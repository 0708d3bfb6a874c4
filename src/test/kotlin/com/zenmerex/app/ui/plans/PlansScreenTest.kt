/*
 * Checks that a task plan the user saves for today through HappierClient.plans appears in
 * PlansScreen once the «Все» filter is pressed. The test signs up a fresh account on a
 * StandInServer and starts a client backed by a temp folder. It saves the plan before composing,
 * then polls the screen's semantics tree until the plan's title shows.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

/** One's own dated plans are listed under «Все» too, beside the assistants' and the schedules' ones. */
@OptIn(ExperimentalTestApi::class)
class PlansScreenTest {
    @Test
    fun ownDatedPlansShowUnderAll() = StandInServer("PL-1").use { server ->
        val (creds, _) = runBlocking { AuthService.createAccount(server.url, "PL-1") }
        // The same temp folder holds the client's files and the screen's prefs.json, so nothing
        // carries over between runs.
        val dir = Files.createTempDirectory("plans").toFile()
        val client = HappierClient(creds, dir)
        val zone = ZoneId.systemDefault()
        try {
            client.start()
            // The plan is dated today in the system zone, with null as PlanWhen.write's second
            // argument, so it counts as a dated plan of one's own. It is saved before setContent,
            // so the screen has it to load.
            runBlocking { client.plans.save(PlanItem.made(PlanType.Task, "Купить хлеб", at = PlanWhen.write(LocalDate.now(zone), null, zone), tz = zone.id)) }
            runComposeUiTest {
                setContent { PlansScreen(client, ask = {}, prefs = AppPrefs(FilePrefStore(File(dir, "prefs.json"))), onBack = {}) }
                onNodeWithText("Все").performClick()
                // The plan reaches the screen asynchronously, so the check polls for up to ten
                // seconds and fails the test on timeout.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Купить хлеб").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            // The started client is stopped even when the UI check throws.
            client.stop()
        }
    }
}
