/*
 * Represents a global hotkey as Windows modifier bits plus a key code. It is stored as
 * "modifiers:key" text, shown as a label such as Ctrl+Alt+Пробел, and checked against keys that
 * the system or other programs use. The companion decodes saved text, converts AWT key codes, and
 * turns the saved setting into a chord, or into null when the hotkey is off.
 */
package com.zenmerex.desktop

import java.awt.event.KeyEvent

// Модификаторы в кодах Windows: 1 — Alt, 2 — Ctrl, 4 — Shift, 8 — Win.
// Клавиши F1–F24 в кодах Windows занимают 112–135.
data class FloatingHotkeyChord(val modifiers: Int, val key: Int) {
    val encoded: String get() = "$modifiers:$key"

    /**
     * Modifier names always come in the order Win, Ctrl, Alt, Shift, whatever the bit order.
     * F-keys are numbered from the code, so 124 gives F13.
     */
    val label: String
        get() = buildList {
            if (modifiers and 8 != 0) add("Win")
            if (modifiers and 2 != 0) add("Ctrl")
            if (modifiers and 1 != 0) add("Alt")
            if (modifiers and 4 != 0) add("Shift")
            add(
                if (key == KeyEvent.VK_SPACE) "Пробел"
                else if (key in KeyEvent.VK_F1..135)
                    "F${key - KeyEvent.VK_F1 + 1}"
                else KeyEvent.getKeyText(key)
            )
        }.joinToString("+")

    /**
     * Extra modifiers are tolerated where they are not excluded, so Alt+Shift+F4 still counts as
     * closing windows.
     */
    private fun systemUse(): String? {
        val alt = modifiers and 1 != 0
        val ctrl = modifiers and 2 != 0
        val shift = modifiers and 4 != 0
        return when {
            key == KeyEvent.VK_F4 && alt && !ctrl ->
                "закрывает окна"
            key == KeyEvent.VK_F4 && ctrl && !alt && !shift ->
                "закрывает вкладки и документы"
            key == KeyEvent.VK_SPACE && alt && !ctrl ->
                "открывает меню окна"
            key == KeyEvent.VK_F10 && shift && !alt && !ctrl ->
                "открывает контекстное меню"
            else -> null
        }
    }

    fun problem(
        taken: FloatingHotkeyChord? = OPEN,
        takenBy: String = "открывает карточку",
    ): String? {
        // Checks run in order and the first hit wins: equality with taken, any bit besides Alt,
        // Ctrl and Shift, a system combination, F12, then the key rules. Example: Ctrl+F5 (2, 116)
        // has one modifier bit and is rejected, while Ctrl+Shift+A (6, 65) passes.
        return when {
            // Два разных действия не должны инициироваться одним нажатием.
            this == taken ->
                "$label уже $takenBy. Выберите другое сочетание."
            // Any bit other than 1, 2 and 4, including the Win bit 8, leads to this message.
            modifiers and 7.inv() != 0 || modifiers < 0 ->
                "Сочетания с клавишей Windows заняты системой."
            systemUse() != null ->
                "$label ${systemUse()} во всех программах — его нельзя занимать. Выберите другое сочетание."
            key == KeyEvent.VK_F12 ->
                "F12 зарезервирована Windows для отладки."
            key in KeyEvent.VK_A..KeyEvent.VK_Z ||
                key in KeyEvent.VK_0..KeyEvent.VK_9 ||
                key in KeyEvent.VK_F1..135 ||
                key == KeyEvent.VK_SPACE ->
                when {
                    // F13–F24 свободны при любых модификаторах.
                    key in 124..135 -> null
                    key in KeyEvent.VK_F1..KeyEvent.VK_F5 &&
                        Integer.bitCount(modifiers) < 2 ->
                        "Для F1–F5 нужны два модификатора: Ctrl, Alt или Shift. С одним они заняты Windows и программами."
                    key in KeyEvent.VK_F6..KeyEvent.VK_F11 && modifiers == 0 ->
                        "Добавьте Ctrl, Alt или Shift: эта F-клавиша используется другими программами."
                    key in KeyEvent.VK_F6..KeyEvent.VK_F11 -> null
                    // Letters, digits and space need at least two of Ctrl, Alt and Shift.
                    Integer.bitCount(modifiers) < 2 ->
                        "Добавьте два модификатора: Ctrl, Alt или Shift. Без них доступны F13–F24."
                    else -> null
                }
            else ->
                "Выберите букву, цифру, пробел или F1–F24 (кроме F12). Системные клавиши не перехватываются."
        }
    }

    companion object {
        const val OFF = "off"
        val OPEN = FloatingHotkeyChord(
            3,
            KeyEvent.VK_SPACE,
        )

        // AWT кодирует F13–F24 как 0xF000–0xF00B; переводим их в коды
        // Windows 124–135.
        fun fromAwt(modifiers: Int, code: Int): FloatingHotkeyChord {
            // Example: 0xF000 becomes 124 (F13) and 0xF00B becomes 135 (F24); other codes pass
            // through unchanged.
            val key = if (code in 0xF000..0xF00B) 124 + code - 0xF000 else code
            return FloatingHotkeyChord(modifiers, key)
        }

        fun decode(value: String?): FloatingHotkeyChord? {
            // Only text with exactly one colon and two integer parts decodes. "off" splits into
            // one part and yields null.
            val parts = value?.split(':') ?: return null
            if (parts.size != 2) return null
            return FloatingHotkeyChord(
                parts[0].toIntOrNull() ?: return null,
                parts[1].toIntOrNull() ?: return null,
            )
        }

        fun parse(
            value: String?,
            taken: FloatingHotkeyChord? = OPEN,
        ): FloatingHotkeyChord? {
            val chord = decode(value) ?: return null
            // Unlike decode, this also rejects chords that have a problem, including a chord equal
            // to taken.
            return chord.takeIf { it.problem(taken) == null }
        }

        /**
         * Null means nothing has been saved yet, which gives OPEN. OFF disables the hotkey and
         * yields null.
         */
        fun open(saved: String?): FloatingHotkeyChord? = when (saved) {
            null -> OPEN
            OFF -> null
            else -> {
                fun usable(chord: FloatingHotkeyChord?) = chord?.takeIf {
                    it == OPEN || it.problem(taken = null) == null
                }
                // Недопустимое или нечитаемое сохранённое сочетание
                // заменяется на OPEN.
                usable(decode(saved)) ?: OPEN
            }
        }
    }
}
