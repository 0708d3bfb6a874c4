/*
 * Sends a recording to a local HTTP speech server and checks the multipart request and how the
 * reply is handled. `speechServer` serves canned replies on a free loopback port and records each
 * request's Authorization header and raw body. It stops once the test block ends. `field` pulls
 * single form fields out of a recorded body. The route is `SttRoute.Server`, so the client's
 * credentials do not matter.
 */
package com.zenmerex.app.core.voice

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.SttConfig
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Dictation sent to a speech server (an OpenAI-style stand-in on this machine). */
class DictationTest {
    /** What the stand-in heard: the authorization header and the multipart body. */
    private class Heard(val auth: String?, val body: String)

    /** Answers each request with the next of [answers] (status to body). */
    private fun <T> speechServer(vararg answers: Pair<Int, String>, block: suspend (String, List<Heard>) -> T): T {
        /**
         * The handler runs on the server's threads while the test reads this list, hence a
         * copy-on-write list.
         */
        val heard = CopyOnWriteArrayList<Heard>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/audio/transcriptions") { ex ->
            heard += Heard(ex.requestHeaders.getFirst("Authorization"), String(ex.requestBody.readBytes(), Charsets.ISO_8859_1))
            // The n-th request gets the n-th answer, and once the answers run out the last one
            // repeats.
            val (code, text) = answers[(heard.size - 1).coerceAtMost(answers.size - 1)]
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            return runBlocking { block("http://127.0.0.1:${server.address.port}/v1/", heard) }
        } finally {
            server.stop(0)
        }
    }

    /** A preview client: the server route never asks the account server. */
    private val client = HappierClient(Credentials("http://preview.invalid", "t", ByteArray(32), "secret"))
    /**
     * The file holds a WAV header for 3200 data bytes, followed by 3200 zero bytes.
     */
    private val recording = Files.createTempFile("dictation", ".wav").toFile().apply { writeBytes(PcmWav.header(3200) + ByteArray(3200)) }

    private fun field(body: String, name: String): String? =
        Regex("name=\"$name\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").find(body)?.groupValues?.get(1)

    @Test
    fun aRecordingIsTranscribedByTheSpeechServerWithoutWhispersSubtitleTail() =
        speechServer(200 to """{"text":" Купить молоко и хлеб. Продолжение следует... "}""") { url, heard ->
            val text = SpeechNodeFinder.recognise(client, SttRoute.Server(SttConfig(url, "k-1", "whisper-1")), recording, "ru", null)
            // The leading and trailing spaces and the trailing subtitle phrase are both removed
            // from the server's text.
            assertEquals("Купить молоко и хлеб.", text)
            val request = heard.single()
            assertEquals("Bearer k-1", request.auth)
            assertEquals(listOf("whisper-1", "ru", "json"), listOf("model", "language", "response_format").map { field(request.body, it) })
        }

    @Test
    fun anUnknownModelIsRetriedWithTheFallbackAndRefusalsSayWhetherToRetry() {
        speechServer(400 to """{"error":"unknown model: big"}""", 200 to """{"text":"привет"}""") { url, heard ->
            val route = SttRoute.Server(SttConfig(url, null, "big"))
            assertEquals("привет", SpeechNodeFinder.recognise(client, route, recording, "auto", null, fallbackModel = "small"))
            // The 400 "unknown model" reply makes the client repeat the request once with the
            // fallback model.
            assertEquals(listOf("big", "small"), heard.map { field(it.body, "model") })
            // "auto" leaves the language to the server.
            assertEquals(null, field(heard.last().body, "language"))
        }
        // A 401 reply must not be retryable, while a 503 reply must be.
        for ((code, retry) in listOf(401 to false, 503 to true)) speechServer(code to "{}") { url, _ ->
            val failed = runCatching { SpeechNodeFinder.recognise(client, SttRoute.Server(SttConfig(url, "k", "m")), recording, "ru", null) }
            assertEquals(retry, assertIs<SttException>(failed.exceptionOrNull()).retryable)
        }
        // The socket is opened only to take a free port and is closed at once, so nothing listens
        // on that port.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val offline = runBlocking { runCatching { SttClient.transcribe("http://127.0.0.1:$closed/v1", null, null, null, recording) } }
        // A refused connection counts as a retryable failure.
        assertTrue(assertIs<SttException>(offline.exceptionOrNull()).retryable)
    }
}
