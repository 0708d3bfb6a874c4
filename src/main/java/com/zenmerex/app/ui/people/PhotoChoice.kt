package com.zenmerex.app.ui.people

/**
 * Carries a single action; calling [open] runs it with no arguments.
 */
class PhotoChoice(val open: () -> Unit)
