package com.zenmerex.app.ui.files

/** How a viewer over all windows hovers: its [near]est window, and how to pull
 *  it over [own]ed frames. */
class ViewerOverAll(
    val near: java.awt.Window?,
    val own: (java.awt.Frame) -> Unit,
)
