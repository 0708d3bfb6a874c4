package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient

/** Открыть лобби стола. */
private suspend fun openLobby(client: HappierClient, table: TableRules.Kind): String =
    TablePlay.lobbyFor(client, table, 0, null)
