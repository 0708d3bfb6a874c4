package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Настройки памяти ассистента: движок и причина неготовности «Памяти 2.0» читаются из
 * `metadata.zenmerexMemoryV1` сессии, recall и проверка действий хранятся в настройках
 * ассистента в `zenmerexAssistantsV1`.
 */
object AssistantMemoryEngine {

    const val META_KEY = "homeagentMemoryV1"
    const val RECALL_FIELD = "memoryRecall"
    const val ACTION_CHECK_FIELD = "memoryActionCheck"

    enum class Engine(val id: String, val title: String, val dir: String) {
        Classic("classic", "Классическая", "memory"),
        V2("v2", "Память 2.0", "memory-v2")
    }

    /**
     * A missing or unrecognised id falls back to Classic, so the caller always gets a usable
     * engine.
     */
    fun engine(id: String?): Engine = Engine.entries.firstOrNull { it.id == id } ?: Engine.Classic

    /** В каком движке чат работает сейчас, по metadata сессии; без записи — классический. */
    fun runningOf(s: SessionInfo): Engine =
        engine(s.metadata[META_KEY]["engine"].str)

    /** Причина, по которой не удалось подготовить запрошенную «Память 2.0».
     *  null — если «Память 2.0» не запрашивали. */
    fun prepareIssueOf(s: SessionInfo): String? {
        val issue = s.metadata[META_KEY]["issue"]
        // The issue only counts when V2 was the engine asked for; any other wanted value means no
        // V2 problem to report.
        if (issue["wanted"].str != Engine.V2.id) return null
        // A blank note still yields a reason, so the status line never reads as if V2 had not been
        // requested.
        return issue["note"].str?.takeIf { it.isNotBlank() } ?: "причина не сказана"
    }

    /**
     * Строка состояния, пока работает классическая память: с причиной, если подготовить
     * «Память 2.0» не вышло. null — если уже работает «Память 2.0».
     */
    fun statusLine(running: Engine, prepare: String?): String? =
        if (running == Engine.V2) null
        else if (prepare != null)
            "Компьютер не смог подготовить «Память 2.0»: $prepare. Пока работает классическая " +
                "память — компьютер попробует снова ночью"
        else
            "Пока работает классическая память. «Память 2.0» включится сама со следующим " +
                "запуском чата — на компьютере нужна новая версия ZenmeRex"

    /** Будет ли ассистент вспоминать старые разговоры. По умолчанию — да. */
    fun recallOf(settings: JsonObject?, key: String): Boolean =
        settings?.get("homeagentAssistantsV1")?.get(RECALL_FIELD)?.get(key)
            ?.get("on").bool ?: true

    fun withRecall(
        settings: JsonObject,
        key: String,
        on: Boolean,
        now: Long = System.currentTimeMillis()
    ): JsonObject {
        // Other keys under zenmerexAssistantsV1 and other assistants' recall entries are kept; a
        // non-object value there is replaced by an empty map.
        val mine = (settings["homeagentAssistantsV1"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        val recall = (mine[RECALL_FIELD] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        // Replaces this assistant's whole entry; "at" is epoch milliseconds by default.
        recall[key] = JsonObject(
            mapOf(
                "on" to JsonPrimitive(on),
                "at" to JsonPrimitive(now)
            )
        )
        // The version marker is rewritten on every save, even when it was already present.
        mine["v"] = JsonPrimitive(1)
        mine[RECALL_FIELD] = JsonObject(recall)
        // Copies the top-level settings so unrelated keys survive; the input object is left
        // unchanged and a new one is returned.
        val out = settings.toMutableMap()
        out["homeagentAssistantsV1"] = JsonObject(mine)
        return JsonObject(out)
    }

    /**
     * Режимы проверки поручений ассистента:
     *  - off    — проверки нет;
     *  - shadow — по умолчанию: проверка только записывает, ничего не останавливает;
     *  - check  — противоречащее поручение возвращается ассистенту с напоминанием.
     */
    enum class ActionCheck(val id: String, val title: String, val subtitle: String) {
        Off("off",
            "Выкл",
            "Ассистент поручает, как раньше"),
        Shadow("shadow",
            "Наблюдаю",
            "Проверка только записывает, где напомнила бы, — ничего не останавливает"),
        Check("check",
            "Проверяю",
            "Поручение, которое противоречит вашему правилу или уже сделанной задаче, " +
                "ассистент получит назад с напоминанием")
    }

    /** По умолчанию — Shadow. */
    fun actionCheckOf(settings: JsonObject?, key: String): ActionCheck {
        val m = settings?.get("homeagentAssistantsV1")?.get(ACTION_CHECK_FIELD)?.get(key)
            ?.get("mode").str
        // A missing or unknown mode reads as Shadow, matching the documented default.
        return ActionCheck.entries.firstOrNull { it.id == m } ?: ActionCheck.Shadow
    }

    fun withActionCheck(
        settings: JsonObject,
        key: String,
        mode: ActionCheck,
        now: Long = System.currentTimeMillis()
    ): JsonObject = withEntry(
        settings, ACTION_CHECK_FIELD, key,
        JsonObject(
            mapOf(
                "mode" to JsonPrimitive(mode.id),
                "at" to JsonPrimitive(now)
            )
        )
    )

    private fun withEntry(
        settings: JsonObject, field: String, key: String, entry: JsonObject
    ): JsonObject {
        val mine = (settings["homeagentAssistantsV1"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        val by = (mine[field] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        by[key] = entry
        mine["v"] = JsonPrimitive(1)
        mine[field] = JsonObject(by)
        val out = settings.toMutableMap()
        out["homeagentAssistantsV1"] = JsonObject(mine)
        return JsonObject(out)
    }

    /** Одна строка для карточки ассистента, части разделены « · ». */
    fun summary(
        running: Engine,
        reach: Assistants.MemoryMode,
        recall: Boolean,
        check: ActionCheck
    ): String {
        val parts = mutableListOf<String>()
        // Only Classic names the engine. For example, Classic with Own and any recall or check
        // gives "Классическая память · свои разговоры".
        if (running == Engine.Classic) parts.add("${Engine.Classic.title} память")
        parts.add(
            when (reach) {
                Assistants.MemoryMode.Off -> "без прошлых разговоров"
                Assistants.MemoryMode.Own -> "свои разговоры"
                Assistants.MemoryMode.Machine -> "все чаты компьютера"
            }
        )
        // Recall and action-check parts are shown only under V2; check mode Off adds nothing.
        if (running == Engine.V2) {
            if (recall) parts.add("вспоминает сама")
            if (check == ActionCheck.Shadow) parts.add("наблюдает за поручениями")
            if (check == ActionCheck.Check) parts.add("проверяет поручения")
        }
        return parts.joinToString(" · ")
    }
}
