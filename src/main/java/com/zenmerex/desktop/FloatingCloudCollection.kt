/*
 * Serializable pairing of a config and an entry list; kotlinx fills either one from its default
 * when decoded input lacks it.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FloatingCloudCollection(
    val config: FloatingCloudConfig = FloatingCloudConfig(),
    val entries: List<FloatingCloudEntry> = FloatingCloudLibrary.defaults
)
