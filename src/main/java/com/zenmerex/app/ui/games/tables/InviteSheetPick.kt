package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.Picked

/** Seats each picked row into its free place: an assistant is seated directly, a person
 *  is invited. Failures are reported row by row through [onFailed]. */
internal suspend fun inviteSheetPick(
    picked: List<Picked>, free: List<Int>, client: HappierClient,
    v: TableView, onFailed: (String) -> Unit,
) {
    // People are resolved by id from a freshly fetched friends list; null when fetching failed.
    val people = if (picked.any { it.person != null }) runCatching { client.friends() }.getOrNull() else emptyList()
    // zip stops at the shorter list, so picked rows beyond the free seats are skipped. Each row
    // runs in its own runCatching, so one failure never stops the rest.
    picked.zip(free).forEach { (p, seat) ->
        runCatching {
            val a = p.assistant
            if (a != null) {
                val json = assistantSeat(client, a) ?: error("${a.name} не может сесть за стол: ассистент не на компьютере")
                // An open invitation on the seat is revoked before seating the assistant.
                if (v.seat(seat).invited != null) TablePlay.revoke(client, v.table.id, seat)
                val r = TablePlay.seatAssistant(client, v.table.id, seat, json, a.session.id)
                // A refused seating is turned into a failure so that it reaches onFailed.
                if (r is TableItem.Change.Refused) error("${a.name} уже за столом")
                // Ends only this row's block and skips the person path below.
                return@runCatching
            }
            // Null only when the friends fetch failed.
            val known = people ?: error("Не получилось позвать ${p.title} — проверьте связь")
            val person = known.firstOrNull { it.id == p.person?.id }
                ?: error("${p.title} пока не в друзьях — позовите по ссылке")
            // An invitation held by someone else is revoked before inviting this person.
            if (v.seat(seat).invited != null && v.seat(seat).invited != person.id) TablePlay.revoke(client, v.table.id, seat)
            TablePlay.invite(client, v.table.id, seat, person)
        }.onFailure { onFailed(it.message ?: "Не получилось позвать ${p.title}") }
    }
}
