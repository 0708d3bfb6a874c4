/*
 * Requests a timer move for the current turn and, if the table refuses it, explains why in a
 * notice.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/** Ход по таймеру; при отказе — короткое замечание. */
private suspend fun timerMoveNotice(client: HappierClient, id: String, view: TableView, notice: MutableState<String?>) {
    (runCatching { TablePlay.timerMove(client, id, view.turn!!) }.getOrNull() as? TableItem.Change.Refused)?.let {
        // Only a Refused result sets the notice. A thrown error, including a null turn, yields
        // nothing. too_soon gets its own text, and other codes go through tableRefusal.
        notice.value = if (it.code == "too_soon") "По таймеру — через полминуты после начала хода" else tableRefusal(it.code)
    }
}
