package com.zenmerex.app.ui

/**
 * The kind of a dialog button and whether it is drawn as a text button.
 */
class DialogRole(val kind: ButtonKind, val text: Boolean = false)
