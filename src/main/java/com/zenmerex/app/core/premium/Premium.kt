package com.zenmerex.app.core.premium

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.text.ruDay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

/**
 * Client-side premium status, badges, categories and accounts, parsed from the server's JSON.
 */
object Premium {
    /** The first-tester badge id (a gold first-tester category maps to it bare). */
    const val FIRST_TESTER = "first-tester"

    /** Prefix of the profile badge ids this app shows. */
    private const val PROFILE_PREFIX = "zenmerex:"

    /** Maximum length of a category label. */
    const val LABEL_MAX = 24

    /** The badge colours: id to display name. */
    val COLORS: List<Pair<String, String>> = listOf(
        "gold" to "Золотой", "red" to "Красный", "blue" to "Синий",
        "green" to "Зелёный", "violet" to "Фиолетовый", "grey" to "Серый",
    )
    /** The colour embedded in a badgeId ("colour:slug" → colour; "first-tester" & unknowns → gold). */
    fun colorOf(badge: String?): String =
        badge?.takeIf { it.contains(':') }?.substringBefore(':')?.let { c -> COLORS.find { it.first == c }?.first } ?: "gold"

    // badgeId → its label, learned while parsing (display only).
    private val _labels = MutableStateFlow<Map<String, String>>(emptyMap())
    /** badgeId → real label, learned from parsed states, profiles and categories. */
    val labels: StateFlow<Map<String, String>> = _labels
    private fun noteLabel(badge: String?, label: String?) {
        // Blank labels are never recorded, so badgeLabel falls back for such badges.
        if (badge == null || label.isNullOrBlank()) return
        // An unchanged label leaves the map as it is, so collectors of labels see no new value.
        if (_labels.value[badge] != label) _labels.update { it + (badge to label) }
    }

    data class State(
        val premium: Boolean,
        /** Unlimited duration. */
        val forever: Boolean = false,
        /** Expiry instant ("until"), ms. */
        val until: Long? = null,
        val badge: String? = null,
        val viaOwner: Boolean = false,
        /** Admin account flag. */
        val admin: Boolean = false,
    ) {
        /** In effect now — premium and not yet expired (no expiry when [until] is null). */
        fun active(now: Long): Boolean = premium && (until == null || until > now)
    }
    /**
     * The non-premium state, with no expiry, badge or admin flag.
     */
    val NONE = State(premium = false)

    /**
     * A present "admin" flag overrides the argument, which only fills in when the flag is absent.
     * viaOwner is set by any string in "via", even an empty one.
     */
    fun parse(e: JsonElement?, admin: Boolean = false) = State(
        getBool(e["premium"]) == true,
        getBool(e["forever"]) == true,
        getLong(e["until"]),
        getStr(e["badge"])?.takeIf { it.isNotBlank() }?.also { noteLabel(it, getStr(e["badgeLabel"])) },
        getStr(e["via"]) != null,
        getBool(e["admin"]) ?: admin,
    )

    /** Badge ids from a profile's `badges`, keeping only the prefixed ones (prefix removed) and recording their labels. */
    fun badgesOf(profile: JsonElement?): List<String> =
        (getArr(profile["badges"]) ?: emptyList()).mapNotNull { b ->
            val id = getStr(b["id"]) ?: return@mapNotNull null
            if (!id.startsWith(PROFILE_PREFIX)) return@mapNotNull null
            // The label is stored under the stripped id, e.g. "zenmerex:gold:x" is recorded as
            // "gold:x".
            id.removePrefix(PROFILE_PREFIX).also { noteLabel(it, getStr(b["label"])) }
        }

    /** The human text for a badgeId — learned label, else "тестер" for first-tester, else null. */
    fun badgeLabel(id: String?, known: Map<String, String> = _labels.value): String? =
        (id?.let { known[it] }) ?: if (id == FIRST_TESTER) "тестер" else null

    data class Category(val id: String, val label: String, val color: String, val people: Int)

    fun parseCategory(e: JsonElement?): Category? {
        val id = getStr(e["id"]) ?: return null
        /**
         * Missing fields default to an empty label, gold colour and zero people. Only the id is
         * required.
         */
        return Category(id, getStr(e["label"]) ?: "", getStr(e["color"]) ?: "gold", getLong(e["people"])?.toInt() ?: 0)
    }

    /** The badgeId for a category ("{color}:{id}"), recording its label for display. A gold first-tester stays bare "first-tester". */
    fun badgeOf(category: Category): String = (if (category.id == FIRST_TESTER && category.color == "gold") FIRST_TESTER else "${category.color}:${category.id}")
        .also { noteLabel(it, category.label) }

    data class Account(
        val id: String,
        val username: String?,
        val firstName: String?,
        val lastName: String?,
        val createdAt: Long,
        /** Number of assistants (0 when absent). */
        val assistants: Int,
        val state: State,
        /** When premium was taken back (null = never revoked). */
        val revokedAt: Long?,
        /** Their category badgeId from the grant, or null. */
        val category: String? = null,
    ) {
        /** "Имя Фамилия" (or "@user" / "Без имени" when neither is set). */
        val name: String get() = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() })
            .joinToString(" ").ifBlank { username?.let { "@$it" } ?: "Без имени" }
        /**
         * Null for a missing or blank username, unlike name, which always yields text.
         */
        val handle: String? get() = username?.takeIf { it.isNotBlank() }?.let { "@$it" }
    }

    fun parseAccount(e: JsonElement?): Account? {
        val id = getStr(e["id"]) ?: return null
        // With no "grant" object both revokedAt and category come back null. A missing createdAt
        // becomes 0.
        return Account(id, getStr(e["username"]), getStr(e["firstName"]), getStr(e["lastName"]),
            getLong(e["createdAt"]) ?: 0L, getLong(e["assistants"])?.toInt() ?: 0, parse(e["premium"]),
            getLong(e["grant"]["revokedAt"]), getStr(e["grant"]["badge"])?.takeIf { it.isNotBlank() })
    }

    /** A displayable one-liner for the state, e.g. "Навсегда", "До 5 фев", "Скоро". Null when the state is unknown. */
    fun summary(state: State?, now: Long): String? = when {
        state == null -> null
        // Checked before the forever flag, so any state that is not in effect (never premium or
        // already expired) reads "Скоро", even when it is marked forever.
        !state.active(now) -> "Скоро"
        // Premium with no expiry instant counts as unlimited, the same as the forever flag.
        state.forever || state.until == null -> "Навсегда"
        else -> "До ${lastDay(state.until, now)}"   // "until" is the expiry instant → show the last inclusive day
    }
    /** The LAST day the grant is active. */
    fun lastDay(until: Long, now: Long): String = day(until - 1, now)
    /** A date formatted by [ruDay]. */
    fun day(at: Long, now: Long): String = ruDay(at, now)
}
