package com.zenmerex.app.core.plans

import com.zenmerex.app.core.text.ruPlural

/**
 * Notes, folders and files of the «Заметки» tab: what counts as each, how they
 * are listed, named, made and moved. Every call is pure.
 */
object Notes {

    /** A folder with how much is in it — notes and files counted apart. */
    data class Folder(val item: PlanItem, val notes: Int, val files: Int) {
        val id: String get() = item.id
        val name: String get() = item.title
        val count: Int get() = notes + files
    }

    /**
     * Entries separated by [PlanItem.pinned]; [all] reads pinned first, then the
     * rest, each group in the order it was given.
     */
    data class Shelf(val pinned: List<PlanItem>, val rest: List<PlanItem>) {
        val isEmpty: Boolean get() = pinned.isEmpty() && rest.isEmpty()
        val size: Int get() = pinned.size + rest.size
        val all: List<PlanItem> get() = pinned + rest
    }

    /** Longest folder name the app keeps. */
    const val FOLDER_NAME_MAX = 60

    // --- What the tab works with ----------------------------------------------------------

    /** A standalone text note. */
    fun isNote(i: PlanItem) = i.type == PlanType.Note

    /** A real folder — a [PlanItem] of its own. */
    fun isFolder(i: PlanItem) = i.type == PlanType.Folder

    /** A file the user added. */
    fun isFile(i: PlanItem) = i.type == PlanType.File

    /** Everything the tab accepts — notes, folders and files alike. */
    fun isOfNotes(i: PlanItem) =
        i.type == PlanType.Note || i.type == PlanType.Folder || i.type == PlanType.File

    /**
     * What the tab shows as an entry on its own — a note or a file. Folders
     * are not entries: they group these.
     */
    fun isEntry(i: PlanItem) = isNote(i) || isFile(i)

    /** Live (not archived) folders by id. */
    fun folderMap(items: Collection<PlanItem>): Map<String, PlanItem> =
        items.filter { isFolder(it) && !it.archived }.associateBy { it.id }

    /**
     * The folder an entry sits in, or null. [PlanItem.folder] is a bare id: when
     * that folder was archived or is gone, the entry counts as top level.
     */
    fun folderOf(item: PlanItem, folders: Map<String, PlanItem>): PlanItem? =
        item.folder?.let { folders[it] }

    /**
     * Live folders with their counts, the most recently touched first — a folder
     * is as fresh as its newest entry.
     */
    fun folders(items: Collection<PlanItem>): List<Folder> {
        val folders = folderMap(items)
        val entries = items.filter { isEntry(it) && !it.archived }
        // Entries whose folder is archived or gone land under the null key, so no listed folder
        // counts them.
        val inside = entries.groupBy { folderOf(it, folders)?.id }
        return folders.values.map { folder ->
            val held = inside[folder.id].orEmpty()
            Folder(folder, notes = held.count { isNote(it) }, files = held.count { isFile(it) }) to
                maxOf(folder.updatedAt, held.maxOfOrNull { it.updatedAt } ?: 0L)
        }.sortedWith(compareByDescending<Pair<Folder, Long>> { it.second }.thenBy { it.first.name })
            .map { it.first }
    }

    /**
     * Markers a line of markup may open with: headings, quotes, bullets,
     * numbering and a checkbox.
     */
    private val LINE_MARKS =
        Regex("^(?:#{1,6}\\s+|>\\s*|[-*+]\\s+|\\d+[.)]\\s+)*(?:\\[[ xX]\\]\\s+)?")

    private const val TITLE_MAX = 60

    /** Entries of [folder] (null — top level), optionally narrowed by [query], newest first */
    fun of(items: Collection<PlanItem>, query: String = "", folder: String? = null): Shelf {
        val q = query.trim()
        val folders = folderMap(items)
        // A search from the tab's top level looks in every folder as well.
        val everywhere = folder == null && q.isNotEmpty()
        val entries = items
            .filter {
                isEntry(it) && !it.archived &&
                    (everywhere || folderOf(it, folders)?.id == folder) &&
                    (q.isEmpty() || matches(it, q))
            }
            .sortedByDescending { it.updatedAt }
        // filter keeps order, so both groups stay newest first.
        return Shelf(pinned = entries.filter { it.pinned }, rest = entries.filterNot { it.pinned })
    }

    /**
     * A file entry also matches by its file name. A missing text counts as empty.
     */
    private fun matches(i: PlanItem, q: String) =
        i.title.contains(q, ignoreCase = true) ||
            (i.text.orEmpty()).contains(q, ignoreCase = true) ||
            (i.file?.name?.contains(q, ignoreCase = true) == true)

