/*
 * Runs the notes workflow through NotesScreen against a StandInServer. A new note gets a line of
 * text, the heading tool, a picture pasted from the system clipboard, and then a move into a newly
 * created folder. The UI steps wait on the client's plans state because the upload and the move
 * finish asynchronously. The final assertions read the note back from client.plans.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.desktop.LocalAppWindow
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A note with a heading and a pasted picture, moved into a new folder. */
@OptIn(ExperimentalTestApi::class)
class NotesJobTest {
    @Test
    fun aNoteWithAHeadingAndAPictureMovesIntoANewFolder() = StandInServer("NT-1").use { server ->
        val (creds, _) = runBlocking { AuthService.createAccount(server.url, "NT-1") }
        val client = HappierClient(creds, Files.createTempDirectory("client").toFile())
        val png = File(Files.createTempDirectory("pic").toFile(), "map.png")
        // A blank 40×30 image is enough, since only its upload and file name are checked.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png)
        // The clipboard offers the PNG as a file list, so the Ctrl+V below pastes a file rather
        // than image data.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(f: DataFlavor) = f == DataFlavor.javaFileListFlavor
            override fun getTransferData(f: DataFlavor): Any = listOf(png)
        }, null)
        // Returns the first note among the plan items, or null before one exists. Each call reads
        // the current state, so it can be polled.
        fun note() = client.plans.items.value.values.map { it.item }.firstOrNull { it.type == PlanType.Note }
        try {
            client.start()
            runComposeUiTest {
                // NotesScreen gets a bare AWT Frame through LocalAppWindow.
                setContent { CompositionLocalProvider(LocalAppWindow provides Frame()) { NotesScreen(client) } }
                onNodeWithContentDescription("Новая заметка").performClick()
                // The body is the last text-input node on screen.
                val body = onAllNodes(hasSetTextAction()).onLast()
                body.performClick()
                body.performTextInput("Поездка")
                // performMouseInput sends a pointer press and release on the heading tool instead
                // of a semantic click.
                onNodeWithContentDescription("Заголовок").performMouseInput { click() }
                // The tool leaves the cursor in the note.
                body.assertIsFocused()
                // Ctrl+V pastes the clipboard's file into the focused body.
                body.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
                // The upload is done once the note lists exactly one file.
                waitUntil(timeoutMillis = 20_000) { note()?.files?.size == 1 }
                // The picture comes back from the server and shows in the note.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("map.png").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Действия с заметкой").performClick()
                onNodeWithText("Переместить").performClick()
                onNodeWithText("Новая папка").performClick()
                onAllNodes(hasSetTextAction()).onLast().performTextInput("Поездки")
                onAllNodesWithText("Создать").onLast().performClick()
                // The move is done once the note has a folder.
                waitUntil(timeoutMillis = 10_000) { note()?.folder != null }
            }
            val n = note()!!
            assertEquals("Поездка", n.title)
            // The heading tool turned the first line into a level-two heading, and the picture
            // follows on the next line, linked by its uploaded blob.
            assertTrue(n.text!!.startsWith("## Поездка\n![](note-file:${n.files.single().blob})"), n.text)
            // The folder id on the note resolves to a plan item titled as typed in the dialog.
            assertEquals("Поездки", client.plans.items.value[n.folder]?.item?.title)
        } finally {
            // Stopped in finally, so the client shuts down even on failure and before use closes
            // the server.
            client.stop()
        }
    }
}
