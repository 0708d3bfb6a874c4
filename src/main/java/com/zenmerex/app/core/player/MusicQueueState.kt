package com.zenmerex.app.core.player

/** Состояние музыкальной очереди: элементы, порядок, повтор, перемешивание, загрузка и ошибка. */
data class MusicQueueState(
    val items: List<PlayItem> = emptyList(),
    val order: MusicOrder = MusicOrder.NewestFirst,
    val repeat: MusicRepeat = MusicRepeat.Off,
    val shuffle: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
