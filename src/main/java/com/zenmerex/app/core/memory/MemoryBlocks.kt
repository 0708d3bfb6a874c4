package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import kotlinx.serialization.json.JsonElement

/**
 * The entity blocks on the computer: what is in a block and who reads it.
 */
object MemoryBlocks {

    const val LIST_RPC = "zenmerex.memory.blocks"
    const val CREATE_RPC = "zenmerex.memory.block.create"
    const val UPDATE_RPC = "zenmerex.memory.block.update"
    const val SHARE_RPC = "zenmerex.memory.block.share"

    /** The name the person-world is shown under. */
    const val FIRST_NAME = "Мой коннектом"

    /** The older name of the person-world — still recognized as one. */
    const val LEGACY_NAME = "Наш мир"

    /** The areas every block has. */
    val BASE_AREAS = listOf("личное", "работа", "дом", "люди")

    /** The sensitive areas. */
    val SENSITIVE_AREAS = listOf("здоровье", "деньги", "отношения", "где человек")

    /** What a folder without its own grant can open. */
    val DEFAULT_OPEN: List<String> = BASE_AREAS

    const val AREAS_RPC = "zenmerex.memory.areas"
    const val AREA_PREVIEW_RPC = "zenmerex.memory.area.preview"
    const val AREA_SAVE_RPC = "zenmerex.memory.area.save"
    const val AREA_DELETE_RPC = "zenmerex.memory.area.delete"
    const val ABOUT = "about"
    const val AREA_MEMBERS_RPC = "zenmerex.memory.area.members"
    const val AREA_LIGHT_RPC = "zenmerex.memory.area.light"

    /**
     * Both the current and the legacy name count, compared after norm.
     */
    fun isPersonWorldName(name: String): Boolean {
        val n = norm(name)
        return n == norm(FIRST_NAME) || n == norm(LEGACY_NAME)
    }

    /**
     * Trims, lowercases, folds ё into е and collapses whitespace runs to one space, so "  наш
     * мир " still matches LEGACY_NAME.
     */
    private fun norm(s: String) = s.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")

    /** A block of entities on one machine and the folders that read it. */
    data class Block(
        val machineId: String, val id: String, val name: String, val readers: List<String>, val entities: Int,
        val auto: Boolean = false,
        /** Per-folder grants: folder name → areas opened to it. */
        val access: Map<String, List<String>> = emptyMap(),
        /** All areas of this block. */
        val areas: List<String> = BASE_AREAS + SENSITIVE_AREAS,
        /** The sensitive areas of this block. */
        val sensitive: List<String> = SENSITIVE_AREAS,
        /** The block's own areas: id and name. */
        val own: List<OwnArea> = emptyList(),
    ) {
        /** Unique across machines: the machine id plus the block id. */
        val key get() = "$machineId/block:$id"
        /** Auto-seeded or named as the person-world. */
        val personsWorld: Boolean get() = auto || isPersonWorldName(name)
        /** The person-world always shows under [FIRST_NAME]. */
        val title get() = if (isPersonWorldName(name)) FIRST_NAME else name

        /**
         * With an owner's name the person-world wears that name; any other block keeps its own.
         * Without one the plain [title] is used.
         */
        fun titleFor(ownerName: String?): String = when {
            // A blank owner name counts as none, so the title is used rather than an empty string.
            ownerName.isNullOrBlank() -> title
            // personsWorld also covers auto blocks, so an auto block under any name takes the
            // owner's name.
            personsWorld -> ownerName
            else -> name
        }

        /** Whether the folder with this key reads the block. */
        fun readBy(key: String) = key.substringBeforeLast('/') == machineId &&
            readers.contains(key.substringAfterLast('/'))

        /** The settings write-set: [on] plus the current readers whose folders were not [shown]. */
        fun readersWith(on: Set<String>, shown: Set<String>): List<String> =
            (on + readers.map { "$machineId/$it" }.filter { it !in shown }).toList()

        /** Areas open to the folder [key]; [DEFAULT_OPEN] when [access] has no entry for it. */
        fun openTo(key: String): List<String> = access[key.substringAfterLast('/')] ?: DEFAULT_OPEN
    }

