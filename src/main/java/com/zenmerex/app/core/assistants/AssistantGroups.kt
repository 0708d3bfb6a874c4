package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Группы ассистентов на экране (вкладки) → `settings.zenmerexAssistantsV1`:
 *   groups: [{id,name}]        — порядок групп и их названия
 *   groupOf: {avatarKey: gid}  — к какой группе относится ассистент
 *   collapsedGroups: [gid]     — свёрнутые
 */
object AssistantGroups {
    private const val K = "homeagentAssistantsV1"

    data class Group(val id: String, val name: String)

    /**
     * Вкладка списка ассистентов.
     * All = все, своя (из настроек) = по аватарке ассистента, по машине = по компьютеру сессии.
     */
    data class Tab(val id: String, val title: String, val kind: Kind, val assistants: List<Assistants.Assistant>) {
        /** All — всегда первая; Own — свои группы из настроек; Machine — по компьютеру. */
        enum class Kind { All, Machine, Own }
    }

    const val ALL = "all"
    private const val TAB_ORDER = "tabOrder"

    /**
     * Сохранённый порядок вкладок (непустые id). «Все» (ALL) всегда первая и в порядок
     * не попадает; вкладки, которых в порядке нет, идут в конец.
     */
    fun tabOrder(settings: JsonObject?): List<String> =
        getArr(mine(settings)[TAB_ORDER])?.mapNotNull { getStr(it)?.takeIf(String::isNotBlank) }.orEmpty()

    /** Записывает порядок без «все» и без повторов; пустой порядок удаляется. */
    fun withTabOrder(settings: JsonObject, ids: List<String>): JsonObject = update(settings) { m ->
        val order = ids.filter { it != ALL }.distinct()
        if (order.isEmpty()) m.remove(TAB_ORDER) else m[TAB_ORDER] = JsonArray(order.map(::JsonPrimitive))
    }

    /**
     * Новый порядок вкладок после перетаскивания элемента на позицию [to].
     * «Все» нет в «tabOrder», поэтому и сюда её не пускаем — иначе она съедала бы одно место.
     */
    fun moved(tabs: List<Tab>, id: String, to: Int): List<String> {
        val list = tabs.filter { it.kind != Tab.Kind.All }.map { it.id }.toMutableList()
        val from = list.indexOf(id)
        // An unknown id (or "all") returns the current order unchanged, still without "all".
        if (from < 0) return list
        list.removeAt(from)
        // Bounds are taken after removal, so to = list.size appends at the end and out-of-range
        // targets clamp to the first or last slot.
        list.add(to.coerceIn(0, list.size), id)
        return list
    }

    /**
     * A missing or non-object section reads as empty.
     */
    private fun mine(settings: JsonObject?) =
        get(settings, K) as? JsonObject ?: JsonObject(emptyMap())

    fun groups(settings: JsonObject?): List<Group> =
        getArr(mine(settings)["groups"])?.mapNotNull { e ->
            val id = getStr(get(e, "id"))?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Entries without a non-blank id are skipped. A blank name shows as "Группа".
            Group(id, getStr(get(e, "name"))?.trim().orEmpty().ifBlank { "Группа" })
        }.orEmpty()

    /** groupId ассистента или null (нет / группа удалена). */
    fun groupOf(settings: JsonObject?, key: String): String? {
        val gid = mine(settings)["groupOf"].let { it as? JsonObject }
            ?.get(key)?.let(::getStr) ?: return null
        // Если группа удалена — ассистент автоматически становится безгруппным.
        return gid.takeIf { g -> groups(settings).any { it.id == g } }
    }

    private fun update(settings: JsonObject, block: (MutableMap<String, JsonElement>) -> Unit): JsonObject {
        // Every write stamps "v" = 1 and replaces only this section. Other settings keys pass
        // through unchanged.
        val m = mine(settings).toMutableMap().apply { put("v", JsonPrimitive(1)) }
        block(m)
        return JsonObject(settings.toMutableMap().apply { put(K, JsonObject(m)) })
    }

    private fun groupJson(g: Group) =
        JsonObject(mapOf("id" to JsonPrimitive(g.id), "name" to JsonPrimitive(g.name)))

    fun withGroup(settings: JsonObject, id: String, name: String): JsonObject {
        val n = name.trim().take(40)
        // A blank name or a duplicate id leaves settings untouched. Names are trimmed and capped
        // at 40 characters.
        if (n.isEmpty() || groups(settings).any { it.id == id }) return settings
        return update(settings) { m ->
            m["groups"] = JsonArray(groups(settings).map(::groupJson) + groupJson(Group(id, n)))
        }
    }

