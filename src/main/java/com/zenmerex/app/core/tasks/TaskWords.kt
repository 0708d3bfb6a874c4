package com.zenmerex.app.core.tasks

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Task vocabulary: Russian wording for durations, run counts and the one-line event log.
 */
@StabilityInferred(parameters = 1)
object TaskWords {
  // Stored field name → the human word the log's "what changed" line shows.
  private val FIELD_WORDS: Map<String, String> = mapOf(
    "title" to "название",
    "brief" to "постановка",
    "doneWhen" to "«готово, когда»",
    "plane" to "задача Plane",
    "parentId" to "родитель",
  )

  /** A short human duration: "13 ч 47 мин", "2 дн. 5 ч", "40 мин". */
  fun duration(ms: Long): String {
    // Whole minutes, truncated, so anything under 60 000 ms or below zero reads as under a minute.
    val min = (ms / 60_000).coerceAtLeast(0)
    // Past a day the leftover minutes are dropped: 3180 min gives "2 дн. 5 ч".
    return when {
      min < 1 -> "меньше минуты"
      min < 60 -> "$min мин"
      // 827 min gives "13 ч 47 мин"; 120 min gives "2 ч" with no zero-minute tail.
      min < 24 * 60 -> "${min / 60} ч${if (min % 60 > 0) " ${min % 60} мин" else ""}"
      else -> "${min / (24 * 60)} дн.${((min / 60) % 24).let { h -> if (h > 0) " $h ч" else "" }}"
    }
  }

  /** Time from creation to closure (or to now, if still open). */
  fun spent(task: TaskItem, now: Long): Long = (task.closed?.at ?: now) - task.createdAt

  /** "1 прогон", "3 прогона", "5 прогонов". */
  fun runs(n: Int): String = "$n ${plural(n, "прогон", "прогона", "прогонов")}"

  fun plural(n: Int, one: String, few: String, many: String): String {
    val m100 = n % 100
    val m10 = n % 10
    return when {
      // Checked before the last digit so 11 to 14 take the many form: 11 gives прогонов, 21 gives
      // прогон, 24 gives прогона. A negative n gives negative remainders and always lands on many.
      m100 in 11..14 -> many
      m10 == 1 -> one
      m10 in 2..4 -> few
      else -> many
    }
  }

  /**
   * The one-line Russian gloss of an event. [runTitle] resolves a run event's session id to a title
   * for that run; without a title the event falls back to the generic line.
   */
  fun event(e: TaskEvent, runTitle: (String) -> String? = { null }): String =
    when (e.kind) {
      "run_started" -> {
        val title = e.sessionId?.let(runTitle)?.let { ": «$it»" } ?: ""
        "Начат прогон$title"
      }
      "run_continued" -> {
        val title = e.sessionId?.let(runTitle)?.let { ": «$it»" } ?: ""
        "Прогон продолжен$title"
      }
      "status" -> {
        val what = when {
          // A close with no resolution reads as Done.
          e.to == TaskStatus.Closed -> "Закрыта: ${(e.resolution ?: TaskResolution.Done).word}"
          e.from == TaskStatus.Closed -> "Переоткрыта"
          else -> "Статус: ${e.to?.word ?: "?"}"
        }
        // Missing or blank text adds no dash suffix.
        what + (e.text?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")
      }
      "created" -> "Задача заведена"
      "updated" -> "Изменено: " + e.fields.joinToString(", ") { FIELD_WORDS[it] ?: it }.ifBlank { "поля" }
      "note" -> e.text?.takeIf { it.isNotBlank() } ?: "Запись"
      else -> e.text?.takeIf { it.isNotBlank() } ?: e.kind
    }
}
