package com.zenmerex.app.core.model

/**
 * То, на что отвечают: идентификаторы сообщения, автор, превью
 * и признак собственного сообщения.
 */
data class ReplyRef(
    val id: String?,
    val seq: Long?,
    val localId: String?,
    val author: String,
    val excerpt: String,
    val mine: Boolean,
)
