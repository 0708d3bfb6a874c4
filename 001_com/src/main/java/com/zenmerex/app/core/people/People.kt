package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.premium.Premium
import kotlinx.serialization.json.JsonElement

object People {
    const val META = "homeagentPeopleV1"
    /** Подсказка о допустимых форматах фото. */
    const val PHOTO_FORMATS_HINT = "Выберите картинку JPEG или PNG"

    enum class Relation { None, Requested, Pending, Friend, Rejected;
        companion object {
            /**
             * A null or unrecognised status becomes None.
             */
            fun of(s: String?) = when (s) {
                "friend" -> Friend
                "requested" -> Requested
                "pending" -> Pending
                "rejected" -> Rejected
                else -> None
            }
        }
    }

    data class Person(
        val id: String,
        val username: String,
        val firstName: String,
        val lastName: String?,
        val relation: Relation,
        val contentPublicKey: String?,
        val avatarUrl: String? = null,     // primary photo (avatar.url)
        val card: PeopleKeys.Card? = null, // key card; null if none
        /** Id of the person this one is an assistant of; null if not an assistant. */
        val assistantOf: String? = null,
        /** The profile's description; null if absent or blank. */
        val description: String? = null,
        /** Profile photos: the avatar first, then the other photos. */
        val photos: List<Photo> = emptyList(),
        /** Premium badges. */
        val badges: List<String> = emptyList(),
    ) {
        val key: String? get() = card?.key
        /** Full name: first + last, or the username, or "Без имени". */
        val name: String get() {
            // Blank parts are dropped: first "Ann" and last " " give "Ann", and two blank parts
            // fall through to the username.
            val full = listOfNotNull(
                firstName.takeIf { it.isNotBlank() },
                lastName?.takeIf { it.isNotBlank() },
            ).joinToString(" ").takeIf { it.isNotBlank() }
            return full ?: username.takeIf { it.isNotBlank() } ?: "Без имени"
        }
        /** Handle @username; null if none. */
        val handle: String? get() = username.takeIf { it.isNotBlank() }?.let { "@$it" }
    }

    /** Profile photo: optional id + url. */
    data class Photo(val id: String?, val url: String)

    // ── Parsing ──
    fun parsePerson(e: JsonElement?): Person? {
        /**
         * Without an id there is no person; every other field falls back to empty or null.
         */
        val id = e.get("id").getStr() ?: return null
        return Person(
            id = id,
            username = e.get("username").getStr().orEmpty(),
            firstName = e.get("firstName").getStr().orEmpty(),
            lastName = e.get("lastName").getStr(),
            relation = Relation.of(e.get("status").getStr()),
            contentPublicKey = e.get("contentPublicKey").getStr(),
            avatarUrl = e.get("avatar").get("url").getStr(),
            card = PeopleKeys.card(e),
            assistantOf = e.get("assistantOf").getStr()?.takeIf { it.isNotBlank() },
            description = e.get("description").getStr()?.takeIf { it.isNotBlank() },
            photos = photosOf(e.get("avatar")),
            badges = Premium.badgesOf(e),
        )
    }

    /** avatar + avatar.photos[] → ordered list Photo{id,url} (avatar first). */
    fun photosOf(avatar: JsonElement?): List<Photo> = buildList {
        // Any entry without a url is skipped, so a missing avatar url still leaves the other
        // photos in the list.
        avatar.get("url").getStr()?.let { add(Photo(avatar.get("id").getStr(), it)) }
        for (p in avatar.get("photos").getArr().orEmpty()) {
            p.get("url").getStr()?.let { add(Photo(p.get("id").getStr(), it)) }
        }
    }

    /**
     * If [url] starts with a loopback host (localhost, 127.0.0.1, 0.0.0.0, [::1])
     * and optional port, replaces that scheme, host and port with [serverUrl].
     */
    fun reachableUrl(url: String, serverUrl: String): String {
        // The lookahead requires a slash after the host and port, so a bare origin with no path is
        // returned unchanged.
        val m = """^https?://(localhost|127\.0\.0\.1|0\.0\.0\.0|\[::1])(:\d+)?(?=/)"""
            .toRegex(RegexOption.IGNORE_CASE).find(url) ?: return url
        // Strips every trailing slash so the join never doubles the slash that starts the
        // remainder.
        val server = serverUrl.trimEnd('/')
        // The kept remainder starts at that slash: a match on localhost:8080 followed by /a.png
        // yields serverUrl plus /a.png.
        return server + url.substring(m.range.last + 1)
    }
}