    /**
     * Only "где человек" gets a different display title, and the stored area id stays unchanged.
     */
    fun areaTitle(area: String) = if (area == "где человек") "где вы" else area

    /**
     * What a folder can open, in words; the block's [own] areas count by name.
     */
    fun openWords(
        open: List<String>, all: List<String>,
        sensitive: List<String> = SENSITIVE_AREAS, own: List<OwnArea> = emptyList(),
    ): String {
        // Own areas are split off by id: ready keeps the plain area ids, and mine holds the
        // display names of the own areas that are open.
        val ready = open.filter { a -> own.none { it.id == a } }
        val mine = own.filter { it.id in open }.map(OwnArea::name)
        return when {
            // Checked first, so an empty grant never reads as "sees all" when all and own are both
            // empty too.
            open.isEmpty() -> "ничего не видит"
            // "Sees all" needs every area in all plus every own area. For example, with all = 8
            // areas, open = those 8 and own = 1 area not opened, the result falls through to the
            // listed form.
            all.all { it in ready } && mine.size == own.size -> "видит всё"
            // This holds only when the open set is exactly the non-sensitive areas and no own area
            // is open. One extra or missing area gives the list instead.
            all.filter { it !in sensitive }.toSet() == ready.toSet() && mine.isEmpty() -> "видит всё, кроме чувствительного"
            else -> "видит: " + (ready.sortedBy { all.indexOf(it) }.map { areaTitle(it) } + mine).joinToString(", ")
        }
    }

    /** Block keys carry "/block:". */
    fun isBlockKey(key: String) = "/block:" in key

    /**
     * Returns null without an "id". Every other missing field gets a default, and empty "areas" or
     * "sensitive" arrays fall back to the defaults as if absent.
     */
    internal fun blockOf(machineId: String, o: JsonElement?): Block? {
        val id = o["id"].str ?: return null
        return Block(
            machineId, id,
            name = o["name"].str ?: FIRST_NAME,
            readers = o["readers"].arr?.mapNotNull { it.str } ?: emptyList(),
            entities = o["entities"].long?.toInt() ?: 0,
            auto = o["auto"].bool == true,
            access = o["access"].obj?.mapNotNull { (folder, open) ->
                open.arr?.let { folder to it.mapNotNull { a -> a.str } }
            }?.toMap() ?: emptyMap(),
            areas = o["areas"].arr?.mapNotNull { it.str }?.takeIf { it.isNotEmpty() } ?: (BASE_AREAS + SENSITIVE_AREAS),
            sensitive = o["sensitive"].arr?.mapNotNull { it.str }?.takeIf { it.isNotEmpty() } ?: SENSITIVE_AREAS,
            own = o["own"].arr?.mapNotNull { a ->
                val areaId = a["id"].str ?: return@mapNotNull null
                // An own area with no name is shown under its id.
                OwnArea(areaId, a["name"].str ?: areaId)
            } ?: emptyList(),
        )
    }

    /** Whether an error stays hidden from the user: the machine is not active or lacks the call. */
    fun silent(machine: MachineInfo?, e: Throwable) =
        machine?.active != true || MachineRetry.lacks(e)

    /** The blocks on the machine. */
    suspend fun list(client: HappierClient, machineId: String): List<Block> {
        val o = Connectome.call(client, machineId, LIST_RPC, emptyMap())
        // Entries without an id are dropped rather than failing the whole list.
        return o["blocks"].arr?.mapNotNull { blockOf(machineId, it) } ?: emptyList()
    }

    /** Creates a block named [name]. */
    suspend fun create(client: HappierClient, machineId: String, name: String): Block =
        blockOf(machineId, Connectome.call(client, machineId, CREATE_RPC, mapOf("name" to name))["block"])
            ?: throw Connectome.Failed("компьютер ответил непонятно")

