package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient

/** Старт партии против ассистента за выбранную сторону. */
private suspend fun beginGame(
    client: HappierClient,
    kind: GameKind,
    assistant: GamePlayer,
    side: Side,
): String = GamePlay.begin(client, kind, assistant, side)
