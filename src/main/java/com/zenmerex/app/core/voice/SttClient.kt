/*
 * Sends recorded audio to a transcription server and fetches its model list, both through one
 * OkHttp client derived from Http.client and run on the IO dispatcher. transcribe builds a
 * multipart form, awaits the call, turns failing status codes into SttException with a retryable
 * flag, and returns the trimmed "text" field of a JSON reply or else the raw body. models reads a
 * "data" array into (id, label) pairs and throws HttpException on any non-success status.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Клиент распознавания: multipart POST на {baseUrl}/audio/transcriptions
 * с полями file, model, language, prompt и response_format.
 */
object SttClient {
    /**
     * Inherits the shared client's settings but allows up to 180 s between reads and 120 s between
     * writes.
     */
    private val client = Http.client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun transcribe(
        baseUrl: String, apiKey: String?, model: String?, language: String?,
        audio: File, prompt: String? = null
    ): String = withContext(Dispatchers.IO) {
        // Trimming trailing slashes avoids a double slash, e.g. "api/v1/" becomes
        // "api/v1/audio/transcriptions".
        val url = baseUrl.trimEnd('/') + "/audio/transcriptions"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", audio.name,
                audio.asRequestBody((if (audio.extension == "wav") "audio/wav" else "audio/mp4").toMediaType()))
            .apply {
                if (!model.isNullOrBlank()) addFormDataPart("model", model)
                // A blank language or "auto" sends no language field at all.
                if (!language.isNullOrBlank() && language != "auto")
                    addFormDataPart("language", language)
                if (!prompt.isNullOrBlank()) addFormDataPart("prompt", prompt)
                // JSON is always requested, though parsing below also accepts a plain-text reply.
                addFormDataPart("response_format", "json")
            }
            .build()
        val req = Request.Builder().url(url).post(body).apply {
            if (!apiKey.isNullOrBlank()) header("Authorization", "Bearer $apiKey")
        }.build()
        // Any exception while executing the call is reported as a retryable connection failure.
        val resp = try {
            val call = client.newCall(req)
            Http.await(call)
        } catch (e: Exception) {
            throw SttException("Нет связи с сервером распознавания: ${e.message}", true)
        }
        resp.use {
            // The body is read before the status checks so that error text can feed HttpException
            // below.
            val text = it.body?.string() ?: ""
            // Checks run in order: 401/403 and 413 are final, 429 and any 5xx are retryable, and
            // other non-success codes use the server's error code when HttpException extracts one.
            when {
                it.code == 401 || it.code == 403 ->
                    throw SttException("Сервер распознавания отклонил ключ доступа", false)
                it.code == 413 ->
                    throw SttException("Запись слишком большая для сервера", false)
                it.code == 429 ->
                    throw SttException("Сервер распознавания занят, повторите", true)
                it.code >= 500 ->
                    throw SttException("Ошибка сервера распознавания (${it.code})", true)
                !it.isSuccessful -> throw SttException(
                    HttpException(it.code, text).errorCode
                        ?: "Ошибка распознавания (${it.code})", false)
            }
            // A non-JSON or non-object body yields null here, so the raw text is returned; e.g.
            // body " hello\n" gives "hello".
            val json = runCatching { HJson.parseToJsonElement(text) }.getOrNull() as? JsonObject
            val result = json?.get("text")?.jsonPrimitive?.contentOrNull ?: text
            result.trim()
        }
    }

    /** Список моделей (id, метка). Ошибка — HttpException. */
    suspend fun models(baseUrl: String, apiKey: String?): List<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl.trimEnd('/') + "/models").apply {
                if (!apiKey.isNullOrBlank()) header("Authorization", "Bearer $apiKey")
            }.build()
            val call = client.newCall(req)
            Http.await(call).use {
                val text = it.body?.string() ?: ""
                // Unlike transcribe, failures here surface as HttpException carrying the status
                // and body.
                if (!it.isSuccessful) throw HttpException(it.code, text)
                // A reply without a "data" array returns an empty list instead of failing.
                val arr = (HJson.parseToJsonElement(text) as? JsonObject)
                    ?.get("data") as? JsonArray ?: return@withContext emptyList()
                // Entries that are not objects or lack an id are skipped; a missing label falls
                // back to the id, so {"id":"m1"} gives ("m1", "m1").
                arr.mapNotNull { e -> val o = e as? JsonObject ?: return@mapNotNull null
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val label = o["label"]?.jsonPrimitive?.contentOrNull ?: id
                    id to label }
            }
        }
}
