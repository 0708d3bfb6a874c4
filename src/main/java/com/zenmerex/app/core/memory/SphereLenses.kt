/*
 * Builds and reads lens views of a machine's memory, where each view groups engram ids into named
 * islands plus a leftover rest list. view sends the lens RPC through Connectome.call and turns the
 * reply's view object into a View with parseView. share sends one island's engrams to the host and
 * reads back a summary of the assembled batch. sceneLens turns views that were already fetched
 * into scene JSON, masking island names through islandName. No state is kept between calls.
 */
package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Линзы сфер: разные способы разложить память машины на острова.
 */
object SphereLenses {
    const val RPC = "zenmerex.memory.lens"
    const val SHARE_RPC = "zenmerex.memory.island.share"

    enum class Lens(val wire: String, val title: String, val hint: String) {
        About("about", "О чём", "Острова по смыслу, как их собрала память"),
        Who("who", "О ком", "Вокруг людей из ваших карточек"),
        Project("project", "Проект", "Вокруг проектов"),
        When("when", "Когда", "По месяцам — когда это было впервые"),
        Source("source", "Откуда", "Из разговоров, из архива, от другого ассистента"),
        Query("query", "Свой запрос", "Вокруг смысла ваших слов: «домашнее», «всё про железо»");

        companion object {
            /**
             * Null or unknown wire names fall back to About, so a reply with a missing or new lens
             * still parses.
             */
            fun of(wire: String?): Lens = entries.firstOrNull { it.wire == wire } ?: About
        }
    }

    data class Island(val id: String, val name: String, val engrams: List<String>, val sensitive: List<String> = emptyList())
    data class View(val lens: Lens, val islands: List<Island>, val rest: List<String>)
    data class Shared(val batch: String, val facts: Int, val entities: Int, val edit: String)

    /** Разбор ответа линзы. */
    fun parseView(o: JsonElement?): View? {
        val lens = Lens.of(getStr(get(o, "lens")))
        val islands = (getArr(get(o, "islands")) ?: emptyList()).mapNotNull { i ->
            val id = getStr(get(i, "id")) ?: return@mapNotNull null
            Island(
                id,
                getStr(get(i, "name")) ?: "",
                (getArr(get(i, "engrams")) ?: emptyList()).mapNotNull { getStr(it) },
                (getArr(get(i, "sensitive")) ?: emptyList()).mapNotNull { getStr(it) },
            )
        }
        val rest = (getArr(get(o, "rest")) ?: emptyList()).mapNotNull { getStr(it) }
        return View(lens, islands, rest)
    }

    /** Собрать сферу на линзу. Запрос уходит только для линзы Query. */
    suspend fun view(client: HappierClient, machineId: String, key: String, lens: Lens, query: String? = null): View {
        // Only the Query lens carries the user's text; for every other lens the query key is sent
        // as null.
        val o = Connectome.call(client, machineId, RPC, mapOf("key" to key, "lens" to lens.wire, "query" to if (lens == Lens.Query) query else null))
        return parseView(get(o, "view")) ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    /** Отправить энграммы острова хосту; в ответ приходит описание собранного батча. */
    suspend fun share(client: HappierClient, machineId: String, key: String, engrams: List<String>): Shared {
        // Sharing goes straight to machineRpc with its own RPC name and a 120000 ms timeout, not
        // through Connectome.call.
        val r = client.machineRpc(machineId, SHARE_RPC, jsonOf("key" to key, "engrams" to engrams), 120_000L)
        // Anything but an explicit true in ok counts as failure; the reply's message is preferred,
        // else the error code is turned into text by Connectome.errorText.
        if (getBool(get(r, "ok")) != true) {
            throw Connectome.Failed(getStr(get(r, "message")) ?: Connectome.errorText(getStr(get(r, "error"))))
        }
        val b = get(r, "batch")
        // Missing batch fields default to an empty string or 0, and the facts and entities counts
        // are narrowed from Long to Int.
        return Shared(getStr(get(b, "id")) ?: "", getLong(get(b, "facts"))?.toInt() ?: 0, getLong(get(b, "entities"))?.toInt() ?: 0, getStr(get(b, "edit")) ?: "")
    }

    /**
     * Сцена для линзы. Для About сцены нет (JsonNull).
     * [opened] — какие чувствительные scope открыты в этом чтении.
     */
    fun sceneLens(lens: Lens, views: Map<String, View>, opened: Set<String>): JsonElement {
        if (lens == Lens.About) return JsonNull
        return jsonOf(
            "lens" to lens.wire,
            "spheres" to views.mapValues { (_, v) ->
                jsonOf(
                    "islands" to v.islands.map { jsonOf("id" to it.id, "name" to islandName(it, opened), "engrams" to it.engrams) },
                    "rest" to v.rest,
                )
            },
        )
    }

    /** Имя острова, или маска "Скрыто", если открыты не все его чувствительные scope. */
    fun islandName(i: Island, opened: Set<String>): String =
        if (i.sensitive.isEmpty() || i.sensitive.all { it in opened }) i.name else "Скрыто"
}
