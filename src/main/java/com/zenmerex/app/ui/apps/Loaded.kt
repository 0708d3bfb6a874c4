/*
 * Models loading a listing as pending, loaded, or failed with a message and an oldNode flag.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors

sealed interface Loaded {
    data class Ok(val listing: MachineConnectors.Listing) : Loaded
    data class Failed(val message: String, val oldNode: Boolean) : Loaded
    data object Loading : Loaded
}
