/*
 * Builds a fixed preview set of fifteen PlanItems: four folders, eight notes and three file items,
 * with every attachment generated in code and seeded through the client. The attachments are a
 * JPEG drawn on an ImageBitmap, an HTML page and small PDFs. picture(), page() and pdf() only
 * produce bytes. items() hands those bytes to seedPreviewPeopleFile, which returns the
 * PeopleFiles.Ref that a note or file item carries. Every item takes its timestamps from one
 * shared clock that steps back an hour per item, so the order of the returned list fixes each
 * item's time.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.encodeJpeg

/**
 * Demo folders, notes and files for the Notes preview.
 */
object NotesFolderDemo {
    /**
     * These ids are reused inside items(): DOCS and DACHA become the folder field of their
     * children, and ROADMAP is the target of the link in the declaration text.
     */
    const val DOCS = "demo-folder-docs"
    const val DACHA = "demo-folder-dacha"
    const val DECLARATION = "demo-declaration"
    const val ROADMAP = "demo-roadmap"
    const val PAGE = "demo-file-page"
    const val REPORT = "demo-file-report"

    /**
     * now is the timestamp of the first item in the list. The client is called once per
     * attachment, which makes four calls when the picture draws and three when it does not.
     */
    fun items(client: HappierClient, now: Long): List<PlanItem> {
        // Each item gets its own timestamp, an hour older than the previous one.
        var clock = now
        // stamp() returns the current clock and then lowers it by one hour. With now = 10_000_000,
        // the first call returns 10_000_000 and leaves the clock at 6_400_000.
        fun stamp(): Long = clock.also { clock -= 3_600_000L }

        // Arguments are evaluated left to right, so stamp() has already lowered the clock when
        // clock + 3_600_000 is read. Both timestamps therefore end up equal to the value stamp()
        // returned.
        val folder = { id: String, t: String ->
            PlanItem(id, PlanType.Folder, t, null, false, null, null, null, null, null,
                null, emptyList(), stamp(), clock + 3_600_000, updatedBy = "app")
        }
        fun note(
            id: String, t: String, body: String?, parent: String? = null,
            pinned: Boolean = false, files: List<PeopleFiles.Ref> = emptyList(),
        ): PlanItem {
            // A note takes one stamp and uses it for both timestamps, keeping them equal just as a
            // folder's are.
            val at = stamp()
            return PlanItem(id, PlanType.Note, t, body, false, null, null, null, null, null,
                null, emptyList(), at, at, updatedBy = "app", folder = parent,
                pinned = pinned, files = files)
        }
        // Seeds an attachment under the preview account.
        val forms = { mime: String, bytes: ByteArray, name: String, id: String ->
            val kind = if (mime.startsWith("image/")) PeopleFiles.Kind.Image else PeopleFiles.Kind.File
            client.seedPreviewPeopleFile("account-notes", bytes, name, mime, kind,
                "preview-$id")
        }

        // The generated picture is attached to the declaration note and
        // embedded in its text.
        val picture = picture()
        // When picture() returned null, pictureRef is null too. The declaration then skips the
        // embedded image, and listOfNotNull leaves its files empty.
        val pictureRef = picture?.let {
            // Seeding the picture here does not call stamp(), so the clock is still at now when
            // the list below starts.
            forms("image/jpeg", it, "Новая группа на ПК.jpg", "demo-picture")
                // Intrinsic size of the generated picture.
                .copy(width = PICTURE_W, height = PICTURE_H)
        }

        // Each of the fifteen entries calls stamp() once, in list order. DOCS gets now, the
        // declaration gets now minus four hours, and the recipes note at the end gets now minus
        // fourteen hours.
        return listOf(
            folder(DOCS, "Документы"),
            folder(DACHA, "Дача"),
            folder("demo-folder-work", "Работа"),
            folder("demo-folder-recipes", "Рецепты"),
            note(DECLARATION, "Декларация ZenmeRex",
                body = buildString {
                    append("## Зачем\n")
                    append(
                        "ZenmeRex — **мессенджер людей и ассистентов**. " +
                            "Ассистент живёт на вашем компьютере, помнит договорённости и " +
                            "делает дела, а не только отвечает.\n\n")
                    append("## Принципы\n")
                    append("- Ничего не удаляется одним нажатием\n")
                    append("- Ассистенту доступно только то, что открыли\n")
                    append("- Одна колонка, короткие подписи\n\n")
                    append("> Слова = дела: «напомню» — значит, напоминание уже стоит.\n\n")
                    if (pictureRef != null) {
                        // The embed points at the seeded blob, so the text and the files list
                        // refer to the same attachment.
                        append(NoteMarkdown.picture("Новая группа на ПК", pictureRef.blob))
                        append("\n\n")
                    }
                    append("## Что дальше\n")
                    append("- [x] Новая группа одним окном\n")
                    append("- [ ] Заметки с папками\n")
                    append("- [ ] Общие заметки с ассистентом\n\n")
                    append("Ассистент пишет сюда сам: `plan_create` с папкой «Документы». Подробнее — ")
                    // The link uses the note: scheme with the roadmap's item id, not its title.
                    append("[Роадмап на зиму](note:$ROADMAP).")
                },
                parent = DOCS, pinned = false,
                files = listOfNotNull(pictureRef)),
            note(ROADMAP, "Роадмап на зиму",
                body = "## Декабрь\n- Заметки с папками\n- Общие заметки с ассистентом", parent = DOCS, pinned = false,
                files = emptyList()),
            run {
                // encodeToByteArray writes UTF-8, which matches the charset declared in the page's
                // meta tag.
                val bytes = page().encodeToByteArray()
                // The preview id becomes "preview-demo-file-page", derived from the item id.
                val ref = forms("text/html", bytes, "ZenmeRex сверху.html", PAGE)
                // The stamp is taken after seeding, but only the list position matters for its
                // value.
                val at = stamp()
                PlanItem(PAGE, PlanType.File, "ZenmeRex сверху.html",
                    null, false, null, null, null, null, null, null, emptyList(), at, at,
                    updatedBy = "app", folder = DOCS, file = ref)
            },
            run {
                // The titles are plain ASCII because pdf() writes them straight into a Helvetica
                // text operator, and it measures /Length and offsets in characters. Four titles
                // produce four pages.
                val bytes = pdf(listOf("Otchet po saytu - noyabr",
                    "Chto pomenyalos", "Dalshe", "Itogi"))
                val ref = forms("application/pdf", bytes, "Отчёт по сайту.pdf", REPORT)
                val at = stamp()
                PlanItem(REPORT, PlanType.File, "Отчёт по сайту.pdf",
                    null, false, null, null, null, null, null, null, emptyList(), at, at,
                    updatedBy = "app", folder = DOCS, file = ref)
            },
            run {
                // Two titles produce a two-page PDF.
                val bytes = pdf(listOf("Dogovor arendy", "Usloviya"))
                val ref = forms("application/pdf", bytes, "Договор аренды.pdf", "demo-file-lease")
                val at = stamp()
                PlanItem("demo-file-lease", PlanType.File, "Договор аренды.pdf",
                    null, false, null, null, null, null, null, null, emptyList(), at, at,
                    updatedBy = "app", folder = DOCS, file = ref)
            },
            note("demo-dacha-seeds", "Что посадить весной", "Томаты, огурцы, укроп",
                parent = DACHA, pinned = false, files = emptyList()),
            note("demo-dacha-meters", "Счётчики", "Свет — 15-го, вода — 20-го", parent = DACHA, pinned = false,
                files = emptyList()),
            note("demo-dacha-roof", "Мастер по крыше", "Иван, +7 900 000-00-00", parent = DACHA, pinned = false,
                files = emptyList()),
            note("demo-dacha-gate", "Пароль от ворот", "1234", parent = DACHA, pinned = false,
                files = emptyList()),
            note("demo-work-1", "Планёрка: вопросы", null, parent = "demo-folder-work", pinned = false,
                files = emptyList()),
            note("demo-recipes-1", "Сырники", "Творог, яйцо, мука", parent = "demo-folder-recipes", pinned = false,
                files = emptyList()))
    }

