package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

// Возраст, после которого сигналы завершившегося хода считаются устаревшими.
const val STALE_SIGNAL_MS = 2 * 60_000L

// Финальные статусы хода.
internal val ENDED_TURN = setOf("completed", "cancelled", "failed")

// Сессии, для которых markedStale(now) вернул копию, заменяются этой копией; иначе карта возвращается как есть.
fun dropQuietTurns(all: Map<String, SessionInfo>, now: Long): Map<String, SessionInfo> {
  val stale = all.values.mapNotNull { it.markedStale(now) }
  // Map.plus lets later entries win, so each stale copy replaces the entry stored under its id.
  return if (stale.isEmpty()) all else all + stale.associateBy { it.id }
}

// Модель по id: точное совпадение, затем id без суффикса "[1m]" ("opus[1m]" → "opus"),
// затем по resolvedModelId, предпочитая строку, отличную от "default".
fun List<ModelInfo>.findModel(id: String?): ModelInfo? {
  if (id.isNullOrBlank()) return null
  val base = id.removeSuffix("[1m]")
  return firstOrNull { it.id == id }
    ?: firstOrNull { it.id == base }
    ?: filter { it.resolvedModelId == id || it.resolvedModelId == base }
      .let { it.firstOrNull { alias -> alias.id != "default" } ?: it.firstOrNull() }
}

// Вход пикера: всё кроме "default", с нечувствительным к регистру фильтром по name/id.
fun List<ModelInfo>.pickable(query: String = ""): List<ModelInfo> = filter {
  it.id != "default" && (query.isBlank() || it.name.contains(query, true) || it.id.contains(query, true))
}

/** [modelName] in call form, for callers holding the list apart. */
@JvmName("modelNameOf")
fun modelName(models: List<ModelInfo>, id: String?): String = models.modelName(id)

fun List<ModelInfo>.modelName(id: String?): String {
  if (id != null) { // пустая строка или "default" — модель не задана
    val selected = id.trim().takeIf { it.isNotEmpty() && !it.equals("default", true) }
    if (selected != null) {
      findModel(selected)?.let { entry ->
        val entryName = entry.name.trim().takeIf { it.isNotEmpty() && it != entry.id && it != selected }
        if (entryName != null) return entryName
      }
      // Example: "x/claude-sonnet-4-5" plus "-20" and six digits reduces to "claude-sonnet-4-5",
      // which is shown as "Sonnet 4.5".
      val base = selected.substringAfterLast('/').removeSuffix("[1m]").replace(MODEL_DATE_SUFFIX, "")
      // Delimited claude alias keeps its version: claude-opus-4-8 → Opus 4.8.
      CLAUDE_MODEL_NAME.matchEntire(base)?.let { m ->
        val family = m.groupValues[1].lowercase().replaceFirstChar { it.uppercaseChar() }
        val version = m.groupValues[2].replace('-', '.')
        // A bare alias like "claude-haiku" has no version group, giving just "Haiku".
        return if (version.isEmpty()) family else "$family $version"
      }
      // Delimited fallback: words split on hyphen or underscore (gemini-2.5-flash → Gemini 2.5 Flash; gpt-5-1 → GPT 5 1).
      val words = base.split('-', '_').filter { it.isNotBlank() }.joinToString(" ") { if (it.equals("gpt", true)) "GPT" else it.replaceFirstChar(Char::uppercaseChar) }
      // The base can be empty, for example for an id ending in '/'.
      return words.ifBlank { "Другая модель" }
    }
  }
  return "модель по умолчанию"
}

fun List<ModelInfo>.effortOptionFor(modelId: String?): ModelOption? {
  // An unknown or null id falls back to the first model that has an effort option.
  val effective = findModel(modelId)
    ?: return firstNotNullOfOrNull { it.effortOption }
  return effective.effortOption
}

