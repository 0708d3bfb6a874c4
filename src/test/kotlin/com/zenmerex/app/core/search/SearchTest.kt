/*
 * Covers message search in two ways. The first goes through HappierClient against a StandInServer,
 * where a shallow search sees only what is loaded locally and a deep one reaches the server. The
 * second uses MessageIndex directly with terms from SearchWords. Query words match regardless of
 * letter case, and other grammatical forms of the same word also match.
 */
package com.zenmerex.app.core.search

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.app.core.sync.searchMessages
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SearchTest {

    @Test
    fun deepSearchFindsMessagesOfChatsNotLoadedOnThisComputer() = runBlocking {
        StandInServer("S-0").use { server ->
            val (creds, secret) = AuthService.createAccount(server.url, "S-0")
            val phone = HappierClient(creds, Files.createTempDirectory("search").toFile())
            val trip = phone.createSession("trip", jsonOf("name" to "Поездка")).id
            val work = phone.createSession("work", jsonOf("name" to "Работа")).id
            phone.sendMessage(trip, "План на отпуск: море")
            phone.sendMessage(work, "Отпуск согласован, план готов")
            phone.sendMessage(work, "Только план, без отпуска?")
            // The phone is stopped before the laptop logs in with the same secret on a fresh
            // folder, so the messages exist only on the server.
            phone.stop()

            val laptop = HappierClient(AuthService.loginWithSecret(server.url, secret), Files.createTempDirectory("search").toFile())
            try {
                laptop.refreshAll()
                // After refreshAll alone, the shallow search still finds nothing, so the hits
                // below can only come from the deep path.
                assertEquals(emptyList(), laptop.searchMessages("план отпуск", deep = false))
                // Leading and trailing spaces and the capital letters in the query are ignored.
                val hits = laptop.searchMessages("  План ОТПУСК ", deep = true)
                // Every word must be there, in any case and form that holds it.
                assertEquals(setOf(work to "Только план, без отпуска?", work to "Отпуск согласован, план готов", trip to "План на отпуск: море"),
                    hits.map { it.sessionId to it.snippet }.toSet())
                assertEquals(3, hits.size)
            } finally {
                laptop.stop()
            }
        }
    }

    @Test
    fun theMessageIndexFindsOtherFormsOfAWordAndForgetsARemovedChat() {
        val index = MessageIndex()
        fun put(chat: String, key: String, at: Long, text: String) =
            index.put(MessageIndex.Doc(chat, key, null, at, at, null, null, text))
        put("a", "1", 10, "Купили билеты в отпуск")
        put("b", "2", 20, "Про отпуска и билетами потом")
        put("b", "3", 30, "Отпусков не будет")
        val terms = SearchWords.terms("отпуском билеты")
        // Docs "2" and "1" both contain forms of both words, and "2" is listed first. Doc "3" has
        // no form of the second word and is left out.
        assertEquals(listOf("2", "1"), index.search(terms, 10).docs.map { it.key })
        val one = index.search(terms, 1)
        // With a limit of one, only "2" is returned and more is true, because a further match was
        // cut off.
        assertEquals(listOf("2") to true, one.docs.map { it.key } to one.more)
        // removeGroup returns how many docs it dropped, here both docs of chat "b".
        assertEquals(2, index.removeGroup("b"))
        assertEquals(listOf("1"), index.search(SearchWords.terms("отпуск"), 10).docs.map { it.key })
    }
}
