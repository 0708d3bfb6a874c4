/*
 * Supplies demo data for the assistant memory page and wires it into an offline HappierClient, so
 * client() must be called before seed(). seed() builds sessions with seedSession, stores
 * per-assistant settings, and registers one machine and a memory state. It then installs a
 * machine-call handler that answers from canned JSON. Calls go first to ConnectomeWorldDemo when
 * world mode owns them, then to answer(), which falls back to ConnectomeDemo. OVERVIEW is
 * assembled once, when the object initializes, from fact() strings spliced into a JSON template.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.memory.ConnectomeDemo
import com.zenmerex.app.ui.memory.ConnectomeWorldDemo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Демо-данные для страницы памяти ассистента: клиент без сети, сессии ассистентов
 * и фиктивные ответы машины на вызовы памяти.
 */
object AssistantMemoryDemo {

    /** Сессия ассистента Луны в демо. */
    const val SESSION = "demo-luna"

    /** Единственная машина в демо. */
    private const val MACHINE = "demo-pc"

    /** Папка ассистента Луны — в ней лежит `memory-v2/`. */
    private const val DIR = "/home/demo/ZenmeRex/assistants/luna"

    /** Содержимое `CLAUDE.md` ассистента. */
    private val PERSONA = """
        # Луна
        
        Ты — Луна, постоянный ассистент человека в ZenmeRex.
        
        ## Кто ты
        
        Домашний помощник. Следишь за планами дня, напоминаешь о делах и покупках, помнишь о доме и о коте Барсике.
        Говоришь коротко и по-дружески, без канцелярита. Если не уверена — спрашиваешь.
        
        ## Как говорить
        
        - Пиши по-русски.
    """.trimIndent() + "\n"

    /** Фиктивные файлы папки `memory-v2/`: имя файла → содержимое. */
    private val NOTEBOOK = linkedMapOf(
        "cat.md" to """
            ---
            category: дом
            ---
            # Кот Барсик

            Ест только влажный корм с индейкой: на курицу аллергия.
        """.trimIndent(),
        "trip.md" to """
            ---
            category: планы
            valid_until: 2026-11-19
            ---
            # Отпуск в ноябре

            Калининград, 12–19 ноября. Билеты куплены, гостиница — ещё нет.
        """.trimIndent(),
    )

    /** Ответ на `zenmerex.memory.overview`. */
    private val OVERVIEW = """{"ok":true,"overview":{"layers":true,"actionCheck":"shadow",
        "world":[{"id":"w1","line":"Домашний ПК — Windows 11, ZenmeRex включён","confirmed":true},
                 {"id":"w2","line":"Кот Барсик, 4 года — не подтверждено","confirmed":false}],
        "rules":[${fact("r1", "Бэкапы фотографий — раз в неделю на внешний диск «Архив», а не в облако. Перед чисткой телефона сначала проверить, что копия на месте, и только потом удалять снимки.", "2026-10-05", "фото копируем на Архив по воскресеньям")},
                 ${fact("r2", "По утрам до 10:00 не звонить и не ставить встречи: прогулка с собакой и зарядка.", "2026-10-21", null)}],
        "unconfirmed":[${fact("u1", "Ремонт кухни переносим на весну.", "2026-10-24", "может, кухню уже весной")}],
        "openWork":["- Купить подарок сестре до 2 ноября","- Записать Барсика к ветеринару на прививку"],
        "facts":[${fact("f1", "Кот Барсик ест только влажный корм с индейкой: на курицу аллергия. Ветеринар — клиника «Лапа» на Садовой, приём по записи через сайт.", "2026-10-14", "Барсику курицу нельзя, только индейку")},
                 ${fact("f2", "Отпуск в ноябре: Калининград, 12–19 ноября. Билеты куплены, гостиница ещё нет — напомнить за две недели.", "2026-09-30", null)},
                 ${fact("f3", "Любимый чай — улун с молоком.", "2025-12-03", null, imported = true)}],
        "today":["- 09:40 договорились перенести стоматолога на пятницу"],
        "summaries":[{"target":"area:кухня","text":"Выбрали плитку, ждём мастера на замер.","at":"2026-10-25"}],
        "confirm":[{"id":"q1","kind":"retire_rule","text":"Правило «по утрам до 10:00 не ставить встречи» давно не нужно?","proposed":"retire",
                    "source":{"quote":"теперь гуляем с собакой вечером"}}],
        "extractorPausedSince":null,
        "imports":[{"id":"i1","source":"ChatGPT","conversations":214,"enabled":true}]}}"""

