/*
 * Serializable settings record whose fields take their defaults when missing from decoded input.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FloatingCloudConfig(
    val enabled: Boolean = true,
    val theme: String? = null,
    val minutes: Int = 30,
    val seconds: Int = 6,
)
