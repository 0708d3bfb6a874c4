/*
 * Holds an island's id and name with its engram strings.
 */
package com.zenmerex.app.ui.memory

internal data class ChosenIsland(val id: String, val name: String, val engrams: List<String>)
