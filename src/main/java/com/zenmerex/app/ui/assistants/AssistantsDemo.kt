/*
 * Builds a fixed demo world of three machines and six assistants and loads it into a HappierClient
 * preview. The private Demo list drives everything: each entry becomes a SessionInfo, a transcript
 * of RawMessages and a group of per-assistant settings. Settings are keyed by Assistants.avatarKey
 * of the built session, so sessions must exist before settings are filled. Every timestamp is
 * computed from the single `now` passed to seed, so the data keeps the same relative ages whenever
 * it is seeded.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Seeds a handful of fictional assistants on three computers, with their chats, settings and
 * unread counts, into the client's preview state.
 */
object AssistantsDemo {
    /**
     * These ids link three places: the MachineInfo entries, the keys of the home map and the
     * "machineId" written into each session's metadata, so changing one means changing all three.
     */
    private const val AGENTS = "m1"
    private const val DESKTOP = "m2"
    private const val PHONE = "m3"

    /** One fictional assistant: where it lives and what its day so far looked like. */
    private class Demo(
        val id: String,
        val machine: String,
        val slug: String,
        val name: String,
        val pack: String,
        val role: String?,
        /** When the chat was last active, in minutes ago. */
        val ageMin: Long,
        /** The whole recent conversation; `true` speaks "you", `false` speaks the assistant. */
        val talk: List<Pair<Boolean, String>>,
        /** Whether the chat counts as read up to its last message. */
        val read: Boolean = true,
        /** Нейросеть печатает прямо сейчас. */
        val working: Boolean = false,
        /** Время запроса полномочий (epoch ms), если он ещё ждёт ответа. */
        val requestAt: Long? = null,
        /** Ошибка сессии в виде JSON. */
        val issue: String? = null,
    )

