/*
 * Turns the JSON events of a machine's voice-turn stream into typed Event values, and supplies the
 * Russian wording shown when that machine's voice can't be used. parseEvent reads the integer "i"
 * and the type tag "t", then builds the matching Event. Some fields are required, and the event is
 * dropped (null) without them. Others fall back to empty strings, false or null. unavailable and
 * faceWords map the same reason codes to a spoken line and a shorter headline, and treat any
 * unknown or null code as the machine being offline.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Parsing of a machine's voice-turn events and the wording shown when its voice is unavailable. */
object MachineTalk {

    /** Where in the machine's voice turn we are. */
    enum class Phase { Connecting, Listening, Hearing, Thinking, Speaking, Unavailable, Ended }

    /** One parsed event of the machine's voice-turn stream (`{"i":N,"t":…}`). */
    sealed interface Event {
        /**
         * Every event carries the stream's "i" value, and parseEvent returns null for any event
         * that lacks it.
         */
        val index: Int
        /**
         * parseEvent only ever builds this with Listening, Hearing, Thinking or Speaking, and
         * drops any other "state" string.
         */
        data class State(override val index: Int, val phase: Phase) : Event
        /**
         * mine is null when the JSON has no integer "mine".
         */
        data class User(override val index: Int, val text: String, val mine: Int? = null) : Event
        /** Text sent from another device, with its number [n]. */
        data class Other(override val index: Int, val n: Int, val text: String) : Event
        /**
         * line is already formatted by MachineModels.heardLine, from "name" (or "model" when
         * "name" is absent), "sinceMs", "ms" and "fellBack".
         */
        data class Heard(override val index: Int, val line: String) : Event
        /**
         * A missing "key" or "text" becomes an empty string rather than dropping the event.
         */
        data class Answer(override val index: Int, val key: String, val text: String) : Event
        /**
         * pcm and rate come from the decoded "audio" WAV. filler is true only when "filler" is
         * JSON true, so a missing value counts as false.
         */
        data class Say(override val index: Int, val pcm: ShortArray, val rate: Int, val filler: Boolean) : Event
        data class Stop(override val index: Int) : Event
        data class Notice(override val index: Int, val text: String) : Event
        /** End-of-turn voice metrics line. */
        data class Voice(override val index: Int, val line: String) : Event
        /** Load the screen with this [id]. */
        data class Screen(override val index: Int, val id: String) : Event
        /**
         * Needs nothing but "i" and the tag.
         */
        data class End(override val index: Int) : Event
    }

    /** Parse one event of the voice-turn stream; null for unknown or incomplete events. */
    fun parseEvent(e: JsonElement?): Event? {
        // The Long is narrowed with toInt, so a value beyond Int range wraps, e.g. 4294967297
        // becomes 1.
        val i = getLong(get(e, "i"))?.toInt() ?: return null
        // A missing "t" makes the whole call return null, and so does an unknown tag, through the
        // else branch.
        return when (getStr(get(e, "t")) ?: return null) {
            "state" -> when (getStr(get(e, "state"))) {
                "listening" -> Event.State(i, Phase.Listening)
                "hearing" -> Event.State(i, Phase.Hearing)
                "thinking" -> Event.State(i, Phase.Thinking)
                "speaking" -> Event.State(i, Phase.Speaking)
                else -> null
            }
            "user" -> getStr(get(e, "text"))?.let { Event.User(i, it, getLong(get(e, "mine"))?.toInt()) }
            "other" -> {
                // This return null leaves parseEvent itself, so an "other" event without text
                // yields no event at all.
                val t = getStr(get(e, "text")) ?: return null
                // "n" is required as well; text alone is not enough.
                val n = getLong(get(e, "n"))?.toInt() ?: return null
                // Both fields are present here.
                Event.Other(i, n, t)
            }
            "heard" -> Event.Heard(
                i,
                MachineModels.heardLine(
                    getStr(get(e, "name")) ?: getStr(get(e, "model")),
                    getLong(get(e, "sinceMs")),
                    getLong(get(e, "ms")),
                    getBool(get(e, "fellBack")) == true,
                ),
            )
            "answer" -> Event.Answer(i, getStr(get(e, "key")).orEmpty(), getStr(get(e, "text")).orEmpty())
            "say" -> {
                // Audio is required. The string goes through B64.dec and then ImaAdpcm.decodeWav.
                val wav = getStr(get(e, "audio")) ?: return null
                // If decodeWav gives null, the let is skipped and the event is dropped.
                ImaAdpcm.decodeWav(B64.dec(wav))?.let { pcm ->
                    Event.Say(i, pcm.samples, pcm.rate, getBool(get(e, "filler")) == true)
                }
            }
            "stop" -> Event.Stop(i)
            "notice" -> getStr(get(e, "text"))?.let { Event.Notice(i, it) }
            "voice" -> Event.Voice(
                i,
                MachineModels.metricsLine(
                    getStr(get(e, "name")) ?: getStr(get(e, "model")),
                    getLong(get(e, "firstMs")),
                    (get(e, "rtf") as? JsonPrimitive)?.let(MachineModels::number),
                ),
            )
            "screen" -> getStr(get(e, "id"))?.let { Event.Screen(i, it) }
            "end" -> Event.End(i)
            else -> null
        }
    }

    /** The line said when this machine's voice is unavailable. [code] is the reason
     *  ("no_stt" | "no_tts" | "old_node" | "no_chat"); anything else means the machine is offline. */
    fun unavailable(code: String?, machine: String): String = when (code) {
        "no_stt" -> "Голос недоступен: на компьютере «$machine» не включено распознавание речи. " +
            "Включите его кнопкой ниже; модуль ставится в «Настройки → Компьютеры → $machine → Голос и распознавание»."
        "no_tts" -> "Голос недоступен: озвучка на компьютере «$machine» не готова. " +
            "Включите её кнопкой ниже; модуль ставится в «Настройки → Компьютеры → $machine → Голос и распознавание»."
        "old_node" -> "Голос недоступен: на компьютере «$machine» старая версия ZenmeRex — " +
            "обновите её, разговор появится с новой."
        "no_chat" -> "Голос недоступен: компьютер «$machine» не открыл этот чат."
        else -> "Голос сейчас недоступен: компьютер «$machine» не на связи. " +
            "Разговор работает, когда он включён."
    }

    /** The face's headline when this machine's voice is unavailable. */
    fun faceWords(code: String?, machine: String): String = when (code) {
        "no_stt" -> "Чтобы говорить голосом, включите распознавание речи на компьютере «$machine»"
        "no_tts" -> "Чтобы ассистент отвечал голосом, включите озвучку на компьютере «$machine»"
        "old_node" -> "Чтобы говорить голосом, обновите ZenmeRex на компьютере «$machine»"
        "no_chat" -> "Компьютер «$machine» не открыл этот чат — попробуйте позже"
        else -> "Компьютер «$machine» не на связи — включите его, и можно говорить"
    }
}
