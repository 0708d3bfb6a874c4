/*
 * Hands back the same JPEG byte array it receives, unmodified.
 */
package com.zenmerex.app.ui.people

private suspend fun photoChoiceJpegSeven(jpeg: ByteArray) = jpeg
