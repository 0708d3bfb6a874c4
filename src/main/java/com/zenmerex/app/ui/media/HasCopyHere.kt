package com.zenmerex.app.ui.media

import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem

/** Есть ли копия файла на устройстве; при ошибке проверки считаем, что есть. */
fun hasCopyHere(item: PlayItem): Boolean =
    try { NowPlaying.hasCopy(item) } catch (_: Throwable) { true }
