package com.zenmerex.app.ui.people

/**
 * Carries a photo button's actions; calling [open] runs the pick with no arguments, [remove] drops the photo.
 */
class PhotoChoice(val open: () -> Unit, val remove: () -> Unit = {})
