/*
 * Exposes the preview data's read as a suspend (String, Long) callback.
 */
package com.zenmerex.desktop

internal fun previewReadAction(data: FloatingAssistantPreviewData): suspend (String, Long) -> Unit = data::read
