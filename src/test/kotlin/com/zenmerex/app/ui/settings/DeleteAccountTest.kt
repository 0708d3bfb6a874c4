/*
 * Walks DeleteAccountSheet through both of its steps: «Продолжить», typing DELETE_PHRASE, then
 * «Удалить навсегда». It then confirms on the server side that the account is gone. Success is
 * seen first through the onDeleted callback, then by the server refusing a login with the
 * account's secret.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class DeleteAccountTest {
    @Test
    fun anAccountDeletedThroughBothStepsIsGoneFromTheServer() = StandInServer("X-0").use { server ->
        val (creds, secret) = runBlocking { AuthService.createAccount(server.url, "X-0") }
        val client = HappierClient(creds)
        var deleted = false
        runComposeUiTest {
            // onDeleted only flips a local flag, and waitUntil polls it, because the deletion
            // completes asynchronously after the button press.
            setContent { DeleteAccountSheet(client, onDismiss = {}, onDeleted = { deleted = true }) }
            onNodeWithText("Продолжить").performClick()
            // The sheet's only node that accepts text input receives the confirmation phrase
            // before the final button is pressed.
            onNode(hasSetTextAction()).performTextInput(DELETE_PHRASE)
            onNodeWithText("Удалить навсегда").performClick()
            waitUntil(timeoutMillis = 10_000) { deleted }
        }
        val refused = runBlocking { runCatching { AuthService.loginWithSecret(server.url, secret) }.exceptionOrNull() }
        // A login with the deleted account's secret must fail with an HttpException whose
        // errorCode is signup-disabled. A successful login or any other error fails assertIs or
        // assertEquals.
        assertEquals("signup-disabled", assertIs<HttpException>(refused).errorCode)
    }
}
