/*
 * Loads and edits the assistant's memory on a remote machine over three RPCs, and turns the
 * replies into data for the screen. load sends the overview RPC, checks the reply's ok flag, and
 * passes the overview object to parse, which builds an Overview from the JSON. answer and edit
 * send the confirm and edit RPCs and only check ok. On any failure the code throws Failed with a
 * readable message from errorText. The object keeps no mutable state, so calls may happen in any
 * order.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement

/** Данные экрана «Память» помощника и RPC к компьютеру. */
object AssistantMemoryOverview {
    /**
     * These method names are passed unchanged to machineRpc, so the machine side must use exactly
     * the same strings.
     */
    const val OVERVIEW_RPC = "zenmerex.memory.overview"
    const val CONFIRM_RPC = "zenmerex.memory.confirm"
    const val EDIT_RPC = "zenmerex.memory.fact.edit"

    /**
     * When a key is missing, text, type, topic and by become empty strings, while saidBy,
     * validFrom and both source fields stay null.
     */
    data class Fact(
        val id: String,
        val text: String,
        val type: String,
        val topic: String,
        val by: String,
        val saidBy: String?,
        val validFrom: String?,
        val areas: List<String>,
        val sourceRef: String?,
        val sourceQuote: String?,
        val imported: Boolean,
        val confirmed: Boolean,
    )

    data class Question(
        val id: String,
        val kind: String,
        val text: String,
        val proposed: String,
        val sourceQuote: String?,
    )

    data class WorldLine(val id: String, val line: String, val confirmed: Boolean)
    data class Summary(val target: String, val text: String, val at: String)
    data class Import(val id: String, val source: String, val conversations: Int, val enabled: Boolean)

    data class Overview(
        val layers: Boolean,
        val actionCheck: String,
        val world: List<WorldLine>,
        val rules: List<Fact>,
        val unconfirmed: List<Fact>,
        val openWork: List<String>,
        val facts: List<Fact>,
        val today: List<String>,
        val summaries: List<Summary>,
        val confirm: List<Question>,
        val extractorPausedSince: Long?,
        val imports: List<Import>,
    )

    /**
     * The message is always user-facing text, either from errorText or a fixed parse-failure
     * phrase, so callers can show it directly.
     */
    class Failed(message: String) : Exception(message)

    /**
     * Returns null for an entry without a string id, so the mapNotNull callers in parse drop it.
     * source is a nested object read for ref and quote. imported and confirmed are true only when
     * getBool yields true; anything else gives false.
     */
    private fun factOf(o: JsonElement): Fact? {
        val id = getStr(o["id"]) ?: return null
        return Fact(
            id = id,
            text = getStr(o["text"]).orEmpty(),
            type = getStr(o["type"]).orEmpty(),
            topic = getStr(o["topic"]).orEmpty(),
            by = getStr(o["by"]).orEmpty(),
            saidBy = getStr(o["said_by"]),
            validFrom = getStr(o["valid_from"]),
            areas = getArr(o["areas"]).orEmpty().mapNotNull { getStr(it) },
            sourceRef = getStr(o["source"]?.get("ref")),
            sourceQuote = getStr(o["source"]?.get("quote")),
            imported = getBool(o["imported"]) == true,
            confirmed = getBool(o["confirmed"]) == true,
        )
    }

    /**
     * The presence of a "layers" key is the only test that the reply is an overview. Null input or
     * a missing key returns null, and load turns that into Failed. A missing actionCheck becomes
     * "off", and every missing list becomes empty.
     */
    fun parse(o: JsonElement?): Overview? {
        o ?: return null
        if (o["layers"] == null) return null
        return Overview(
            layers = getBool(o["layers"]) == true,
            actionCheck = getStr(o["actionCheck"]) ?: "off",
            world = getArr(o["world"]).orEmpty().mapNotNull {
                // A world line without a string id is skipped. Summaries without a target,
                // questions without an id and imports without an id are skipped the same way
                // below.
                val id = getStr(it["id"]) ?: return@mapNotNull null
                WorldLine(id, getStr(it["line"]).orEmpty(), getBool(it["confirmed"]) == true)
            },
            rules = getArr(o["rules"]).orEmpty().mapNotNull { factOf(it) },
            unconfirmed = getArr(o["unconfirmed"]).orEmpty().mapNotNull { factOf(it) },
            openWork = getArr(o["openWork"]).orEmpty().mapNotNull { getStr(it) },
            facts = getArr(o["facts"]).orEmpty().mapNotNull { factOf(it) },
            today = getArr(o["today"]).orEmpty().mapNotNull { getStr(it) },
            summaries = getArr(o["summaries"]).orEmpty().mapNotNull {
                // target is the required key for a summary, while text and at default to empty
                // strings.
                val target = getStr(it["target"]) ?: return@mapNotNull null
                Summary(target, getStr(it["text"]).orEmpty(), getStr(it["at"]).orEmpty())
            },
            confirm = getArr(o["confirm"]).orEmpty().mapNotNull {
                val id = getStr(it["id"]) ?: return@mapNotNull null
                Question(id, getStr(it["kind"]).orEmpty(), getStr(it["text"]).orEmpty(),
                    getStr(it["proposed"]).orEmpty(), getStr(it["source"]?.get("quote")))
            },
            extractorPausedSince = getLong(o["extractorPausedSince"]),
            imports = getArr(o["imports"]).orEmpty().mapNotNull {
                val id = getStr(it["id"]) ?: return@mapNotNull null
                Import(id, getStr(it["source"]).orEmpty(),
                    getLong(it["conversations"])?.toInt() ?: 0, getBool(it["enabled"]) == true)
            },
        )
    }