    // -- Picture ---------------------------------------------------------

    private const val PICTURE_W = 960
    /**
     * These sizes set the ImageBitmap and are also copied onto the attachment ref as its width and
     * height.
     */
    private const val PICTURE_H = 600

    /**
     * The Paint is shared between calls, so each call sets its colour before drawing. The Long is
     * read as 0xAARRGGBB. Width and height become right and bottom edges, and a radius of 0 gives
     * square corners.
     */
    private fun rect(
        c: Canvas, p: Paint, left: Float, top: Float, w: Float, h: Float,
        color: Long, radius: Float = 18f,
    ) {
        p.color = Color(color)
        c.drawRoundRect(left, top, left + w, top + h, radius, radius, p)
    }

    /** A generated app screenshot encoded as JPEG, or null if drawing fails. */
    private fun picture(): ByteArray? = try {
        val image = ImageBitmap(PICTURE_W, PICTURE_H)
        val c = Canvas(image)
        val p = Paint()
        // Background and the left panel.
        rect(c, p, 0f, 0f, PICTURE_W.toFloat(), PICTURE_H.toFloat(), 0xFF8E8E99L, 0f)
        rect(c, p, 0f, 0f, 300f, PICTURE_H.toFloat(), 0xFF9C9CA7L, 0f)
        // Rows in the left panel: a round avatar and two text lines each.
        for (i in 0 until 6) {
            // A radius of 26 is half of 52, so the avatar is a circle. The index picks one of six
            // colours, and rows sit 80 px apart, so the last row's avatar starts at y = 460.
            rect(c, p, 24f, 60f + i * 80f, 52f, 52f,
                listOf(0xFFE06A97L, 0xFFE8A825L, 0xFF6250D6L, 0xFF2BBE88L, 0xFF4A93EAL,
                    0xFFEE7A45L)[i], radius = 26f)
            rect(c, p, 92f, 70f + i * 80f, 170f, 16f, 0xFFB9B9C3L, radius = 8f)
            rect(c, p, 92f, 94f + i * 80f, 120f, 12f, 0xFFADADB7L, radius = 6f)
        }
        // Card with a round avatar, five rows and a button.
        rect(c, p, 330f, 40f, 420f, 520f, 0xFFF4F4F8L, radius = 28f)
        // A radius of 70 on a 140 square draws a circle.
        rect(c, p, 470f, 70f, 140f, 140f, 0xFFDDE7FAL, radius = 70f)
        for (i in 0 until 5) {
            // The rows start at y = 240, 296 and so on. The last starts at 464 and ends at 508,
            // just above the button at 510.
            rect(c, p, 360f, 240f + i * 56f, 360f, 44f, 0xFFFFFFFFL, radius = 12f)
        }
        rect(c, p, 360f, 510f, 360f, 36f, 0xFF6250D6L, radius = 18f)
        // 85 is the JPEG quality passed to encodeJpeg.
        encodeJpeg(image, 85)
    } catch (e: Throwable) {
        null // the notes demo still renders without the picture
    }

