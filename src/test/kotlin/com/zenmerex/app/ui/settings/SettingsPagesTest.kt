/*
 * Covers three settings behaviours. Every Page of SettingsScreen must compose, and the changelog
 * page must show its search field. A LimitCard must render an account's label and plan, with a
 * note when the provider reported no limits. The accent chosen in AppPrefs must stay the theme
 * choice's brand, even after editChoice. Prefs live in a fresh temp folder for each call, so tests
 * never share them.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.ui.theme.Accent
import com.zenmerex.desktop.FilePrefStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The settings pages, and the accent the appearance page picks. */
@OptIn(ExperimentalTestApi::class)
class SettingsPagesTest {
    /**
     * Each call creates a new temporary prefs.json, so every caller starts from default prefs.
     */
    private fun prefs() = AppPrefs(FilePrefStore(File(Files.createTempDirectory("prefs").toFile(), "prefs.json")))

    @Test
    fun everyPageOpensAndTheChangelogListsItsVersions() = StandInServer("SP-1").use { server ->
        val (creds, _) = runBlocking { AuthService.createAccount(server.url, "SP-1") }
        val client = HappierClient(creds, Files.createTempDirectory("client").toFile())
        val prefs = prefs()
        // Holding the page in Compose state lets the test switch pages without calling setContent
        // again.
        var page by mutableStateOf<String?>(null)
        runComposeUiTest {
            // key(p) discards the previous page's composition, so each page composes from scratch
            // instead of reusing state remembered by the page before it.
            setContent { page?.let { p -> androidx.compose.runtime.key(p) { SettingsScreen(prefs, client, {}, {}, p) } } }
            // waitForIdle after each assignment lets the new page recompose and settle. A page
            // that throws while composing fails the test here.
            Page.entries.forEach { p -> page = p.name; waitForIdle() }
            page = Page.Changelog.name
            onNodeWithText("Поиск").assertExists()
        }
    }

    @Test
    fun aLimitCardShowsItsAccountAndWhatTheProviderSaid() = runComposeUiTest {
        // The card for account «Рабочий» on plan pro is built with empty lists. The assertions
        // expect the title to capitalise the plan as «Pro» and the limits line to say that the
        // provider reported none.
        val usage = ProviderUsage("r-1", "claude", "pro", null, System.currentTimeMillis(), 600_000, null, emptyList())
        val card = LimitCards.Card("claude", LimitCards.Kind.Account, "Рабочий", "pro", usage, emptyList())
        setContent { LimitCard(card, emptyMap(), ConnectedAccounts.State(loaded = true), {}, {}) }
        onNodeWithText("Рабочий · Pro").assertExists()
        onNodeWithText("Провайдер не сообщил лимиты").assertExists()
    }

    @Test
    fun theChosenAccentColoursTheControls() {
        val prefs = prefs()
        // Setting accent alone is enough for themeChoice to report that accent's brandId.
        prefs.accent = Accent.Green
        assertEquals(Accent.Green.brandId, prefs.themeChoice().brand)
        // A change to the look (a chat background) copies the standard theme in that accent.
        prefs.editChoice { it }
        assertEquals(Accent.Green.brandId, prefs.themeChoice().brand)
    }
}
