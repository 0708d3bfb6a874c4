/*
 * Holds two callbacks: a suspending hook run before building and a completion hook.
 */
package com.zenmerex.app.ui.people

class PeopleGalleryPreparationProbe(
    val beforeBuild: suspend () -> Unit,
    val finished: () -> Unit,
)