    /** Клиент в демо-режиме; заполняется через [seed]. */
    fun client(): HappierClient =
        HappierClient(Credentials("https://preview.invalid", "preview", ByteArray(32), "app"))

    /** Заполняет [client] ассистентом [SESSION] (а при [world] — ещё двумя, с памятью
     *  [ConnectomeWorldDemo]) и возвращает его как [Assistants.Assistant]. */
    fun seed(
        client: HappierClient,
        now: Long = System.currentTimeMillis(),
        world: Boolean = false,
    ): Assistants.Assistant {
        // Luna is always the first session. World mode appends two more, so the list has either
        // one or three entries.
        val sessions = buildList {
            add(seedSession(now, SESSION, "luna"))
            if (world) {
                add(seedSession(now, "demo-mia", "mia"))
                add(seedSession(now, "demo-tim", "tim"))
            }
        }
        // Each with* call returns a new JsonObject. Reassigning settings accumulates every
        // assistant's name, avatar, memory mode and action check into one account-settings object.
        var settings = kotlinx.serialization.json.JsonObject(emptyMap())
        // zip pairs looks with sessions by position and stops at the shorter list. Without world
        // mode, only Luna gets a name and avatar. With it, the second session gets coral and the
        // third gets cosmic.
        for ((session, look) in sessions.zip(listOf(
            "Луна" to "mint", "Мия" to "coral", "Тим" to "cosmic",
        ))) {
            // Settings are keyed by the session's avatar key, not by its id. The !! makes seeding
            // throw if no key comes back for a session.
            val id = Assistants.avatarKey(session)!!
            settings = Assistants.withName(settings, id, look.first)
            settings = Assistants.withAvatar(settings, id, look.second)
            // Every seeded assistant is set to its own memory rather than shared memory.
            settings = Assistants.withMemoryMode(settings, id, Assistants.MemoryMode.Own)
            // проверка действий в демо идёт в режиме shadow
            settings = AssistantMemoryEngine.withActionCheck(settings, id,
                AssistantMemoryEngine.ActionCheck.Shadow, now = 1L)
        }
        // The world demo is reset only in world mode, and before the handler that routes calls to
        // it is installed.
        if (world) ConnectomeWorldDemo.reset()
        // seedSession writes the machineId "demo-pc" into every session's metadata, which matches
        // MACHINE. The sessions therefore resolve to this single machine.
        client.seedPreview(
            sessions = sessions,
            machines = listOf(
                MachineInfo(MACHINE, true, now,
                    json("""{"host":"Домашний ПК","homeDir":"/home/demo"}"""), null, null, false),
            ),
            settings = settings,
        )
        // The memory state turns v2 on and lists both engines, which is consistent with the v2
        // engine tag in each session's metadata.
        client.seedPreviewSpaces(
            null,
            emptyList(),
            Assistants.MemoryState(true, "deep", 2048L, 42L, false, v2Enabled = true, engines = listOf("classic", "v2")),
        )
        // The first handler argument is ignored. Routing depends only on the method name and
        // params.
        client.seedPreviewMachineCalls { _, method, params ->
            if (world && ConnectomeWorldDemo.owns(method, params)) {
                ConnectomeWorldDemo.answer(method, params)
            } else {
                answer(method, params)
            }
        }
        // The list is rebuilt from the client's seeded sessions and settings. first throws if no
        // listed assistant has the id SESSION.
        return Assistants.list(client.sessions.value.values, client.accountSettings.value).first { it.session.id == SESSION }
    }

