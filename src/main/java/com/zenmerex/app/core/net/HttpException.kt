/*
 * Holds a failed HTTP status and raw body; the exception message keeps only the first 300 body
 * characters.
 */
package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class HttpException(
    val code: Int,
    val body: String,
) : IOException("HTTP $code: ${body.take(300)}") {
    /**
     * Reparsed on each read: the top-level "error" string of a JSON object body, else null, since
     * runCatching absorbs parse failures and non-primitive values.
     */
    val errorCode: String?
        get() = runCatching {
            (HJson.parseToJsonElement(body) as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull
        }.getOrNull()
}
