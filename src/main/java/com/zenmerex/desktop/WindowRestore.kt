/*
 * Brings a window's Skia drawing layers back at the right size after the window is restored from
 * minimized. install listens for window state changes, and layers collects every layer in the
 * component tree.
 */
package com.zenmerex.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities
import org.jetbrains.skiko.SkiaLayer

/**
 * A window's drawing layers ([SkiaLayer]s), and their refresh when the window comes back from
 * the taskbar: they are laid out and redrawn again, so the content returns at the window's size
 * rather than blank or at the size it had before.
 */
object WindowRestore {
    fun install(window: Window) {
        window.addWindowStateListener { e ->
            if (e.oldState and Frame.ICONIFIED != 0 && e.newState and Frame.ICONIFIED == 0) {
                SwingUtilities.invokeLater {
                    window.validate()
                    layers(window).forEach { it.revalidate(); it.repaint() }
                }
            }
        }
    }

    /** The drawing layers inside [window], outermost first. */
    fun layers(window: Window): List<SkiaLayer> = buildList {
        // Depth-first, so a layer comes before any layers nested inside it.
        fun walk(c: Component) {
            if (c is SkiaLayer) add(c)
            if (c is Container) c.components.forEach(::walk)
        }
        walk(window)
    }
}
