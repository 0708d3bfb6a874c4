package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.MessageRef

/**
 * SharedMediaEntry — запись общей медиа-ленты чата.
 */
data class SharedMediaEntry(
    val id: String,
    val messageKey: String,
    val message: MessageRef,
    val at: Long,
    val seq: Long,
    val tab: SharedMediaTab,
    val name: String,
    val caption: String,
    val attachment: AttachmentDescriptor? = null,
    val url: String? = null,
    val durationMs: Long? = null,
    val video: Boolean = false,
    val mine: Boolean = false,
) {
    // Расширение файла вложения в нижнем регистре; пустая строка, если вложения нет
    val format: String get() = attachment?.let { FileNames.withExtension(it.name, it.mimeType).substringAfterLast('.', "").lowercase() }.orEmpty()
}