    /**
     * Whom the block opens to. The write-set goes whole.
     */
    suspend fun setReaders(client: HappierClient, machineId: String, id: String, keys: List<String>): Block =
        blockOf(machineId, Connectome.call(client, machineId, UPDATE_RPC, mapOf("id" to id, "readers" to keys))["block"])
            ?: throw Connectome.Failed("компьютер ответил непонятно")

    // -- areas ------------------------------------------------------------

    /**
     * One part of an area's recipe as it comes from the computer.
     */
    sealed interface Part {
        data class Ready(val area: String) : Part
        data class Query(val text: String, val islands: List<String> = emptyList()) : Part
        data class Lens(val islands: List<String>, val lens: String = "about") : Part
        data class Theme(val themes: List<String>, val names: List<String> = emptyList()) : Part
    }

    /** The lens keys. */
    val LENSES = listOf("about", "who", "project", "when", "source")

    /**
     * Any unlisted lens, "about" included, shows as "О чём".
     */
    fun lensTitle(lens: String) = when (lens) {
        "who" -> "О ком"
        "project" -> "Проект"
        "when" -> "Когда"
        "source" -> "Откуда"
        else -> "О чём"
    }

    /** The island in words: its source, or up to three of its names. */
    fun islandWords(i: Island, assistantName: (String) -> String? = { null }): String = when {
        // An island from an assistant: its current name if known, else the stored one.
        i.id.startsWith("is-src-as-") -> assistantName(i.id.removePrefix("is-src-as-"))?.let { "от ассистента $it" }
            ?: "от ассистента «${i.names.firstOrNull() ?: "?"}»"
        // An island from another source.
        i.id.startsWith("is-src-") -> if (i.names.isEmpty()) "из архива" else "из ${i.names.first()}"
        else -> i.names.take(3).joinToString(", ").ifBlank { "без названия" }
    }

    data class OwnArea(val id: String, val name: String)

    data class Island(val id: String, val size: Int, val names: List<String>)
    data class Area(val id: String, val name: String, val parts: List<Part>)
    data class Areas(
        val areas: List<Area>,
        val ready: List<String>,
        val islands: List<Island>,
        /** Islands per lens; keys are [LENSES]. */
        val lenses: Map<String, List<Island>> = mapOf("about" to islands),
    )
    data class Preview(val count: Int, val islands: List<Island>)

    private fun islandOf(o: JsonElement?): Island? {
        val id = o["id"].str ?: return null
        return Island(
            id,
            o["size"].long?.toInt() ?: 0,
            o["names"].arr?.mapNotNull { it.str } ?: emptyList(),
        )
    }

    /**
     * Lens and theme parts with no island or theme ids are dropped. Theme names are never read
     * here, so a parsed Theme always has empty names and partWords shows its count.
     */
    private fun partOf(o: JsonElement): Part? = when (o["kind"].str) {
        "area" -> o["area"].str?.let { Part.Ready(it) }
        "lens" -> o["islands"].arr?.mapNotNull { it.str }?.takeIf { it.isNotEmpty() }
            ?.let { Part.Lens(it, o["lens"].str ?: "about") }
        "query" -> o["text"].str?.let { t -> Part.Query(t, o["islands"].arr?.mapNotNull { it.str } ?: emptyList()) }
        "theme" -> o["themes"].arr?.mapNotNull { it.str }?.takeIf { it.isNotEmpty() }?.let { Part.Theme(it) }
        // An unknown kind is skipped.
        else -> null
    }

    /**
     * Theme names are not sent back, and a Lens always carries its lens key even when it is
     * "about".
     */
    private fun partJson(p: Part) = when (p) {
        is Part.Ready -> mapOf("kind" to "area", "area" to p.area)
        is Part.Lens  -> mapOf("kind" to "lens", "lens" to p.lens, "islands" to p.islands)
        is Part.Query -> buildMap<String, Any> {
            put("kind", "query"); put("text", p.text)
            // An empty island list is left out rather than sent as an empty array.
            if (p.islands.isNotEmpty()) put("islands", p.islands)
        }
        is Part.Theme -> mapOf("kind" to "theme", "themes" to p.themes)
    }

