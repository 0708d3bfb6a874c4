/*
 * Puts a tray icon with a popup menu that calls the supplied callbacks. The icon switches between
 * a plain and a red-dotted copy of the bundled logo to show that something needs attention. Both
 * images are rendered once, at construction. The icon is null when the system tray is unsupported
 * or setup throws, and update, notify and dispose then change nothing. Those three methods post
 * their work to the Swing event thread with invokeLater, so they can be called from any thread.
 */
package com.zenmerex.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

class DesktopTray(
    private val onOpen: () -> Unit,
    private val onActivate: () -> Unit,
    onNewChat: () -> Unit,
    onQuit: () -> Unit,
    onFloatingAssistant: (() -> Unit)? = null,
) {
    /**
     * A missing resource throws here, so the constructor fails even on systems without a tray.
     */
    private val base: BufferedImage =
        ImageIO.read(DesktopTray::class.java.getResourceAsStream("/zenmerex.png")!!)
    /**
     * Must follow base, since render reads it during initialization.
     */
    private val plain: BufferedImage = render(false)
    private val dotted: BufferedImage = render(true)

    /**
     * Any exception while building the menu or adding the icon to the tray yields a null icon
     * instead of a failed constructor.
     */
    private val icon: TrayIcon? = if (!SystemTray.isSupported()) null else runCatching {
        val menu = PopupMenu()
        MenuItem("Открыть ZenmeRex").apply { addActionListener { onOpen() } }.also { menu.add(it) }
        MenuItem("Новый чат").apply { addActionListener { onNewChat() } }.also { menu.add(it) }
        onFloatingAssistant?.let { cb ->
            MenuItem("Показать помощника").apply { addActionListener { cb() } }.also { menu.add(it) }
        }
        menu.addSeparator()
        MenuItem("Выйти").apply { addActionListener { onQuit() } }.also { menu.add(it) }
        TrayIcon(plain, "ZenmeRex", menu).apply {
            isImageAutoSize = true
            // The tray's action event calls onActivate, separate from the single-click handler
            // below.
            addActionListener { onActivate() }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only a single left click opens; the first click of a double click also has
                    // clickCount 1 and so calls onOpen as well.
                    if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) onOpen()
                }
            })
        }.also { SystemTray.getSystemTray().add(it) }
    }.getOrNull()

    // Halves the source image down to at most 64px, optionally adding a red attention dot.
    private fun render(dot: Boolean): BufferedImage {
        // A source of 64px or less is returned as base itself, unscaled; the width is used for
        // both sides, so the image is treated as square.
        var img = base
        var size = img.width
        // For example 256 → 128 → 64, then the loop stops; a 100px source becomes 50.
        while (size > 64) {
            size /= 2
            val next = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            next.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                drawImage(img, 0, 0, size, size, null)
                dispose()
            }
            img = next
        }
        if (!dot) return img
        // The dot is drawn on a fresh copy so the plain image stays unchanged.
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.drawImage(img, 0, 0, null)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.composite = AlphaComposite.SrcOver
        // At size 64, r=15.36 and the centre is (45.568, 18.432); the white halo is 38px wide and
        // the red dot 30px.
        val r = size * 0.24
        val cx = size - r * 1.2
        val cy = r * 1.2
        g.color = Color.WHITE
        g.fillOval((cx - r * 1.25).toInt(), (cy - r * 1.25).toInt(), (r * 2.5).toInt(), (r * 2.5).toInt())
        g.color = Color(0xE5, 0x39, 0x35)
        g.fillOval((cx - r).toInt(), (cy - r).toInt(), (r * 2).toInt(), (r * 2).toInt())
        g.dispose()
        return out
    }

    fun update(attention: Int) {
        SwingUtilities.invokeLater {
            // A count above zero shows the dotted icon and puts the count in the tooltip; zero or
            // a negative count restores the plain icon.
            icon?.image = if (attention > 0) dotted else plain
            icon?.toolTip = if (attention > 0) "ZenmeRex — ждут внимания: $attention" else "ZenmeRex"
        }
    }

    fun notify(title: String, text: String, warning: Boolean) {
        SwingUtilities.invokeLater {
            icon?.displayMessage(
                title,
                text,
                if (warning) TrayIcon.MessageType.WARNING else TrayIcon.MessageType.INFO,
            )
        }
    }

    fun dispose() {
        SwingUtilities.invokeLater {
            icon?.let { trayIcon ->
                runCatching { SystemTray.getSystemTray().remove(trayIcon) }
            }
        }
    }
}