    /** Whether the user has saved anything at all in the tab */
    fun anything(items: Collection<PlanItem>) = items.any { isOfNotes(it) && !it.archived }

    /** «3 заметки · 2 файла», or «Пусто» when there is nothing. */
    fun countWords(notes: Int, files: Int): String {
        val parts = listOfNotNull(
            notes.takeIf { it > 0 }?.let { "$it ${ruPlural(it, "заметка", "заметки", "заметок")}" },
            files.takeIf { it > 0 }?.let { "$it ${ruPlural(it, "файл", "файла", "файлов")}" },
        )
        // Zero counts are dropped, so (0, 2) gives «2 файла». (0, 0) gives «Пусто».
        return parts.joinToString(" · ").ifEmpty { "Пусто" }
    }

    /** «5 заметок и файлов» — the same count read as a sentence. */
    fun contentWords(notes: Int, files: Int): String = when {
        // The plural follows the sum, so 1 note and 1 file give «2 заметки и файлы». With both at
        // zero the else branch gives «0 файлов»; removeWords returns before that case.
        notes > 0 && files > 0 ->
            "${notes + files} " +
                ruPlural(notes + files, "заметка и файл", "заметки и файлы", "заметок и файлов")
        notes > 0 -> "$notes " + ruPlural(notes, "заметка", "заметки", "заметок")
        else -> "$files " + ruPlural(files, "файл", "файла", "файлов")
    }

    /** What deleting a folder says, word for word. */
    fun removeWords(notes: Int, files: Int): String {
        val n = notes + files
        if (n == 0) return "Папка пустая — удалится только она."
        // Russian singular agreement: 1, 21 and 101 take the singular verb; 11 and 111 do not.
        val one = n % 10 == 1 && n % 100 != 11
        return contentWords(notes, files) +
            " " + (if (one) "не удалится — переедет" else "не удалятся — переедут") + " в «Заметки»."
    }

    // --- Folder ---------------------------------------------------------------------------

    /** A folder name trimmed, with inner runs of whitespace collapsed to one space */
    fun folderName(name: String) = name.trim().replace(Regex("\\s+"), " ")

    /**
     * Why [name] can't be a folder's name among [others] (archived skipped), or null.
     * Names compare case-insensitively. [except] is the folder being renamed, so
     * keeping its own name is allowed.
     */
    fun folderNameProblem(name: String, others: Collection<PlanItem>, except: String? = null): String? {
        val n = folderName(name)
        return when {
            n.isEmpty() -> "Впишите название"
            // The length is checked after collapsing, so "  a   b " counts as 3.
            n.length > FOLDER_NAME_MAX -> "Не длиннее $FOLDER_NAME_MAX знаков"
            others.any {
                // Stored titles are compared as they stand. newFolder stores them already
                // collapsed by folderName.
                isFolder(it) && !it.archived && it.id != except &&
                    it.title.equals(n, ignoreCase = true)
            } -> "Такая папка уже есть"
            else -> null
        }
    }

    /** A folder ready to store — its own [PlanType] */
    fun newFolder(name: String, now: Long = System.currentTimeMillis()): PlanItem =
        PlanItem.made(PlanType.Folder, folderName(name), now = now)

    /**
     * [item] moved into [folder] (null — out to the top level); only `folder`
     * changes.
     */
    fun moved(item: PlanItem, folder: String?): PlanItem = item.copy(folder = folder)

    // --- Delete ---------------------------------------------------------------------------

    /**
     * The entries that live in [folder], archived ones included.
     */
    fun outOf(folder: String, items: Collection<PlanItem>): List<PlanItem> =
        items.filter { isEntry(it) && it.folder == folder }

    // --- Title ----------------------------------------------------------------------------

    /**
     * The note's own title. An entered one stands as is; otherwise the first
     * line of [text] with words in it, stripped of its markers and cut to
     * [TITLE_MAX]. A line that is only an image is skipped. Null when nothing is left.
     */
    fun titleOf(title: String, text: String): String? {
        val t = title.trim()
        // An entered title is kept whole; only derived titles are cut.
        val raw = t.ifEmpty {
            text.lineSequence()
                .map(::lineWords)
                .firstOrNull { it.isNotEmpty() && !it.startsWith("![") }
                ?.let { if (it.length > TITLE_MAX) it.take(TITLE_MAX).trimEnd() + "…" else it }
                .orEmpty()
        }
        return raw.ifEmpty { null }
    }

