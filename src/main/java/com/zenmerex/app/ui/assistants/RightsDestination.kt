/*
 * Closed set of destination cases: four singleton objects, plus Place holding a nullable id and an
 * optional RightsIssue.
 */
package com.zenmerex.app.ui.assistants

sealed interface RightsDestination {
    data object Home : RightsDestination
    data object Cage : RightsDestination
    data object Attention : RightsDestination
    data object Questions : RightsDestination
    data class Place(val id: String?, val issue: RightsIssue? = null) : RightsDestination
}
