package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Where a thread message came from. The origin is stored in the item's metadata
 * ([META] → {kind, name?, by?, waitedFor?}); items without it fall back to the id
 * prefixes of the older stamps. [line] renders the origin and the message as one string.
 */
object MessageSources {

    /** Origin kinds of a thread message. */
    enum class Kind { Automation, Alarm, Wake, Service, Pomodoro }

    /** Source key inside an item's metadata. */
    const val META = "homeagentSourceV1"

    /** Metadata key of scheduled messages. */
    const val SCHEDULED_META = "homeagentScheduledV1"

    /** Id prefix of scheduled alarm items. */
    private const val ALARM_PREFIX = "zenmerex-scheduled-"

    /** Id prefixes of the pause wake-up items. */
    private val WAKE_PREFIXES = listOf("zenmerex-pause-", "usage-continue-pause-")

    /** Prefix of automation-run chat ids. */
    private const val AUTOMATION_PREFIX = "automation:run:"

    /** Length cap for service-reply titles. */
    private const val SERVICE_TITLE_MAX = 80

    /** Length cap for a pomodoro line. */
    private const val POMODORO_TITLE_MAX = 200

    data class Source(
        val kind: Kind,
        /** Owner member label (nullable — not every message is attributed to one). */
        val by: String?,
        /** Short title taken from the message. */
        val title: String,
        /** What the reply waited for, if anything. */
        val waitedFor: String? = null,
        /** The service's name — kind Service only. */
        val service: String? = null,
    )

    /** The service name carried by a service thread's metadata, `null` for
     *  every non-service chat. */
    fun serviceOfChat(metadata: JsonObject?): String? {
        val s = metadata?.get(META) as? JsonObject ?: return null
        return if (s["kind"].str == "service")
            s["name"].str?.takeIf { it.isNotBlank() }
        else null
    }

    /** `meta` is the message item's `metadata` (null = no source tag); `localId` its
     *  id; `text` its own text. `null` = show nothing. */
    fun parse(meta: JsonElement?, localId: String?, text: String): Source? {
        val m = meta as? JsonObject
        val s = m?.get(META) as? JsonObject
        // The name is read before the kind is known. It serves as the service name here and as the
        // automation title below.
        val service = s?.get("name").str?.takeIf { it.isNotBlank() }
        // A metadata kind takes precedence over the legacy fallbacks. A "service" tag without a
        // non-blank name hides the message instead of falling back.
        val kind = when (s?.get("kind").str) {
            "automation" -> Kind.Automation
            "alarm" -> Kind.Alarm
            "wake" -> Kind.Wake
            "service" -> if (service != null) Kind.Service else return null
            "pomodoro" -> Kind.Pomodoro
            else -> when {
                // Legacy: items tagged with a plain `source` field or recognized by id.
                m?.get("source").str == "automation"
                    || localId?.startsWith(AUTOMATION_PREFIX) == true -> Kind.Automation
                // Order decides ties: the automation check comes first, then alarm, then wake, so
                // an id matching several prefixes takes the earliest match.
                localId?.startsWith(ALARM_PREFIX) == true -> Kind.Alarm
                localId != null && WAKE_PREFIXES.any { localId.startsWith(it) } -> Kind.Wake
                else -> return null
            }
        }
        val title = when (kind) {
            // A wake has no body of its own — a fixed title instead.
            Kind.Wake -> "пауза закончилась"
            // The stored name, else the display text (or the text) as a fallback.
            Kind.Automation -> s?.get("name").str
                ?.takeIf(String::isNotBlank)
                ?: firstWords(m?.get("displayText").str ?: text)
            Kind.Alarm -> firstWords(text)
            Kind.Service -> firstWords(
                m?.get("displayText").str ?: text, SERVICE_TITLE_MAX
            )
            Kind.Pomodoro -> firstWords(text, POMODORO_TITLE_MAX)
        }
        return Source(
            kind, s?.get("by").str, title,
            waitedFor = s?.get("waitedFor").str?.takeIf { it.isNotBlank() },
            service = if (kind == Kind.Service) service else null,
        )
    }

    /**
     * One source line = the origin plus the message itself, in a single string:
     * automation → «Расписание <owner>: <title>», alarm/wake → «Будильник <owner>: <title>».
     */
    fun line(s: Source, owner: String?): String {
        // parse sets service only for Service items, and only when the name is non-blank.
        if (s.kind == Kind.Service) return "Служба ${s.service}: ${s.title}"
        // Pomodoro titles are complete lines — no origin prefix.
        if (s.kind == Kind.Pomodoro) return s.title
        // A null or blank owner leaves just the kind word, with no trailing space.
        val who = if (owner.isNullOrBlank()) "" else " ${Delegations.genitive(owner)}"
        val kind = when (s.kind) {
            Kind.Automation -> "Расписание$who"
            Kind.Alarm, Kind.Wake -> "Будильник$who"
            // These kinds can't reach this point because both returned above. The throw only keeps
            // the when exhaustive.
            Kind.Service, Kind.Pomodoro -> throw NoWhenBranchMatchedException()
        }
        // An empty or absent waitedFor adds nothing. Otherwise it follows the title, as in
        // «Будильник: Встать · после «…»».
        val waited = s.waitedFor?.let { " · после «$it»" } ?: ""
        return "$kind: ${s.title}$waited"
    }

    /** Compact first-line title: plain text, capped with «…». */
    fun firstWords(text: String, max: Int = 60): String {
        // Lines fully wrapped in brackets are skipped.
        val line = text.lines().map(String::trim)
            .firstOrNull { it.isNotEmpty() && !(it.startsWith("[") && it.endsWith("]")) }
            ?.let { Replies.plain(it) }?.trim().orEmpty()
        return when {
            // Empty text, or text with only blank or bracketed lines, gets this generic title.
            line.isEmpty() -> "сообщение"
            // The result never exceeds max. For example, with max 60 a 70-char line keeps 59
            // chars, or fewer after trimEnd, then adds «…» for at most 60.
            line.length > max -> line.take(max - 1).trimEnd() + "…"
            else -> line
        }
    }
}