    // -- HTML ------------------------------------------------------------

    fun page(): String = buildString {
        append("<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\">")
        append("<title>ZenmeRex сверху</title>\n<style>")
        append("body{font-family:sans-serif;margin:0;color:#1b1b1f}header{background:linear-gradient(120deg,#5b43d6,#2a78d6);color:#fff;padding:28px 24px}\n")
        append("header small{opacity:.8;letter-spacing:.08em}h1{margin:6px 0 4px;font-size:26px}.cards{display:flex;gap:12px;padding:20px 24px}\n")
        append(".card{flex:1;border:1px solid #e3e3ea;border-radius:12px;padding:12px;font-size:13px}button{margin:0 24px;padding:10px 16px;border-radius:20px;\n")
        append("border:0;background:#2a78d6;color:#fff;font-size:15px}</style></head><body>\n")
        append("<header><small>РАЗБОР · НОЯБРЬ 2026</small><h1>ZenmeRex сверху</h1>")
        append("<div>Как устроены люди, ассистенты и агенты — одной картинкой и тремя слоями.</div></header>\n")
        append("<div class=\"cards\"><div class=\"card\"><b>Люди</b><br>Чаты, группы, звонки.</div><div class=\"card\"><b>Ассистенты</b><br>Помнят, планы, поручения агентам.</div>\n")
        append("<div class=\"card\"><b>Компьютер</b><br>Клетка, окошки, лимиты подписок.</div></div>\n")
        // The unary plus turns the counter's text into a number before adding 1, so clicks count
        // 1, 2, 3 instead of appending "1".
        append("<button id=\"b\" onclick=\"n.textContent=+n.textContent+1\">+1</button> <span>Нажато: <b id=\"n\">0</b></span>\n")
        // The script renames the document when it runs, so a viewer's title shows whether scripts
        // executed.
        append("<script>document.title='ZenmeRex сверху — скрипт работает'</script>\n</body></html>")
    }

    // -- PDF -------------------------------------------------------------

    fun pdf(pages: List<String>): ByteArray {
        // Object number is list index plus one. 1 is the catalog, 2 is the page tree, page i uses
        // 3+2i and its content 4+2i, and the font comes last at 3+2n. For n = 4 that gives pages
        // 3, 5, 7 and 9, contents 4, 6, 8 and 10, and font 11.
        val objects = ArrayList<String>()
        val n = pages.size
        objects.add("<< /Type /Catalog /Pages 2 0 R >>")
        objects.add("<< /Type /Pages /Kids [" +
            (0 until n).joinToString(" ") { "${3 + it * 2} 0 R" } + "] /Count $n >>")
        pages.forEachIndexed { i, words ->
            val stream = "BT /F1 22 Tf 56 780 Td ($words) Tj ET" +
                " 0.85 0.85 0.9 rg 56 700 480 14 re f 56 670 420 14 re f 56 640 450 14 re f" +
                " 0.55 0.48 0.88 rg 56 420 70 120 re f 146 420 70 160 re f" +
                " 236 420 70 140 re f 326 420 70 190 re f"
            // Each page is A4 in points and refers back to object 2. Its content stream is the
            // next object, 4+2i.
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 ${3 + n * 2} 0 R >> >> /Contents ${4 + i * 2} 0 R >>")
            // /Length counts characters, which equals bytes only while the stream stays ASCII.
            objects.add("<< /Length ${stream.length} >>\nstream\n$stream\nendstream")
        }
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = ArrayList<Int>()
        objects.forEachIndexed { i, o ->
            offsets.add(out.length)
            out.append("${i + 1} 0 obj\n").append(o).append("\nendobj\n")
        }
        // startxref must give the offset where the xref keyword begins, recorded before it is
        // written.
        val xref = out.length
        // Entry 0 is the head of the free list, so the table and /Size both count objects plus
        // one.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a 10-digit offset, generation 00000, n for in use, then
        // a space and a newline.
        offsets.forEach { out.append(it.toString().padStart(10, '0')).append(" 00000 n \n") }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\n")
            .append("startxref\n$xref\n%%EOF\n")
        // The bytes are UTF-8, so the character offsets recorded above hold only while every
        // object is ASCII.
        return out.toString().encodeToByteArray()
    }
}
