package com.zenmerex.app.core.people

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * Shared rendering helpers for people cards.
 *
 * Markdown links whose destination resolves to a known file are rewritten. An indexed file gets a
 * synthetic [SCHEME]`<index>` destination. A link to a file without an index is reduced to its label text,
 * or, for an image, to a `<name>` destination. Only local or `file://` destinations are considered;
 * web, anchor, mailto and already rewritten links are left untouched. Afterwards, directory prefixes in
 * front of known file names are stripped from the remaining text.
 */
@StabilityInferred(parameters = 1)
object PeopleFileLinks {
    /** Scheme marker embedding the file index into a linked destination. */
    const val SCHEME = "zenmerex-file:"

    /** A file the card shows a reference for, with its optional path and index. */
    data class File(
        val name: String,
        val path: String?,
        val index: Int?,
    )

    private val parser = MarkdownParser(GFMFlavourDescriptor())

    /** The non-negative file index of a [SCHEME] url, or null for any other url. */
    fun indexOf(url: String): Int? =
        url.takeIf { it.startsWith(SCHEME) }?.removePrefix(SCHEME)?.toIntOrNull()?.takeIf { it >= 0 }

    /** Rewrites file-matching links and strips path prefixes of known files. Returns [text] unchanged when nothing matches. */
    fun forPerson(
        text: String,
        files: List<File>,
    ): String {
        if (files.isEmpty() || text.isBlank()) return text
        val root =
            runCatching { parser.buildMarkdownTreeFromString(text) }.getOrElse { return text }
        val edits = ArrayList<Triple<Int, Int, String>>()
        walk(text, files, edits, root)
        // Applied from the end so earlier offsets stay valid.
        var result =
            edits
                .sortedByDescending { it.first }
                .fold(text) { acc, (start, end, repl) -> acc.replaceRange(start, end, repl) }
        // Full paths of known files written out in the text are reduced to the file name.
        for (f in files) {
            val p = f.path?.takeIf { '/' in it || '\\' in it } ?: continue
            result = result.replace("file://$p", f.name).replace(p, f.name)
        }
        // Any other directory prefix in front of a known file name is dropped as well.
        for (f in files.distinctBy { it.name }) {
            val path =
                Regex(
                    "(?<![^\\s\\[\\]()<>`'\"\u00ab])(?:file://)?(?:[A-Za-z]:)?(?:[^\\s\\[\\]()<>`'\"\u00ab\u00bb\\\\/:]*[\\\\/])+" +
                        Regex.escape(f.name) + "(?![\\p{L}\\p{N}_]|\\.[\\p{L}\\p{N}_])",
                )
            result = path.replace(result, Regex.escapeReplacement(f.name))
        }
        return result
    }

    /** The edit for a link that resolves to a known file, or null for anything else. */
    private fun linkEdit(
        text: String,
        link: ASTNode,
        files: List<File>,
    ): Triple<Int, Int, String>? {
        val dest = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION } ?: return null
        val found = text.substring(dest.startOffset, dest.endOffset).trim().removePrefix("<").removeSuffix(">")
        if (found.isBlank()) return null
        // Keep provider/web destinations; only local and file:// links are rewritten.
        if ("://" in found && !found.startsWith("file://", ignoreCase = true)) return null
        if (found.startsWith(SCHEME)) return null // already a synthetic file link; leave it alone
        if (found.startsWith("#") || found.startsWith("mailto:", ignoreCase = true)) return null
        val path = MediaRefs.extract("![]($found)").firstOrNull() ?: found
        val name = RemotePath.name(path)
        // Match by path first, then by base name.
        val file =
            files.firstOrNull { f -> f.path?.let { samePath(it, path) } == true }
                ?: files.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: return null
        val isImage = link.parent?.type == MarkdownElementTypes.IMAGE
        if (file.index != null) {
            return Triple(dest.startOffset, dest.endOffset, SCHEME + file.index)
        }
        // A plain link to a file without an index is replaced by its label text.
        if (!isImage) {
            val words = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT } ?: return null
            return Triple(
                link.startOffset,
                link.endOffset,
                text.substring(words.startOffset, words.endOffset).removePrefix("[").removeSuffix("]"),
            )
        }
        return Triple(dest.startOffset, dest.endOffset, "<${file.name}>")
    }

    /** Paths compare case-insensitively on Windows; a relative path also matches as a suffix. */
    private fun samePath(a: String, b: String): Boolean {
        val x = samePathNorm(a)
        val y = samePathNorm(b)
        return x == y || (!y.startsWith("/") && x.endsWith("/" + y.removePrefix("~/")))
    }

    /** Collects edits for every inline link in the tree. */
    private fun walk(
        text: String,
        files: List<File>,
        edits: ArrayList<Triple<Int, Int, String>>,
        n: ASTNode,
    ) {
        if (n.type == MarkdownElementTypes.INLINE_LINK) {
            linkEdit(text, n, files)?.let(edits::add)
        }
        n.children.forEach { walk(text, files, edits, it) }
    }

    private fun samePathNorm(p: String): String {
        val normalized = p.replace('\\', '/').removePrefix("./")
        return if (RemotePath.isWindows(p)) normalized.lowercase() else normalized
    }
}
