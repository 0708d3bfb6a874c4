/*
 * Holds the observable state of an emoji panel: whether it is open, searching or docked, its
 * height, and the recent emojis and skin tones. Recents, tones, height and docking are written to
 * prefs when prefs is non-null. A reaction instance keeps its recents under reactionRecent and
 * sends tone choices to its composer, so both share one tone map. close resets open, toKeyboard
 * and searching together, and dock and undock call it first.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.emoji.EmojiMemory

@Stable class EmojiKeyboardState(private val prefs: AppPrefs?, open: Boolean, private val reactions: Boolean = false, private val composer: EmojiKeyboardState? = null) {
  var open by mutableStateOf(open); internal set; internal var toKeyboard by mutableStateOf(false); internal var searching by mutableStateOf(false)
  /**
   * A saved height outside 160..520 falls back to 290dp, so a saved 600 opens at 290dp.
   */
  internal var keyboardHeight by mutableStateOf((prefs?.emojiKeyboardHeight?.takeIf { it in 160..520 } ?: 290).dp)
  private val savedRecent get() = (if (reactions) prefs?.reactionRecent else prefs?.emojiRecent) ?: ""
  private fun setSavedRecent(v: String) { if (reactions) prefs?.reactionRecent = v else prefs?.emojiRecent = v }
  internal var recent by mutableStateOf(EmojiMemory.recent(savedRecent)); private set
  private var ownTones by mutableStateOf(EmojiMemory.tones(prefs?.emojiTones ?: ""))
  // A reaction picker shares the tones of the composer it belongs to.
  internal val tones: Map<String, String> get() = composer?.tones ?: ownTones
  var docked by mutableStateOf(prefs?.emojiDocked ?: false); private set
  var dockable by mutableStateOf(false)
  val inColumn get() = docked && dockable
  internal var dismissedAt = 0L
  fun close() { open = false; toKeyboard = false; searching = false }
  fun dock() { close(); docked = true; prefs?.emojiDocked = true }
  fun undock() { close(); docked = false; prefs?.emojiDocked = false }
  internal fun openPanel() { open = true; toKeyboard = false }
  /**
   * The same string is both parsed into recent and saved, so memory and prefs stay equal.
   */
  internal fun used(emoji: String) { val next = EmojiMemory.used(recent.joinToString(" "), emoji); recent = EmojiMemory.recent(next); setSavedRecent(next) }
  internal fun toned(base: String, variant: String) {
    // The return skips the local update, because tones reads the composer's map.
    composer?.let { state -> state.toned(base, variant); return }
    val next = EmojiMemory.toned(tones.entries.joinToString(" ") { "${it.key}=${it.value}" }, base, variant)
    ownTones = EmojiMemory.tones(next); prefs?.emojiTones = next
  }
  // Remembers a plausible keyboard height, ignoring changes of 2dp or less.
  internal fun keyboardSeen(height: Dp) {
    // Heights outside 160..520dp are ignored.
    if (height !in 160.dp..520.dp || (height - keyboardHeight).value in -2f..2f) return
    keyboardHeight = height; prefs?.emojiKeyboardHeight = height.value.toInt()
  }
}