fun parseModels(src: JsonObject?): List<ModelInfo> =
  (src["availableModels"].arr ?: emptyList()).mapNotNull { m ->
    val id = m["id"].str ?: return@mapNotNull null
    val options = (m["modelOptions"].arr ?: emptyList()).mapNotNull { o ->
      val oid = o["id"].str ?: return@mapNotNull null
      ModelOption(
        oid,
        o["name"].str ?: oid,
        o["type"].str ?: "select",
        o["currentValue"].strAny,
        (o["options"].arr ?: emptyList()).mapNotNull { c ->
          val v = c["value"].strAny ?: return@mapNotNull null
          ModelOptionChoice(v, c["name"].str ?: v, c["description"].str)
        },
      )
    }
    ModelInfo(id, m["name"].str ?: id, m["description"].str, options, m["contextWindowTokens"].long, m["resolvedModelId"].str)
  }

// Подпись билда рантайма вроде «1.5.0-alpha.83» из пути `…/versions/1.5.0-alpha.83/…`; null, если такого сегмента нет.
fun runnerBuildOf(dir: String?): String? =
    dir?.let { RUNNER_BUILD.find(it)?.groupValues?.get(1) }

// Читаемое название окна лимита по его id: seven_day_opus → «Неделя · Opus», five_hour_api → «5 часов · API».
fun windowTitle(id: String): String? =
    when {
      id.startsWith("seven_day_") -> "Неделя" to id.removePrefix("seven_day_")
      id.startsWith("five_hour_") -> "5 часов" to id.removePrefix("five_hour_")
      else -> return null
    }.let { (head, rest) ->
      val scope = rest.split('_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
        if (w == "api" || w == "mcp") w.uppercase() else w.replaceFirstChar { it.uppercase() }
      }
      // "five_hour_" alone leaves no scope, giving just "5 часов".
      if (scope.isEmpty()) head else "$head · $scope"
    }

// Окно по словам primary/secondary в id или подписи.
internal fun codexWindow(id: String, label: String): String? {
  val words = "${id.lowercase()} ${label.lowercase()}"
  // If both words appear, "secondary" wins.
  return when {
    "secondary" in words -> "Неделя"
    "primary" in words -> "5 часов"
    else -> null
  }
}

internal fun windowKind(id: String, label: String): String? = when {
  id == "five_hour" || id == "5h" || id == "session" || id.startsWith("five_hour_") -> "5 часов"
  id == "seven_day" || id == "weekly" || id == "week" || id.startsWith("seven_day_") -> "Неделя"
  else -> codexWindow(id, label)
}

private val MODEL_DATE_SUFFIX = Regex("-20\\d{6}$")
private val CLAUDE_MODEL_NAME = Regex("^claude-([a-z]+)(?:-(\\d+(?:[-.]\\d+)*))?$", RegexOption.IGNORE_CASE)
/**
 * The build segment must be bounded by '/' or '\' on both sides, or end the path.
 */
private val RUNNER_BUILD = Regex("[\\\\/]versions[\\\\/](\\d+\\.\\d+\\.\\d+-[A-Za-z]+\\.?\\d+)(?:[\\\\/]|$)")

// Idempotent: maps permission-mode aliases onto default/plan/safe-yolo/yolo/read-only;
// whitespace and '_' turn into '-', and runs of '-' collapse into one.
fun canonicalPermissionMode(mode: String?): String? {
  val squashed = buildString {
    for (ch in mode?.trim()?.lowercase() ?: return null) {
      val d = if (ch.isWhitespace() || ch == '_') '-' else ch
      // A '-' is appended only when the previous character is not '-', so "Accept__ Edits" becomes
      // "accept-edits".
      if (d != '-' || lastOrNull() != '-') append(d)
    }
  }
  return when (squashed) {
    "default", "normal", "prompt", "ask" -> "default"
    "plan" -> "plan"
    "safe-yolo", "auto", "safe", "acceptedits", "accept-edits",
    "auto-edit", "safeyolo", "workspacewrite", "workspace", "workspace-write" -> "safe-yolo"
    "yolo", "danger-full-access", "full-access", "bypass", "bypasspermissions",
    "bypass-permissions", "danger", "full",
    "dontask", "dont-ask" -> "yolo"
    "read-only", "readonly", "ro", "no-tools", "read", "notools"
      -> "read-only"
    // Unknown value passes through unchanged.
    else -> mode
  }
}