    fun withGroupRenamed(settings: JsonObject, id: String, name: String): JsonObject {
        val n = name.trim().take(40)
        if (n.isEmpty() || groups(settings).none { it.id == id }) return settings
        return update(settings) { m ->
            m["groups"] = JsonArray(groups(settings).map { g ->
                groupJson(if (g.id == id) g.copy(name = n) else g)
            })
        }
    }

    /**
     * Also drops the id from pins, collapsed groups and tab order. A collection left empty is
     * removed rather than stored empty.
     */
    fun withoutGroup(settings: JsonObject, id: String): JsonObject = update(settings) { m ->
        m["groups"] = JsonArray(groups(settings).filter { it.id != id }.map(::groupJson))
        val pins = (m["groupOf"] as? JsonObject).orEmpty().toMutableMap()
        pins.entries.removeAll { getStr(it.value) == id }
        if (pins.isEmpty()) m.remove("groupOf") else m["groupOf"] = JsonObject(pins)
        val col = (m["collapsedGroups"] as? JsonArray).orEmpty().filterNot { getStr(it) == id }
        if (col.isEmpty()) m.remove("collapsedGroups") else m["collapsedGroups"] = JsonArray(col)
        val order = (m[TAB_ORDER] as? JsonArray).orEmpty().filterNot { getStr(it) == id }
        if (order.isEmpty()) m.remove(TAB_ORDER) else m[TAB_ORDER] = JsonArray(order)
    }

    fun withAssigned(settings: JsonObject, key: String, groupId: String?): JsonObject = update(settings) { m ->
        val pins = ((m["groupOf"] as? JsonObject).orEmpty()).toMutableMap()
        // Null or a nonexistent group removes the pin instead of storing a dangling id.
        if (groupId == null || groups(settings).none { it.id == groupId }) pins.remove(key) else pins[key] = JsonPrimitive(groupId)
        if (pins.isEmpty()) m.remove("groupOf") else m["groupOf"] = JsonObject(pins)
    }

    /**
     * Вкладки экрана. [machineName] — резолвер имени машины.
     */
    fun tabs(
        assistants: List<Assistants.Assistant>,
        settings: JsonObject?,
        machineName: (String?) -> String,
    ): List<Tab> {
        val all = listOf(Tab(ALL, "Все", Tab.Kind.All, assistants))
        // Assistants without a machineId form their own tab with id "m:". Tabs sort
        // case-insensitively by resolved name.
        val machines = assistants.groupBy { it.session.machineId }.entries
            .sortedBy { machineName(it.key).lowercase() }
            .map { (mid, list) -> Tab("m:${mid.orEmpty()}", machineName(mid), Tab.Kind.Machine, list) }
        // Assistants with no avatar key or no valid group fall under the null key, which no Own
        // tab reads.
        val own = assistants.groupBy { a -> Assistants.avatarKey(a.session)?.let { groupOf(settings, it) } }
        val ownTabs = groups(settings).map { Tab(it.id, it.name, Tab.Kind.Own, own[it.id].orEmpty()) }
        // Порядок вкладок: «Все» первая всегда, остальные — по сохранённому порядку
        // (saved), а в конец всё, чего там нет, — так новая вкладка появляется сразу.
        val saved = tabOrder(settings)
        if (saved.isEmpty()) return all + machines + ownTabs
        val manual = (machines + ownTabs).withIndex()
            .sortedBy { (i, t) -> saved.indexOf(t.id).let { if (it >= 0) it else saved.size + i } }
            .map { it.value }
        return all + manual
    }

    /**
     * Читаемый заголовок вкладки-компьютера: имя из [hostOf], иначе непустой `host`
     * сессии этой машины, иначе «Компьютер не найден».
     */
    fun machineTitle(
        machineId: String?,
        hostOf: (String) -> String?,
        assistants: List<Assistants.Assistant>,
    ): String =
        machineId?.let(hostOf)?.takeIf { it.isNotBlank() }
            ?: assistants.firstNotNullOfOrNull { it.session.host.takeIf { h -> it.session.machineId == machineId && !h.isNullOrBlank() } }
            ?: "Компьютер не найден"

    /**
     * Показывать ли ленту вкладок: если компьютеров больше одного или есть хоть одна
     * своя группа.
     */
    fun showTabs(tabs: List<Tab>): Boolean =
        tabs.count { it.kind == Tab.Kind.Machine } > 1 || tabs.any { it.kind == Tab.Kind.Own }
}
