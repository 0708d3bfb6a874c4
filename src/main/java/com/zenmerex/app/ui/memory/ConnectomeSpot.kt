/*
 * Spot record: machine id, key, name, block flag defaulting to false.
 */
package com.zenmerex.app.ui.memory

internal class ConnectomeSpot(
    val machineId: String,
    val key: String,
    val name: String,
    val block: Boolean = false,
)
