/*
 * Checks how FloatingHotkeyChord turns a saved string into the assistant's global hotkey. null
 * gives the default OPEN chord, and OFF gives none. A chord with a problem, or an unreadable
 * string, falls back to OPEN, and problem() explains why a chord is refused. A
 * FloatingAssistantHotkey started with a refused chord must then report that it is not ready.
 */
package com.zenmerex.desktop

import java.awt.event.KeyEvent
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AssistantHotkeyTest {
    /**
     * Its problem text below names this chord Alt+Пробел, one the system keeps for itself.
     */
    private val altSpace = FloatingHotkeyChord(1, KeyEvent.VK_SPACE)

    @Test
    fun theSavedChordOpensTheAssistantUnlessItIsOffOrClashesWithTheSystem() {
        assertEquals("Ctrl+Alt+Пробел", FloatingHotkeyChord.open(null)?.label)
        assertNull(FloatingHotkeyChord.open(FloatingHotkeyChord.OFF))
        assertEquals("Ctrl+Shift+F13", FloatingHotkeyChord.open(FloatingHotkeyChord.fromAwt(6, 0xF000).encoded)?.label)
        // A saved chord Windows keeps for itself, or one that cannot be read, falls back to the default.
        assertEquals(FloatingHotkeyChord.OPEN, FloatingHotkeyChord.open(altSpace.encoded))
        assertEquals(FloatingHotkeyChord.OPEN, FloatingHotkeyChord.open("3:32:1"))

        assertEquals("Alt+Пробел открывает меню окна во всех программах — его нельзя занимать. Выберите другое сочетание.", altSpace.problem())
        assertEquals("Сочетания с клавишей Windows заняты системой.", FloatingHotkeyChord(8 or 2, KeyEvent.VK_K).problem())
        assertEquals(null, FloatingHotkeyChord(2 or 4, KeyEvent.VK_F1).problem())
        assertNull(FloatingHotkeyChord.parse(FloatingHotkeyChord(2, KeyEvent.VK_F1).encoded))
        assertNull(FloatingHotkeyChord.parse(FloatingHotkeyChord.OPEN.encoded))

        // A chord with a problem is never registered: the hotkey says it is not ready.
        val ready = ArrayBlockingQueue<Boolean>(1)
        // The readiness callback puts its value into a one-slot queue. poll waits up to 5 s and
        // must read false, and use releases the hotkey afterwards.
        FloatingAssistantHotkey({}, { ready.put(it) }, altSpace, id = 7).use {
            assertEquals(false, ready.poll(5, TimeUnit.SECONDS))
        }
    }
}
