package com.zenmerex.desktop

import com.zenmerex.app.notify.NotifyCategory

/**
 * One pill on the desk, built from a [TrayMessage] by [of].
 *
 * @param link the tap target; [openLink] falls back to `zenmerex://open?session=…`.
 * @param attention the message asks for the user's attention.
 * @param until a time stamp in ms, `0` when unset.
 * @param previewBy the [TrayMessage.previewBy] the message carried, passed on as is.
 */
data class CornerNotice(
  val key: String,
  val sessionId: String,
  val title: String,
  val text: String,
  val at: Long,
  val count: Int = 1,
  val personId: String? = null,
  val assistant: Boolean = false,
  /** The pack the message came with ([TrayMessage.pack]). */
  val assistantPack: String? = null,
  /** A held ask — the request id the ✔ / ✖ answer. Present = shows buttons. */
  val requestId: String? = null,
  val link: String? = null,
  val attention: Boolean = false,
  val until: Long = 0L,
  val previewBy: NotifyCategory? = null,
  /** The key the pill stacks under. Defaults to [key]. */
  val base: String = key,
  /** Marks a placeholder pill rather than a live one. */
  val placeholder: Boolean = false,
  val messageKey: String? = null,
) {
  val buttons: Boolean get() = requestId != null

  /**
   * An explicit link wins; the session id is form-encoded like in answerLink.
   */
  val openLink: String
    get() = link ?: "zenmerex://open?session=${java.net.URLEncoder.encode(sessionId, "UTF-8")}"

  /**
   * Null exactly when buttons is false. Both ids are form-encoded so a '&' or '=' inside them
   * cannot split the query, e.g. "a b&c" becomes "a+b%26c".
   */
  fun answerLink(allow: Boolean): String? = requestId?.let {
    val verb = if (allow) "allow" else "deny"
    "zenmerex://$verb?session=${java.net.URLEncoder.encode(sessionId, "UTF-8")}" +
      "&request=${java.net.URLEncoder.encode(it, "UTF-8")}"
  }

  /**
   * Order matters: a tag outranks a request id, so asks sharing a tag stack together instead of
   * keying per request.
   */
  companion object {
    /** The id a message stacks under: its tag, else `session:request` for an ask,
     * else its link, else its session. */
    fun keyOf(m: TrayMessage): String = m.tag
      ?: m.requestId?.let { "${m.sessionId}:$it" }
      ?: m.link
      ?: m.sessionId

    /**
     * The pill's key may be overridden, but base is always keyOf(m), so stacking still follows the
     * message. Text prefers latest over text and is trimmed. A negative fresh count becomes 0, not
     * the default 1. until and placeholder keep their defaults.
     */
    fun of(m: TrayMessage, now: Long, key: String = keyOf(m)) = CornerNotice(
      key = key,
      base = keyOf(m),
      sessionId = m.sessionId,
      title = m.title,
      text = (m.latest ?: m.text).trim(),
      at = now,
      count = m.fresh.coerceAtLeast(0),
      personId = m.personId,
      assistant = m.assistant,
      assistantPack = m.pack,
      requestId = m.requestId,
      link = m.link,
      attention = m.attention,
      previewBy = m.previewBy,
    )

    /** Whether a message stacks into its room's single pill: it has a session,
     * is tagged with that session, and is not an ask. */
    fun stacks(m: TrayMessage): Boolean =
      m.sessionId.isNotEmpty() && m.tag == m.sessionId && m.requestId == null
  }
}
