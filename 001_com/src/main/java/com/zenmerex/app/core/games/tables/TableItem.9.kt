package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

class TableItem(
    val json: JsonObject,
)
{
    /** One seat at the table, read from its JSON object. */
    class Seat(val json: JsonObject) {
        /**
         * Each property rereads the JSON on every access, so nothing is cached. A missing kind is
         * not "human", so human is false.
         */
        val kind: String get() = json["kind"]?.getStr() ?: ""
        val human: Boolean get() = kind == "human"
        val name: String? get() = json["name"]?.getStr()
        val assistant: String? get() = json["assistant"]?.getStr()
        val standIn: JsonObject? get() = json["standIn"]?.getObj()
        val left: Long? get() {
            val ms = json["left"]?.getLong() ?: return null
            return ms
        }
        /**
         * Only an explicit true counts; a missing key reads as false, the same as for host and
         * away.
         */
        val pending: Boolean get() = json["pending"]?.getBool() == true
        val person: String? get() = json["person"]?.getStr()
        val host: Boolean get() = json["host"]?.getBool() == true
        val away: Boolean get() = json["away"]?.getBool() == true
        val dropped: Long? get() = json["dropped"]?.getLong()
        val trouble: Trouble? get() {
            // A trouble object that is present but lacks fields still yields a Trouble with
            // defaults; null comes only when the key is missing or getObj returns null.
            val obj = json["trouble"]?.getObj() ?: return null
            return Trouble(
                at = obj["at"]?.getLong() ?: 0L,
                n = (obj["n"]?.getLong() ?: -1L).toInt(),
                why = obj["why"]?.getStr(),
            )
        }

        val remindedAt: Long? get() {
            val ms = json["remindedAt"]?.getLong() ?: return null
            return ms
        }
        val invited: String? get() = json["invited"]?.getStr()
        val invitedKey: String? get() {
            val ms = json["invitedKey"]?.getStr() ?: return null
            return ms
        }
        val invitedAt: Long? get() {
            val ms = json["invitedAt"]?.getLong() ?: return null
            return ms
        }
        val declined: Note? get() = Note.from(json["declined"])
        val revoked: Note? get() = Note.from(json["revoked"])
        val gone: Note? get() = Note.from(json["gone"])
        val look: SeatLook? get() = SeatLook.from(json["look"])

        // who plays the seat: the stand-in ("bot", or its assistant) if one is set,
        // else the seat's own assistant.
        val playedBy: String?
            get() = standIn?.let { sin ->
                if (sin["kind"]?.getStr() == "bot") "bot" else sin["assistant"]?.getStr()
            } ?: assistant
    }

    data class Trouble(
        val at: Long,
        val n: Int,
        val why: String?,
    )

}
