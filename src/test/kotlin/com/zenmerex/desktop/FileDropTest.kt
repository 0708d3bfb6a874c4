/*
 * Drives FileDropSession with a hand-made Transferable that offers only the Java file-list
 * flavour. The session receives the panel bounds, a sink for accepted attachments, a sink for
 * notices and one more callback. A drop inside the bounds hands each file to the sink as an
 * AttachmentSource, and copyInto then copies it into a spool folder, giving a draft with name,
 * file and size.
 */
package com.zenmerex.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.zenmerex.app.ui.chat.AttachmentSource
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Files dropped on the chat reach the composer as attachments; folders are refused. */
class FileDropTest {
    /**
     * Holds the files and folders that the drops offer, plus the spool the copies go to.
     */
    private val dir: File = Files.createTempDirectory("zenmerex-drop").toFile()

    private fun files(vararg f: File) = object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        // Ignores the flavour asked for and always returns the files as a List, the shape
        // javaFileListFlavor promises.
        override fun getTransferData(flavor: DataFlavor): Any = f.toList()
    }

    @Test
    fun aDroppedFileIsCopiedIntoTheSpoolAsAnAttachment() {
        val report = File(dir, "report.txt").apply { writeText("numbers") }
        val taken = ArrayList<AttachmentSource>()
        val session = FileDropSession({ Rect(0f, 0f, 400f, 300f) }, { s, _ -> taken += s }, {}, {})
        // The point (200, 250) lies inside the 400 by 300 panel, so the drop is accepted.
        assertTrue(session.drop(files(report), Offset(200f, 250f)))
        val draft = taken.single().copyInto(File(dir, "spool").apply { mkdirs() })
        assertEquals("report.txt", draft.name)
        assertEquals("numbers", draft.file.readText())
        // The size is the byte length of the copy: seven for the text numbers.
        assertEquals(7L, draft.sizeBytes)
    }

    @Test
    fun aDroppedFolderIsRefusedWithANotice() {
        val folder = File(dir, "photos").apply { mkdirs() }
        val taken = ArrayList<AttachmentSource>()
        val notices = ArrayList<String>()
        val session = FileDropSession({ Rect(0f, 0f, 400f, 300f) }, { s, _ -> taken += s }, { notices += it }, {})
        session.drop(files(folder), Offset(10f, 10f))
        assertTrue(taken.isEmpty())
        // A folder gives exactly one notice and no attachment.
        assertEquals(1, notices.size)
        // a drop outside the panel takes nothing
        assertFalse(FileDropSession({ Rect(0f, 0f, 10f, 10f) }, { s, _ -> taken += s }, {}, {}).drop(files(folder), Offset(50f, 50f)))
    }
}