    /**
     * Areas without an id or a name are skipped. An empty "ready" falls back to all default areas,
     * as in blockOf.
     */
    internal fun areasOf(r: JsonElement?) = Areas(
        areas = r["areas"].arr?.mapNotNull { a ->
            val id = a["id"].str ?: return@mapNotNull null
            val name = a["name"].str ?: return@mapNotNull null
            Area(id, name, a["parts"].arr?.mapNotNull { partOf(it) } ?: emptyList())
        } ?: emptyList(),
        ready = r["ready"].arr?.mapNotNull { it.str }?.takeIf { it.isNotEmpty() }
            ?: (BASE_AREAS + SENSITIVE_AREAS),
        islands = r["lens"]["islands"].arr?.mapNotNull { islandOf(it) } ?: emptyList(),
        // Without "lenses" the single lens answer becomes the "about" lens.
        lenses = r["lenses"].obj?.mapValues { (_, v) ->
            v["islands"].arr?.mapNotNull { islandOf(it) } ?: emptyList()
        } ?: mapOf("about" to (r["lens"]["islands"].arr?.mapNotNull { islandOf(it) } ?: emptyList())),
    )

    /** The block's areas, ready areas and islands in one call. */
    suspend fun areas(client: HappierClient, machineId: String, blockId: String): Areas =
        areasOf(Connectome.call(client, machineId, AREAS_RPC, mapOf("block" to blockId)))

    /** Count and islands for a query; null when the query has no meaning for the machine. */
    suspend fun preview(client: HappierClient, machineId: String, blockId: String, query: String): Preview? {
        // The reply is read here rather than through Connectome.call, so the "no_meaning" error
        // can become null instead of an exception.
        val r = client.machineRpc(machineId, AREA_PREVIEW_RPC, jsonOf("block" to blockId, "query" to query), 30_000)
        if (r["ok"].bool == true) return Preview(
            r["count"].long?.toInt() ?: 0,
            r["islands"].arr?.mapNotNull { islandOf(it) } ?: emptyList(),
        )
        // The query has no meaning for the machine. This is not a failure, so the caller gets
        // null.
        if (r["error"].str == "no_meaning") return null
        throw Connectome.Failed(Connectome.errorText(r["error"].str, null))
    }

    /** Create (id null) or redefine — returns the updated areas. */
    suspend fun saveArea(client: HappierClient, machineId: String, blockId: String, id: String?, name: String, parts: List<Part>): Areas {
        // A null id asks the machine to create the area. A non-null id redefines that area.
        val r = client.machineRpc(machineId, AREA_SAVE_RPC, jsonOf(
                "block" to blockId, "id" to id, "name" to name,
                "parts" to parts.map { partJson(it) },
            ), 60_000)
        // The "name" error becomes NameTaken so its message can be shown as is. Any other error,
        // or a missing ok, becomes Failed.
        if (r["ok"].bool != true) throw if (r["error"].str == "name") NameTaken()
            else Connectome.Failed(Connectome.errorText(r["error"].str, null))
        // The save reply carries the whole areas answer and is parsed like the AREAS_RPC reply.
        return areasOf(r)
    }

    suspend fun deleteArea(client: HappierClient, machineId: String, blockId: String, id: String): Areas =
        areasOf(Connectome.call(client, machineId, AREA_DELETE_RPC, mapOf("block" to blockId, "id" to id)))

    /** An area with that name already exists. */
    class NameTaken : Exception("Такое название уже есть — придумайте другое")