    /**
     * All times are offsets from `now`, so passing a fixed value gives the same output every time.
     */
    fun seed(client: HappierClient, now: Long = System.currentTimeMillis()) {
        /**
         * In the raw strings, `C:\\Users\\owner` stays as two backslashes per separator, which the
         * JSON parser reads as one backslash each.
         */
        val machines = listOf(
            MachineInfo(AGENTS, true, now, json("""{"host":"agents","homeDir":"/home/demo"}"""), null, null, false),
            MachineInfo(
                DESKTOP, true, now,
                json("""{"host":"office-desktop","homeDir":"C:\\Users\\owner"}"""),
                null, null, false,
            ),
            MachineInfo(
                PHONE, true, now,
                json("""{"host":"Этот телефон","homeDir":"/data/data/com.termux/files/home"}"""),
                null, null, false,
            ),
        )
        /**
         * Each path ends in its separator so the slug can be appended directly, e.g.
         * "/home/demo/ZenmeRex/assistants/" + "milena".
         */
        val home = mapOf(
            AGENTS to "/home/demo/ZenmeRex/assistants/",
            DESKTOP to "C:\\Users\\owner\\HomeAgent\\assistants\\",
            PHONE to "/data/data/com.termux/files/home/ZenmeRex/assistants/",
        )

        // Две ошибки для демо: usage_limit сбросится через 83 минуты, auth_error — сбой входа.
        val limit =
            """{"v":1,"status":"failed","source":"usage_limit","occurredAt":${now - 60_000},"provider":"claude","usageLimit":{"v":1,"resetAtMs":${now + 83 * 60_000}}}"""
        /**
         * With now = 10_000_000, the limit issue gets occurredAt 9_940_000 and resetAtMs
         * 10_000_000 + 4_980_000 = 14_980_000. The auth issue gets occurredAt 9_998_000.
         */
        val authError =
            """{"v":1,"status":"failed","source":"auth_error","occurredAt":${now - 2_000},"provider":"claude","sanitizedPreview":"Агент не вошёл в аккаунт"}"""
        /**
         * The ids a1 to a6 also appear as literals in the mute rule and the unread counts below,
         * so renaming one here breaks those lines.
         */
        val demos = listOf(
            Demo(
                "a1", AGENTS, "milena", "Милена", "coral", "менеджер", ageMin = 2,
                talk = listOf(
                    true to "Собери, что сделали за день по ZenmeRex",
                    false to "За день: **вкладки** ассистентов по компьютерам, строки как в «Людях», " +
                        "окошки уведомлений на Windows. Снимки — в папке дня.",
                ),
                read = false,
            ),
            Demo(
                "a2", DESKTOP, "kristen", "Кристен", "aurora", "K6 менеджер", ageMin = 9,
                talk = listOf(
                    false to "Сборка K6 готова. Выкатывать на стенд сейчас или дождаться вечера?",
                ),
                requestAt = now - 120_000,
            ),
            Demo(
                "a3", AGENTS, "samantha", "Саманта", "lavender", "админ серверов", ageMin = 26,
                talk = listOf(
                    true to "Проверь бэкапы VM",
                    false to "Проверила: все четыре VM сохранились ночью, место на HDD есть.",
                ),
                requestAt = null,
                issue = authError,
            ),
            Demo(
                "a4", AGENTS, "eva", "Ева", "mint", null, ageMin = 1,
                talk = listOf(
                    true to "Найди билеты в Казань на выходные",
                ),
                working = true,
            ),
            Demo(
                "a5", PHONE, "leo", "Лео", "sky", "помощник на телефоне", ageMin = 95,
                talk = listOf(
                    true to "Разбуди меня завтра в 7:30",
                    false to "Поставил будильник на 7:30 ⏰",
                    true to "Спасибо!",
                ),
            ),
            Demo(
                "a6", DESKTOP, "nika", "Ника", "pink", null, ageMin = 240,
                talk = listOf(
                    false to "Упёрлась в лимит — продолжу сама после сброса.",
                ),
                read = false,
                issue = limit,
            ),
        )

        /**
         * `at` is the chat's last activity. For Лео, ageMin 95 gives now - 5_700_000 ms. The
         * argument `at - 86_400_000` lies one day before that.
         */
        val sessions = demos.map { demo ->
            val at = now - demo.ageMin * 60_000
            // seq equals the message count, which is also the seq of the last transcript message,
            // because transcript numbering runs n + 1 from 1.
            val seq = demo.talk.size.toLong()
            // Ожидающий запрос полномочий лежит в agentState.requests.
            val agentState =
                demo.requestAt?.let {
                    // Only a2 sets requestAt, so only it gets a request, under the key "r-a2" with
                    // createdAt now - 120_000. Every other session gets an empty object.
                    json(
                        """{"requests":{"r-${demo.id}":{"tool":"Bash","arguments":""" +
                            """{"command":"deploy k6 --stand"},"createdAt":$it}}}""",
                    )
                } ?: JsonObject(emptyMap())
            // State is chosen in this order: working gives "active"/"in_progress". Otherwise an
            // issue gives "failed", and anything else "completed". Unread chats (a1, a6) pass 0
            // where read chats pass seq. The path is the home prefix plus the slug, passed through
            // str so that Windows backslashes are escaped.
            SessionInfo(
                demo.id,
                seq,
                true,
                if (demo.working) now - 5_000 else at,
                at - 86_400_000,
                at,
                null,
                demo.working,
                json(
                    """{"flavor":"claude","path":${str(home.getValue(demo.machine) + demo.slug)},""" +
                        """"machineId":"${demo.machine}"}""",
                ),
                1L,
                agentState,
                1L,
                null,
                "e2ee",
                0,
                1L,
                if (demo.working) "active" else "idle",
                if (demo.working) "in_progress" else if (demo.issue != null) "failed" else "completed",
                0,
                if (demo.read) seq else 0L,
                demo.issue?.let { json(it) },
                thinkingAt = if (demo.working) now - 5_000 else at,
            )
        }

        /**
         * All messages in one chat share the same createdAt and updatedAt, the chat's `at`.
         */
        val transcripts = demos.associate { demo ->
            val at = now - demo.ageMin * 60_000
            // `mine` is the first element of each talk pair: true builds a user message and false
            // an agent message.
            demo.id to demo.talk.mapIndexed { n, (mine, text) ->
                val seq = n + 1L
                // The two roles use different shapes. User text sits under content.text, and agent
                // text sits under content.data.message inside an "acp" envelope.
                val envelope = if (mine) {
                    """{"role":"user","content":{"type":"text","text":${str(text)}}}"""
                } else {
                    """{"role":"agent","content":{"type":"acp","provider":"claude","data":""" +
                        """{"type":"message","message":${str(text)}}}}"""
                }
                // Ids combine the chat, the role letter and seq. For example, Лео's third line
                // "Спасибо!" becomes "a5-u3" with localId "a5-l3". Agent messages get no localId.
                RawMessage(
                    id = "${demo.id}-${if (mine) 'u' else 'a'}$seq",
                    seq = seq,
                    localId = if (mine) "${demo.id}-l$seq" else null,
                    role = if (mine) "user" else "agent",
                    createdAt = at,
                    updatedAt = at,
                    body = json(envelope),
                )
            }
        }

        // Имя, аватар, роль и режим памяти каждого ассистента — в настройки.
        var settings: JsonObject = JsonObject(emptyMap())
        /**
         * If avatarKey returns null for a session, that assistant gets no name, avatar, role or
         * memory mode.
         */
        demos.forEach { demo ->
            val key = Assistants.avatarKey(sessions.first { it.id == demo.id }) ?: return@forEach
            // Each with* call returns a new JsonObject, so the result is reassigned every time.
            settings = Assistants.withName(settings, key, demo.name)
            settings = Assistants.withAvatar(settings, key, demo.pack)
            // Assistants with no role, such as Ева and Ника, get no role entry.
            demo.role?.let { settings = Assistants.withRole(settings, key, it) }
            settings = Assistants.withMemoryMode(settings, key, Assistants.MemoryMode.Off)
        }
        // Первый ассистент закреплён.
        settings = Assistants.withPinned(settings, Assistants.avatarKey(sessions.first())!!, true)
        // Чат Ники без уведомлений.
        settings = NotifyPolicy.into(
            settings,
            NotifyPolicy.of(settings)
                .withChat("a6", NotifyPolicy.Chat.Mute),
        )

        /**
         * Settings go in with the sessions, machines and transcripts in one call.
         */
        client.seedPreview(sessions, machines, transcripts, settings = settings)
        /**
         * These counts match the two chats marked unread: a1 has two messages and a6 has one.
         */
        client.unreadCounter.seedPreview(
            mapOf("a1" to 2, "a6" to 1),
        )
    }

    /** Parses trusted literal JSON; the demo data above is authored, never user input. */
    private fun json(s: String): JsonObject = HJson.parseToJsonElement(s).jsonObject

    /**
     * JsonPrimitive renders a quoted JSON string literal with escapes. For example, the text a"b
     * becomes "a\"b", so it can be pasted directly into the templates above.
     */
    private fun str(s: String): String = JsonPrimitive(s).toString()
}
