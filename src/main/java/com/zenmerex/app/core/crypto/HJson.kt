/*
 * Holds the one shared kotlinx Json setup, reachable under three names that all return the same
 * instance.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.Json

/** The one Json instance for server payloads and saved state; unknown keys are skipped. */
val HJson: Json = Json { ignoreUnknownKeys = true }

/** [HJson] under the names some callers use. */
val hJson: Json @JvmName("hJsonAlias") get() = HJson

@JvmName("hJsonInstance")
fun getHJson(): Json = HJson
