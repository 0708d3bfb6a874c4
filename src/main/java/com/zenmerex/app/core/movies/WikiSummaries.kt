package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.platform.nowMs
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Wikipedia's REST summary endpoint, keyed on the Russian and English
 * article titles the feed gives for a film.
 *
 * Russian runs first; English is asked only when the Russian page lacks
 * text or a picture.
 *
 * A missing article is an answer, not a failure, and is remembered for a
 * day. A request that errored is never remembered.
 */
class WikiSummaries(
  private val file: File? = null,
  private val fetch: suspend (String) -> JsonElement = {
    Http.request("GET", it, null, headers = mapOf("User-Agent" to USER_AGENT, "Accept" to "application/json"))
  },
  private val now: () -> Long = ::nowMs,
) {
  // Insertion order doubles as age order for eviction.
  private val kept = LinkedHashMap<String, Entry>()
  private var read = false

  /**
   * Plot and poster for [film], from the cache while it is fresh, otherwise
   * from Wikipedia. Null when the film has no article or none could be read.
   */
  suspend fun get(film: FoundMovie): WikiFacts? {
    val key = film.wikidata?.let { "Q$it" } ?: "${film.ruWiki}|${film.enWiki}"
    if (film.ruWiki == null && film.enWiki == null) return null
    val t = now()
    synchronized(kept) {
      loadFile()
      // A remembered miss stays fresh for a day, found facts for 30 days.
      kept[key]?.takeIf { t - it.at < if (it.facts == null) DAY else MONTH }
        ?.let { return it.facts }
    }

    // English is only needed when the Russian page lacks text or a picture.
    val ru = film.ruWiki?.let { summary("ru", it) }
    val en = if (ru?.extract != null && ru.imageUrl != null) null
             else film.enWiki?.let { summary("en", it) }
    val facts = merge(ru, en)
    // When every asked language errored, nothing is stored, so the film is asked again on the next
    // call.
    val answered = ru?.answered == true || en?.answered == true
    if (facts != null || answered) {
      synchronized(kept) {
        // Removing first moves the key to the end; a plain put on an existing key would keep its
        // old place and spoil the age order.
        kept.remove(key); kept[key] = Entry(t, facts)
        // Drops the oldest entries until at most KEEP (300) remain.
        while (kept.size > KEEP) kept.remove(kept.keys.first())
        save()
      }
    }
    return facts
  }

  private fun merge(ru: Part?, en: Part?): WikiFacts? {
    val text = ru?.takeIf { it.extract != null } ?: en?.takeIf { it.extract != null }
    val picture = ru?.takeIf { it.imageUrl != null } ?: en?.takeIf { it.imageUrl != null }
    if (text == null && picture == null) return null
    // The page link is the one the text came from, else the picture's.
    val page = text ?: picture!!
    return WikiFacts(text?.extract, picture?.imageUrl, page.pageUrl, page.lang)
  }

  private class Part(val extract: String?, val imageUrl: String?, val pageUrl: String?, val lang: String, val answered: Boolean = true)

  private suspend fun summary(lang: String, title: String): Part {
    /**
     * Wikipedia titles use underscores for spaces; URLEncoder does form encoding, where a space
     * would become "+".
     */
    val slug = URLEncoder.encode(title.replace(' ', '_'), "UTF-8")
      .replace("+", "%20")
    val url = "https://$lang.wikipedia.org/api/rest_v1/page/summary/$slug"
    val body = try {
      fetch(url) as? JsonObject
    } catch (e: HttpException) {
      // Only the absence of the page is an answer worth keeping; other codes
      // leave the film to be asked again.
      return if (e.code == 404) Part(null, null, null, lang)
      else { AppLog.w("Movies", "Wikipedia answered ${e.code}", e); Part(null, null, null, lang, false) }
    } catch (e: Exception) {
      // Coroutine cancellation must propagate rather than count as a failed request.
      if (e is CancellationException) throw e
      return Part(null, null, null, lang, false)
    } ?: return Part(null, null, null, lang, false)
    // A disambiguation page is not an article.
    if (body["type"].str() == "disambiguation") return Part(null, null, null, lang)
    return Part(
      extract = body["extract"].str(),
      imageUrl = (body["thumbnail"] as? JsonObject)?.get("source").str()?.takeIf { it.startsWith("https://") },
      pageUrl = ((body["content_urls"] as? JsonObject)?.get("desktop") as? JsonObject)?.get("page").str()?.takeIf { it.startsWith("https://") },
      lang = lang,
    )
  }

  private fun loadFile() {
    if (read) return
    // Set before parsing, so an unreadable file is tried only once; runCatching keeps whatever
    // entries were read before a failure.
    read = true
    val f = file ?: return
    if (!f.isFile) return
    runCatching {
      (HJson.parseToJsonElement(f.readText()) as JsonArray).forEach { e ->
        val o = e as? JsonObject ?: return@forEach
        val k = o.str("k") ?: return@forEach
        val at = o.str("at")?.toLongOrNull() ?: return@forEach
        kept[k] = Entry(at, if (o["none"] != null) null
          else WikiFacts(o.str("x"), o.str("i"), o.str("p"), o.str("l")))
      }
    }
  }

  private fun save() {
    val f = file ?: return
    runCatching {
      val arr = JsonArray(kept.map { (k, e) ->
        JsonObject(buildMap<String, JsonElement> {
          // at is stored as text; loadFile skips entries whose at does not parse as a Long.
          put("k", JsonPrimitive(k)); put("at", JsonPrimitive(e.at.toString()))
          val x = e.facts
          // loadFile treats any "none" key as a remembered miss.
          if (x == null) put("none", JsonPrimitive(true))
          else {
            x.extract?.let { put("x", JsonPrimitive(it)) }
            x.imageUrl?.let { put("i", JsonPrimitive(it)) }
            x.pageUrl?.let { put("p", JsonPrimitive(it)) }
            x.lang?.let { put("l", JsonPrimitive(it)) }
          }
        })
      })
      f.parentFile?.mkdirs()
      f.writeText(arr.toString())
    }
  }

  // Blank strings count as absent, unlike in str(k).
  private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
  private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
  private class Entry(val at: Long, val facts: WikiFacts?)

  companion object {
    /**
     * 86,400,000 ms; MONTH is 2,592,000,000 ms.
     */
    private const val DAY = 24 * 60 * 60 * 1000L
    private const val MONTH = 30 * DAY
    const val KEEP = 300
    const val USER_AGENT = "ZenmeRex/1.0 (https://app.example; films@mail.example) Films"
  }
}