    /** Откуда факт — одной строкой под формулировкой. */
    fun origin(
        f: Fact,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = listOfNotNull(
        f.validFrom?.takeIf { it.isNotBlank() }?.let { "с ${MessageTime.date(it, nowMs, zone)}" },
        if (f.imported) (if (f.confirmed) "из импорта, подтверждено" else "из импорта") else null,
        f.sourceQuote?.takeIf { it.isNotBlank() }?.let { "«${it.take(120)}»" },
    ).joinToString(" · ")

    /** Заголовок вопроса по его типу. */
    fun questionTitle(q: Question): String = when (q.kind) {
        "retire_rule" -> "Снять правило?"
        "retire_entity" -> "Убрать из коннектома?"
        "import_fact" -> "Факт из импорта — записать?"
        else -> "Подтвердить?"
    }

    /** Понятный текст по коду ошибки сервера. */
    fun errorText(code: String?): String = when (code) {
        "not_v2" -> "Ассистент ещё на классической памяти — «Память 2.0» включится сама со следующим запуском чата"
        "busy" -> "Память сейчас занята ночным сном — попробуйте через несколько минут"
        "not_found" -> "Этого уже нет — откройте экран заново"
        else -> "Компьютер не смог"
    }

    /**
     * Sends only the key and waits up to 30000 ms. For a reply like {"ok":false,"error":"busy"},
     * the code throws Failed with the busy text, and an unknown or missing code gives the generic
     * message.
     */
    suspend fun load(client: HappierClient, machineId: String, key: String): Overview {
        val r = client.machineRpc(
            machineId, OVERVIEW_RPC,
            jsonOf("key" to key),
            timeoutMs = 30000,
        )
        if (getBool(r["ok"]) != true) {
            throw Failed(errorText(getStr(r["error"])))
        }
        // An ok reply whose overview fails parse gets its own Failed message rather than an
        // errorText one.
        parse(r["overview"])?.let { return it }
        throw Failed("компьютер ответил непонятно")
    }

    /** Ответ на вопрос подтверждения: по кандидату или по факту. */
    suspend fun answer(
        client: HappierClient,
        machineId: String,
        key: String,
        candidateId: String?,
        factId: String?,
        yes: Boolean,
    ) {
        // Both ids go into the payload as given, even when one is null. Which one is set tells the
        // machine whether a candidate or a fact is answered.
        val r = client.machineRpc(
            machineId, CONFIRM_RPC,
            jsonOf("key" to key, "candidateId" to candidateId, "factId" to factId, "yes" to yes),
            timeoutMs = 30000,
        )
        // Only the ok flag is checked; any other reply data is ignored.
        if (getBool(r["ok"]) != true) throw Failed(errorText(getStr(r["error"])))
    }

    /** Правка формулировки правила или факта [fact]. */
    suspend fun editRule(client: HappierClient, machineId: String, key: String, fact: Fact, text: String) =
        edit(client, machineId, key, fact.id, text)

    /** Правка формулировки факта. */
    suspend fun edit(
        client: HappierClient,
        machineId: String,
        key: String,
        id: String,
        text: String,
    ) {
        // editRule delegates here with fact.id, so rules and facts share this RPC and differ only
        // by id.
        val r = client.machineRpc(
            machineId, EDIT_RPC,
            jsonOf("key" to key, "id" to id, "text" to text),
            timeoutMs = 30000,
        )
        // The same error mapping as load, so a "not_found" code becomes the reopen-the-screen
        // text.
        if (getBool(r["ok"]) != true) throw Failed(errorText(getStr(r["error"])))
    }
}
