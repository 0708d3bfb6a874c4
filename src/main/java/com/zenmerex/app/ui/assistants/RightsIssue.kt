package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantSandbox

/**
 * One problem found in the rights check. The raw text comes from the cage;
 * the reason is the plain Russian sentence shown to the person.
 */
data class RightsIssue(
    val title: String,
    /** Plain-language reason. */
    val reason: String,
    /** The cage's own words. */
    val raw: String,
    /** Where the problem is, for modules, folders and files. */
    val where: String?,
    val kind: Kind,
) {
    enum class Kind { Cage, Module, Folder, File, Computer }

    /** Whether this cage problem is about the chosen provider or model. */
    val needsModel: Boolean get() = kind == Kind.Cage && modelReasons.any { raw.startsWith(it) }

    /** Whether this module asks for a sign-in to its service. */
    val needsLogin: Boolean get() =
        kind == Kind.Module && (raw.contains("OAuth") || raw.contains("mcp login"))

    companion object {
        private val modelReasons = listOf(
            "provider ", "nothing is chosen for OpenCode", "a Claude subscription",
            "an API key", "OpenCode in ",
        )
        /** `Модуль «name» (где): причина`, `Папка «name» клетке не открыта (где): причина` … */
        private val note = Regex("""^(Модуль|Папка|Файл) «(.+)» (?:не дошёл до клетки |клетке не открыта )?\(([^)]*)\): (.+)$""")

        fun from(status: AssistantSandbox.Status?): List<RightsIssue> {
            if (status == null) return emptyList()
            val issues = mutableListOf<RightsIssue>()
            // unavailable and reason can carry the same text; distinct keeps one cage issue for
            // it, and nulls are dropped.
            for (raw in listOfNotNull(status.unavailable, status.reason).distinct()) {
                // This placeholder is not a problem, so it gets no entry.
                if (raw == "self-test not run yet") continue
                val text = AssistantSandbox.reasonText(raw)
                // When reasonText returns the raw text unchanged, a general sentence is shown
                // instead.
                issues += RightsIssue("Клетка", text.takeIf { it != raw }
                    ?: "На компьютере клетка пока не запускается.", raw, null, Kind.Cage)
            }
            for (warning in status.warnings) {
                val m = note.matchEntire(warning)
                // A warning outside the module, folder or file pattern becomes a Computer issue.
                if (m == null) {
                    val plain = AssistantSandbox.warningText(warning)
                    issues += RightsIssue("Компьютер", plain.takeIf { it != warning }
                        ?: "Компьютер сообщил о проблеме с клеткой.", warning, null, Kind.Computer)
                    continue
                }
                // where is the text inside the parentheses and may be empty.
                val (kind, name, where, ground) = m.destructured
                val k = when (kind) {
                    "Модуль" -> Kind.Module; "Папка" -> Kind.Folder; else -> Kind.File
                }
                val reason = when {
                    // Order matters: a sign-in hint wins over the other module reasons.
                    k == Kind.Module && (ground.contains("OAuth") || ground.contains("mcp login")) ->
                        "Сервис просит вход на компьютере ассистента."
                    k == Kind.Module && ground.startsWith("не ответил") -> "Модуль не ответил компьютеру ассистента."
                    k == Kind.Module -> "Модуль не удалось открыть в клетке."
                    else -> ground.replaceFirstChar { it.uppercase() }
                }
                issues += RightsIssue(name, reason, warning, where, k)
            }
            // Identical warnings give equal data objects, so repeats are dropped.
            return issues.distinct()
        }
    }
}
