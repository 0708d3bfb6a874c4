package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tables.TableStart

/** Старт стола с выбранными местами, опциями, колодой и чатом. */
private suspend fun startTable(client: HappierClient, start: TableStart): String =
    TablePlay.begin(
        client,
        start.kind,
        start.seats,
        start.options,
        start.deck,
        start.chat,
        start.waiting,
    )