    /**
     * The engrams inside an area. A block key asks the block's area; any other key asks by the
     * [recipe] if given, else by the area.
     */
    suspend fun members(client: HappierClient, machineId: String, key: String, area: String, recipe: List<Part>? = null): Set<String> {
        // A key like "m1/block:b7" asks block "b7". Other keys send the key with either the recipe
        // parts or the area name, never both.
        val o = if (isBlockKey(key)) Connectome.call(
            client, machineId, AREA_MEMBERS_RPC,
            mapOf("block" to key.substringAfter("/block:"), "area" to area),
        ) else Connectome.call(
            client, machineId, AREA_LIGHT_RPC,
            mapOf("key" to key) + if (recipe != null)
                mapOf("parts" to recipe.map { partJson(it) })
            else mapOf("area" to area),
        )
        // Duplicate engram ids collapse into the set, and a reply without "engrams" gives an empty
        // set.
        return o["engrams"].arr?.mapNotNull { it.str }?.toSet() ?: emptySet()
    }

    /** A part of a recipe in words. */
    fun partWords(p: Part): String = when (p) {
        is Part.Ready -> "Тема «${areaTitle(p.area)}»"
        is Part.Lens  -> "Островки «${lensTitle(p.lens)}»: ${p.islands.size}"
        is Part.Query -> "По смыслу: «${p.text}»" +
            if (p.islands.isNotEmpty()) " · островков: ${p.islands.size}" else ""
        is Part.Theme -> if (p.names.isNotEmpty()) "Острова карты: " + p.names.joinToString(", ") { "«$it»" }
            else "Острова карты: ${p.themes.size}"
    }

    // -- folder access -----------------------------------------

    /**
     * What one folder can open in this block. null resets the folder's grant.
     */
    suspend fun setOpen(
        client: HappierClient,
        machineId: String,
        id: String,
        key: String,
        open: List<String>?,
    ): Block = blockOf(machineId, Connectome.call(
        client, machineId, UPDATE_RPC,
        mapOf("id" to id, "access" to mapOf(key to open?.let { mapOf("open" to it) })),
    )["block"]) ?: throw Connectome.Failed("компьютер ответил непонятно")

    suspend fun rename(client: HappierClient, machineId: String, id: String, name: String): Block = blockOf(
        machineId,
        Connectome.call(client, machineId, UPDATE_RPC, mapOf("id" to id, "name" to name))["block"],
    ) ?: throw Connectome.Failed("компьютер ответил непонятно")

    /**
     * What sharing the entity would need, checked on the machine without sharing.
     */
    suspend fun needs(client: HappierClient, machineId: String, assistantKey: String, entityId: String): List<String> {
        // "check" true asks the same share call to report what it would need without sharing.
        val o = Connectome.call(
            client, machineId, SHARE_RPC,
            mapOf("key" to assistantKey, "id" to entityId, "check" to true),
        )
        return o["needs"].arr?.mapNotNull { it.str } ?: emptyList()
    }

    /** The outcome of sharing an entity into a block. */
    sealed interface Shared {
        /**
         * editId and summary may be empty strings when the reply lacks them.
         */
        data class Done(val editId: String, val summary: String) : Shared
        /** Sensitive areas the share would reach; pass them as confirm to go on. */
        data class Sensitive(val areas: List<String>) : Shared
    }

    /**
     * Call again with confirm set to the areas from Shared.Sensitive to go past the sensitive
     * check.
     */
    suspend fun share(
        client: HappierClient, machineId: String, blockId: String,
        assistantKey: String, entityId: String, confirm: List<String> = emptyList(),
    ): Shared {
        val r = client.machineRpc(
            machineId, SHARE_RPC,
            jsonOf("block" to blockId, "key" to assistantKey, "id" to entityId, "confirm" to confirm),
            30_000,
        )
        // Checked before ok, so a sensitive reply becomes Sensitive whatever else it carries. Its
        // area list can be empty.
        if (r["error"].str == "sensitive")
            return Shared.Sensitive(r["areas"].arr?.mapNotNull { it.str } ?: emptyList())
        // An ok reply without "edit" is not Done and falls through to the throw. A missing edit id
        // or summary becomes an empty string.
        if (r["ok"].bool == true && r["edit"] != null) return Shared.Done(
            r["edit"]["id"].str ?: "", r["edit"]["summary"].str ?: "",
        )
        throw Connectome.Failed(Connectome.errorText(r["error"].str))
    }
}
