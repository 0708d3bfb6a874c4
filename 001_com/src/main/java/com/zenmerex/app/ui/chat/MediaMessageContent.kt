package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.dp

private val PadH = 14.dp
private val PadTop = 8.dp
private val PadBottom = 6.dp
private val MetaGap = 10.dp
private val PhotoMax = 300.dp
private val AnswerPhotoMax = 440.dp

// Фиксированная ширина карточки вложения.
private val AttachWidth = 252.dp
/**
 * Sums to 78dp (10 + 44 + 10 + PadH 14), so changing PadH also moves the file text.
 */
private val FileInset = 10.dp + 44.dp + 10.dp + PadH       // отступ под иконку и паддинги

private val SavedMarkWidth = 14.dp

// Медиа-вложения: фото, видео и кружок.
val BubbleAttachment.overText: Boolean
    get() = this is BubbleAttachment.Photos || this is BubbleAttachment.Video || this is BubbleAttachment.Round