    /** A line of words without the markup that arrived with it. */
    fun lineWords(line: String): String = LINE_MARKS.replace(line.trim(), "").trim()

    /**
     * A note out of what was said — null when there was nothing to title it with.
     * The words are kept as its text unless they are the title itself.
     */
    fun said(words: String, now: Long = System.currentTimeMillis()): PlanItem? {
        val text = words.trim()
        val title = titleOf("", text) ?: return null
        // "Buy milk" becomes the title with no text. Text that is longer than the cut or has more
        // lines is kept in full.
        return PlanItem.made(PlanType.Note, title, text.takeIf { it != title }, now = now)
    }

    /** Cap on the characters of a note made from a file. */
    const val NOTE_FROM_FILE_MAX_CHARS = 200_000

    /**
     * A Markdown file's text → a note's title and text: the opening `#` line
     * becomes the title without its markers, and the rest of the text is kept
     * as the file has it. Without such a heading the title is the file name
     * without its extension, or «Заметка» when that is empty.
     */
    fun ofMarkdownFile(fileName: String, text: String): Pair<String, String> {
        // The BOM is removed and CRLF and lone CR become LF. Otherwise a CR-only file would split
        // into a single line, and the kept text would mix line ends.
        val body = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val lines = body.split('\n')
        val first = lines.indexOfFirst { it.isNotBlank() }
        // Only the first non-blank line can be the heading. Closing hashes are dropped, so "##
        // Plan ##" gives "Plan". "#Plan" without a space is not a heading.
        val heading = if (first >= 0) Regex("""^#{1,6}\s+(.+?)\s*#*\s*$""").find(lines[first])
        else null
        val title = heading?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            ?: fileName.replace(Regex("""\.(md|markdown)$""", RegexOption.IGNORE_CASE), "")
                .trim().ifEmpty { "Заметка" }
        // Without a heading the whole body is kept, and the first line stays in the text.
        val rest = if (heading != null) lines.drop(first + 1).joinToString("\n") else body
        // The title is capped at 300 characters (TITLE_MAX × 5).
        return title.take(TITLE_MAX * 5) to rest.trim()
    }

    /** A Markdown file by its name: «.md» or «.markdown», any case. */
    fun isMarkdownName(name: String): Boolean =
        Regex("""\.(md|markdown)$""", RegexOption.IGNORE_CASE).containsMatchIn(name)

    /**
     * [note] turned into a task at [at] ([tz] kept only with a time): done state,
     * end, repeat, done dates, pin and folder are reset.
     */
    fun toTask(note: PlanItem, at: String?, tz: String?): PlanItem = note.copy(
        type = PlanType.Task,
        done = false, doneAt = null,
        at = at, end = null, tz = if (at != null) tz else null,
        repeat = null, doneDates = emptyList(),
        pinned = false,
        folder = null,
    )

    /**
     * [task] turned into a note: done state, times, repeat, reminder and done
     * dates are cleared.
     */
    fun toNote(task: PlanItem): PlanItem = task.copy(
        type = PlanType.Note,
        done = false, doneAt = null,
        at = null, end = null, tz = null, repeat = null, remind = null,
        doneDates = emptyList(),
    )

    /**
     * What a failed move leaves behind: [now] as it stands, wearing everything
     * [before] answered for — type, done state, times, repeat, reminder,
     * archive, pin and folder — and back where it was.
     */
    fun placeBack(now: PlanItem, before: PlanItem): PlanItem = now.copy(
        type = before.type,
        done = before.done, doneAt = before.doneAt,
        at = before.at, end = before.end, tz = before.tz,
        repeat = before.repeat, remind = before.remind, doneDates = before.doneDates,
        archived = before.archived,
        pinned = before.pinned,
        folder = before.folder,
    )

    /**
     * The note's first line as a card preview, or null when there is nothing to
     * show beyond the title — an empty note, the same line the card is built
     * from, or a line that is only an image.
     */
    fun preview(i: PlanItem): String? {
        val text = i.text ?: return null
        return text.lineSequence()
            .map(::lineWords)
            .firstOrNull { it.isNotBlank() && it != i.title && !it.startsWith("![") }
    }

    /**
     * A note's text in plain words, without its markdown. Null when nothing is
     * left.
     */
    fun cardText(i: PlanItem): String? {
        val text = i.text ?: return null
        return NoteMarkdown.plain(text)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
