package com.zenmerex.app.core.text

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.entities.EntityConverter
import org.intellij.markdown.parser.MarkdownParser
import org.intellij.markdown.MarkdownElementTypes

internal object SafeLinks {

    enum class Action { Open, Ask, Refuse }

    data class PlainLink(val start: Int, val text: String) {
        val url: String get() = if (text.startsWith("www.", ignoreCase = true)) "https://$text" else text
    }

    private val urlRegex = Regex("""(?i)(?<![\p{L}\p{N}_])(?:https?://|www\.)[^\s<>«»"]+""")
    private val schemeRegex = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")

    fun plainLinks(text: String): List<PlainLink> = urlRegex.findAll(text).map {
        PlainLink(start = it.range.first, text = trimTrailing(it.value))
    }.toList()

    /** Trims trailing [punctuation]; a closing parenthesis goes only when it has no opening partner. */
    fun trimTrailing(value: String, punctuation: String = ".,!?:;»\"'"): String {
        var end = value.length
        while (end > 0) {
            val c = value[end - 1]
            val head = value.substring(0, end)
            if (c in punctuation) end--
            else if (c == ')' && head.count { it == '(' } < head.count { it == ')' }) end--
            else break
        }
        return value.substring(0, end)
    }

    fun webLinks(markdown: String): List<String> {
        val links = scanLinks(markdown)
        // Plain-text URLs are scanned only from prose outside link syntax.
        val plainUrls = plainLinks(RichCopy.drawnWords(links.outsideLinks)).map { it.url }
        // distinct keeps the first occurrence, so plain URLs come before link destinations.
        return (plainUrls + links.destinations).filter { scheme(it) in listOf("http", "https") }.distinct()
    }

    fun scheme(url: String): String? = schemeRegex.find(url.trim())?.groupValues?.get(1)?.lowercase()

    /**
     * How a tapped link is handled. Web links open directly only when the visible text spells out
     * the destination and it is not disguised; otherwise they ask. Unknown schemes are refused.
     */
    fun decide(url: String, visible: String, disguised: Set<String> = emptySet()): Action = when (scheme(url)) {
        "https" -> if (!disguised.contains(normalized(url)) && shown(url, visible)) Action.Open else Action.Ask
        "http" -> if (!disguised.contains(normalized(url)) && shown(url, visible)) Action.Open else Action.Ask
        "tel", "mailto" -> Action.Ask
        "zenmerex-movie", "zenmerex-file", "zenmerex-mention" -> Action.Open
        else -> Action.Refuse
    }

    /**
     * Destinations whose link text does not spell them out, plus every reference definition's
     * destination.
     */
    fun disguised(markdown: String): Set<String> = scanLinks(markdown).disguised

    /** Prose with links blanked out, the link destinations found, and the disguised destinations. */
    private data class Links(val outsideLinks: String, val destinations: Set<String>, val disguised: Set<String>)

    private fun scanLinks(markdown: String): Links {
        val root = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(markdown)
        val out = HashSet<String>()
        val destinations = LinkedHashSet<String>()
        val definitions = LinkedHashMap<String, String>()
        val references = ArrayList<String>()
        /**
         * The copy keeps the markdown's offsets, so parser node offsets index it directly.
         */
        val outside = markdown.toCharArray()
        walk(markdown, out, destinations, outside, definitions, references, root)
        // Only definitions that are referenced contribute their destination.
        references.forEach { label -> definitions[label]?.let(destinations::add) }
        return Links(outside.concatToString(), destinations, out)
    }

    /** The destination with entity references and backslash escapes decoded. */
    fun normalized(url: String): String {
        // The entity converter leaves its output HTML-escaped, so the replacements turn it back
        // into raw characters. "&amp;" goes last, so "&amp;lt;" becomes "&lt;" and not "<".
        val entities = EntityConverter.replaceEntities(url.trim(), true, true)
        return entities
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
    }

    /**
     * Whether the visible text contains the URL as a standalone word. A `www.` address may also
     * appear without its scheme.
     */
    private fun shown(url: String, visible: String): Boolean {
        val bare = url.substringAfter("://")
        val candidates = buildList {
            add(url)
            if (bare.startsWith("www.", ignoreCase = true)) add(bare)
        }
        return candidates.any { candidate ->
            val pattern = Regex(
                "(?<![^\\s(«\"'])" + Regex.escape(candidate) +
                    "(?=$|[\\s)»\"']|[.,!?:;](?:$|[\\s)»\"']))"
            )
            pattern.containsMatchIn(visible)
        }
    }

    /** Blanks out a link node in the prose, preserving line breaks for the plain scan. */
    private fun maskOutside(outside: CharArray, n: ASTNode) {
        for (i in n.startOffset until n.endOffset) {
            if (outside[i] != '\n' && outside[i] != '\r') outside[i] = ' '
        }
    }

    /**
     * Labels match case-insensitively, with runs of whitespace collapsed: "[Foo  Bar]" gives "foo
     * bar".
     */
    private fun label(markdown: String, node: ASTNode): String = node.getTextInNode(markdown)
        .toString().removePrefix("[").removeSuffix("]").trim().lowercase().split(Regex("\\s+")).joinToString(" ")

    private fun walk(
        markdown: String,
        out: MutableSet<String>,
        destinations: MutableSet<String>,
        outside: CharArray,
        definitions: MutableMap<String, String>,
        references: MutableList<String>,
        n: ASTNode,
    ) {
        when (n.type) {
            MarkdownElementTypes.INLINE_LINK -> {
                val words = n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                    ?.getTextInNode(markdown)?.toString()?.removePrefix("[")?.removeSuffix("]")
                    ?.let(::normalized) ?: ""
                val dest = n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                    ?.getTextInNode(markdown)?.toString()?.trim()?.removePrefix("<")?.removeSuffix(">")
                    ?.let(::normalized)
                // Text and destination are both normalized, so an escape or entity alone does not
                // mark a link disguised. A link with no text compares as "" and is disguised.
                if (dest != null && words != dest) out.add(dest)
                if (dest != null) destinations.add(dest)
                maskOutside(outside, n)
                return
            }
            MarkdownElementTypes.LINK_DEFINITION -> {
                n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                    ?.getTextInNode(markdown)?.toString()?.trim()?.removePrefix("<")
                    ?.removeSuffix(">")
                    ?.let(::normalized)
                    ?.let { actual ->
                        out.add(actual)
                        // The first definition of a label wins.
                        n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                            ?.let { definitions.getOrPut(label(markdown, it)) { actual } }
                    }
                maskOutside(outside, n)
                return
            }
            // A used reference (`[text][label]`, shortcut `[text]`) draws its definition.
            MarkdownElementTypes.FULL_REFERENCE_LINK, MarkdownElementTypes.SHORT_REFERENCE_LINK -> {
                // A shortcut or collapsed reference has no usable label, so its text serves as the
                // label.
                val reference = n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                    ?.let { label(markdown, it) }?.takeIf(String::isNotBlank)
                    ?: n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }?.let { label(markdown, it) }
                reference?.let(references::add)
                maskOutside(outside, n)
                return
            }
        }
        n.children.forEach { walk(markdown, out, destinations, outside, definitions, references, it) }
    }
}
