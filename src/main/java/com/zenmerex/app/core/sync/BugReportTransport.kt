package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.getHJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.reports.BugReports
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Bug report transport that authenticates with the client's token and tags
 * JSON requests with the `X-ZenmeRex-Device` header.
 */
internal class BugReportTransport(
    private val client: HappierClient,
    private val device: String,
) : BugReports.Transport {

    /**
     * Only JSON posts carry the device header; putPiece sends none.
     */
    override suspend fun postJson(url: String, body: JsonObject): JsonElement =
        Http.request("POST", url, client.creds.token, body, mapOf("X-ZenmeRex-Device" to device))

    /** Returns the server's acknowledged offset; on a 409 the offset is read
        from the error body, and the error is rethrown if it has none. */
    override suspend fun putPiece(url: String, bytes: ByteArray, offset: Long, contentType: String): Long? =
        try {
            getLong(get(Http.putPiece(url, bytes, offset, contentType), "offset"))
        } catch (e: HttpException) {
            if (e.code == 409) {
                // An unparsable body or a missing offset makes runCatching yield null, so the
                // original 409 is rethrown rather than returning null.
                runCatching { getLong(get(getHJson().parseToJsonElement(e.body), "offset")) }.getOrNull() ?: throw e
            } else throw e
        }
}
