package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A renderable question parsed leniently from tool arguments: accepts `{questions:[{ question, header,
 * options:[{label,value,description}], multiSelect }]}` or simpler variants.
 */
data class QuestionSpec(
    val header: String?,
    val question: String?,
    val key: String,
    val options: List<Option>,
    val multi: Boolean,
    /** true when a free-form answer was requested or no options were given. */
    val allowsFreeform: Boolean,
    val placeholder: String?,
) {
    data class Option(val label: String, val value: String, val description: String?)

    companion object {
        fun parseAll(arguments: JsonObject?): List<QuestionSpec> {
            // A null arguments object or a missing "questions" array gives an empty list; entries
            // that fail to parse are dropped silently.
            val qs = getArr(arguments?.get("questions")).orEmpty()
            return qs.mapNotNull { parse(it) }
        }

        /**
         * Whitespace-only strings count as absent, so they never become labels, values or keys.
         */
        private fun nonBlank(s: String?): String? = s?.takeIf { it.isNotBlank() }

        private fun parse(q: JsonElement): QuestionSpec? {
            val question = nonBlank(getStr(q["question"]))
            val header = nonBlank(getStr(q["header"]))
            // The key is the question text, else the header. An entry with neither is skipped, and
            // two questions with equal text share a key.
            val text = question ?: header ?: return null
            val opts = getArr(q["options"]).orEmpty().mapNotNull { o ->
                if (o is JsonPrimitive) {
                    // "string options" — a bare `["yes","no"]` gives no separate value, so label == value.
                    nonBlank(o.content)?.let { Option(it, it, null) }
                } else {
                    // Value is taken from value, then choice, then label.
                    val value = nonBlank(getStr(o["value"])) ?: nonBlank(getStr(o["choice"])) ?: nonBlank(getStr(o["label"]))
                        ?: return@mapNotNull null
                    // {"value":"y"} gives label "y".
                    val label = nonBlank(getStr(o["label"])) ?: value
                    Option(label, value, nonBlank(getStr(o["description"])))
                }
            }
            // A present, non-null freeform that is not literally false allows free-form answers.
            // The placeholder is read from the same element.
            val freeform = q["freeform"]
            return QuestionSpec(
                header = header,
                question = question,
                key = text,
                options = opts,
                multi = getBool(q["multiSelect"]) == true || getBool(q["multiple"]) == true,
                // When no options are given, free-form input is always allowed.
                allowsFreeform = (freeform != null && getBool(freeform) != false && freeform !is JsonNull) || opts.isEmpty(),
                placeholder = nonBlank(getStr(freeform?.get("placeholder"))),
            )
        }
    }
}
