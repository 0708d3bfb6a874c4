package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.TimelineGrouping
import java.time.ZoneId

/**
 * Works out, for each timeline item, how its bubble groups with its
 * neighbours and which day it starts, if any.
 */
object BubbleRuns {

  /** Five minutes, in milliseconds. */
  const val GROUP_MS = 5 * 60_000L

  /**
   * The grouping and day of one item.
   */
  class Look(val group: BubbleGroup, val day: Long?)

  /**
   * Which run an item belongs to, or null for an item that belongs to
   * none.
   */
  private fun author(
    it: ChatItem,
    answersInBubbles: Boolean,
  ): String? =
    when (it) {
      // A forward counts as the user's even without text.
      is ChatItem.User -> it.from?.let { f -> "chat:${f.sessionId}" }
        ?: "me".takeIf { _ ->
          // A blank message with no forward gets null and joins no run.
          it.text.isNotBlank() || it.forward != null
        }
      // Answers join a run only when shown as bubbles and not rejected,
      // keyed by the session they answer.
      is ChatItem.AgentText -> if (answersInBubbles &&
        it.rejection == null
      ) {
        "agent" + (it.to?.let { t -> ">${t.sessionId}" } ?: "")
      } else {
        null
      }
      else -> null
    }

  /**
   * A note group takes the time of its first note, so it must hold at least one. Any other kind
   * gets 0, which of() passes on as no time.
   */
  private fun at(it: ChatItem): Long =
    when (it) {
      is ChatItem.User -> it.createdAt
      is ChatItem.AgentText -> it.createdAt
      is ChatItem.Note -> it.at
      is ChatItem.NoteGroup -> it.notes.first().at
      is ChatItem.MemoryTrace -> it.at
      is ChatItem.Receipt -> it.at
      else -> 0L
    }

  /**
   * The looks of a whole timeline in one pass. Items with no grouping
   * and no day are left out.
   */
  fun of(
    items: List<ChatItem>,
    answersInBubbles: Boolean,
    zone: ZoneId = ZoneId.systemDefault(),
  ): Map<String, Look> {
    // Entries are built in item order, so looks[i] is read for items[i].
    val looks = TimelineGrouping.of(
      items.map {
        TimelineGrouping.Entry(
          at(it).takeIf { t -> t > 0 },
          author(it, answersInBubbles),
        )
      },
      zone,
    )
    return buildMap {
      items.forEachIndexed { i, it ->
        val look = looks[i]
        val group = BubbleGroup(look.top, look.bottom)
        // Only items that start a day or touch a neighbour get an entry, so a missing key means an
        // ungrouped bubble with no day.
        if (look.day != null || group != BubbleGroup()) {
          put(it.key, Look(group, look.day))
        }
      }
    }
  }
}
