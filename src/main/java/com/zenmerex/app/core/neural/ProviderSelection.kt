/*
 * Converts a provider key and optional model to and from a small JSON object stamped with version
 * 1. When reading, from ignores the version field and returns null if the key is missing or blank.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Минимальный ProviderSelection v1.
 *
 * Wire-shape: `{ "v": 1, "key": "<key>", "model": "<model>" }`, поле `model` опционально.
 */
public data class ProviderSelection(val key: String, val model: String? = null) {
    /**
     * Leaves out the model field entirely when model is null, instead of writing a JSON null, so a
     * round trip through from gives back null.
     */
    public fun toJson(): JsonObject = if (model == null) {
        jsonOf("v" to 1, "key" to key)
    } else {
        jsonOf("v" to 1, "key" to key, "model" to model)
    }

    public companion object {
        public const val METADATA_KEY: String = "homeagentProviderV1"

        /** null — объект отсутствует или key пустой. */
        public fun from(json: JsonElement?): ProviderSelection? {
            val obj = getObj(json) ?: return null
            val key = getStr(obj["key"])?.takeIf { it.isNotBlank() } ?: return null
            // A blank model counts as absent, so {"key":"a","model":" "} yields model null.
            val model = getStr(get(json, "model"))?.takeIf { it.isNotBlank() }
            return ProviderSelection(key = key, model = model)
        }
    }
}
