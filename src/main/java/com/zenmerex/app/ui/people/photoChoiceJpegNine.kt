/*
 * Returns the given JPEG bytes unchanged, as a suspending call.
 */
package com.zenmerex.app.ui.people

private suspend fun photoChoiceJpegNine(jpeg: ByteArray) = jpeg