    /** Одна сессия ассистента с включённой v2-памятью; [folder] — папка ассистента. */
    private fun seedSession(now: Long, id: String, folder: String) = SessionInfo(
        id = id,
        seq = 4,
        active = true,
        activeAt = now - 10 * 60_000,
        createdAt = now - 30 * 24 * 3_600_000L,
        updatedAt = now - 10 * 60_000,
        deletedAt = null,
        pendingSettled = false,
        metadata = json(
            """{"flavor":"claude","path":"/home/demo/ZenmeRex/assistants/$folder","machineId":"demo-pc","zenmerexMemoryV1":{"v":1,"engine":"v2","since":1}}""",
        ),
        metadataVersion = 1,
        agentState = kotlinx.serialization.json.JsonObject(emptyMap()),
        agentStateVersion = 1,
        encrypted = null,
        encryptionMode = "e2ee",
        pendingCount = 0,
        pendingVersion = 1,
        runState = "idle",
        detectedRunState = "completed",
        peerVersion = 0,
        lastViewedSessionSeq = 4,
    )

    /** Фиктивные ответы машины: обзор памяти, правки, список и чтение файлов папки
     *  ассистента; прочие вызовы уходят в [ConnectomeDemo]. */
    internal fun answer(method: String, params: JsonElement): JsonElement? =
        when (method) {
            "zenmerex.memory.overview" -> HJson.parseToJsonElement(OVERVIEW)
            // правка и подтверждение в демо всегда успешны
            "zenmerex.memory.fact.edit", "zenmerex.memory.confirm" -> jsonOf("ok" to true)
            "listDirectory" -> {
                // Entries follow NOTEBOOK's insertion order. modified is 1000 minus the index, so
                // cat.md gets 1000 and trip.md gets 999. size is the string's character count, not
                // its UTF-8 byte count.
                val entries = NOTEBOOK.keys.mapIndexed { i, name ->
                    jsonOf("name" to name, "type" to "file", "size" to NOTEBOOK.getValue(name).length, "modified" to 1000L - i)
                }
                // Only a path exactly equal to DIR plus "/memory-v2" lists the notes. Any other
                // path, including one with a trailing slash, gets an empty entries list rather
                // than an error.
                jsonOf("entries" to if (params.get("path").getStr() == "$DIR/memory-v2") entries else emptyList())
            }
            "readFile" -> {
                // readFile does not check DIR. A path is matched only by its suffix or its last
                // segment.
                val path = params.get("path").getStr()
                val content = when {
                    // Any path ending in /CLAUDE.md returns Luna's persona, whichever assistant
                    // folder it names.
                    path?.endsWith("/CLAUDE.md") == true -> PERSONA
                    else -> path?.substringAfterLast('/')?.let { NOTEBOOK[it] }
                }
                // Text is encoded as UTF-8 and then Base64. An unknown file or a missing path
                // yields null instead of a content field.
                content?.let { jsonOf("content" to B64.enc(it.encodeToByteArray())) }
            }
            else -> ConnectomeDemo.answer(method, params)
        }

    /** Один факт обзора в JSON; [imported] ставит и метку импорта, и подтверждение. */
    private fun fact(id: String, text: String, from: String?, quote: String?, imported: Boolean = false): String {
        // A non-null date becomes a quoted JSON string; null becomes the bare literal null. For
        // example, "X" becomes "\"X\"".
        val vf = if (from != null) "\"$from\"" else "null"
        // The quote is handled the same way, so facts without a source quote carry "quote":null.
        val src = if (quote != null) """"$quote"""" else "null"
        return """{"id":"$id","text":"$text","type":"fact","topic":"дом","by":"person","valid_from":$vf,"areas":[],"source":{"ref":"chat","quote":$src},"imported":$imported,"confirmed":$imported}"""
    }

    /**
     * The text is parsed and cast to an object. jsonObject throws if the text is valid JSON but
     * not an object.
     */
    private fun json(text: String) = HJson.parseToJsonElement(text).jsonObject
}
