package com.zenmerex.app.core.update

import com.zenmerex.app.core.assistants.AssistantPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**реестр «доступна новая версия»: приложение и ноды кладут сюда [Item] по ключу
 *
 * одна запись на ключ ([Item.key], [APP] либо id ноды): повторный [set] по тому же ключу
 * заменяет запись, null её убирает. [items] держит все записи сразу, упорядоченные по [order]
 */
object UpdateNotices {

    /**ключ самого приложения; [order] ставит его первым
     */
    const val APP = "app"

    /**ключ ноды; в [order] идёт вторым */
    const val NODE = "node"

    /**подпись кнопки [Item.hurryLabel] по умолчанию
     */
    const val INTERRUPT = "Прервать и обновить"

    const val SWITCH_NOW = "Обновить сейчас"

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    /**«Позже»-скрытие по [Item.laterKey] — запись снова видна, когда у неё меняется версия
     */
    private val _later = MutableStateFlow<Set<String>>(emptySet())
    val later: StateFlow<Set<String>> = _later

    /**заменить / убрать запись по ключу; null убирает. сначала идут ключи из [order],
     * затем остальные
     */
    fun set(key: String, item: Item?) {
        // sortedBy is stable: app and node go first, every other key gets order.size and keeps its
        // place; a replaced entry moves to the end of its group
        _items.update { now ->
            val rest = now.filter { it.key != key }
            // the stored copy takes the passed key, so item.key always equals the slot it is kept
            // under and no key appears twice
            val next = if (item == null) rest else rest + item.copy(key = key)
            // стабильно: app, node, после — остальные в прежнем порядке
            next.sortedBy { order.indexOf(it.key).takeIf { i -> i >= 0 } ?: order.size }
        }
    }

    /**«Позже» для переданных записей — до новой версии */
    fun putOff(items: List<Item>) {
        // keys only pile up here until reset; an empty list adds nothing
        _later.update { it + items.map(Item::laterKey) }
    }

    /**записи без отложенных через [putOff] */
    fun unhidden(items: List<Item>, later: Set<String>): List<Item> = items.filterNot { it.laterKey in later }

    /**сбросить записи и «Позже» */
    fun reset() {
        _items.value = emptyList()
        _later.value = emptySet()
    }

    /**первые [lines] непустых строк notes без разметки и без строк с голым номером версии;
     * null, если ничего не осталось
     */
    fun headline(notes: String?, lines: Int = 2): String? {
        notes ?: return null
        val meaningful = AssistantPreview.unmark(notes).lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.versionLine() }
        // lines = 0, or notes made only of version lines, give an empty string, which becomes null
        return meaningful.take(lines).joinToString("\n").ifBlank { null }
    }

    /**строка начинается с номера версии, после которого нет букв (например "v1.2")
     */
    private fun String.versionLine() = VERSION.find(this)?.let {
        val rest = substring(it.range.last + 1)
        // the match must end at a word boundary (not a letter, digit or _) and the rest must hold
        // no letters: "v1.2" and "1.2.3 — 2" are dropped, "1.2beta" and "1.2 fixes" are kept
        rest.firstOrNull()?.let { c -> c.isLetterOrDigit() || c == '_' } != true && rest.none { c -> c.isLetter() }
    } ?: false

    /**нажатие основной кнопки: [Item.update], а без него — [Item.updateNow] при [Item.hurry].
     * если нода занята (или для updateNow занятость не проверить), вместо запуска вызывается [ask]
     */
    fun press(item: Item, ask: (Item) -> Unit) {
        item.update?.let {
            // busy is checked only when updateNow is also set; with busy null the update runs at
            // once
            if (item.updateNow != null && item.busy?.invoke() == true) return ask(item) // занято — сначала подтверждение
            it()
        } ?: run {
            if (item.hurry) item.updateNow?.let {
                // here busy null counts as busy: only an explicit false starts updateNow, anything
                // else goes to ask
                if (item.busy?.invoke() == false) it() else ask(item)
            }
        }
    }

    /**заголовок баннера: для приложения — только версия, для ноды — с её именем
     */
    fun headlineOf(item: Item): String =
        if (item.app) "Доступна новая версия ${item.version}" else "${item.title}: доступна версия ${item.version}"

    /**одна запись об обновлении
     *
     * @param key id источника: [APP] либо id ноды; по нему же порядок
     * @param title имя в баннере
     * @param version доступная версия (вместе с [key] входит в [laterKey])
     * @param notes заметки к выпуску, из них берётся [headline]
     * @param status короткая строка состояния
     * @param update действие основной кнопки; null, когда нажимать нечего
     * @param downloaded файл уже скачан
     * @param download действие «скачать»
     * @param progress прогресс скачивания
     * @param waiting ожидание подтверждения
     * @param openLog открыть лог
     * @param updateNow обновить сразу
     * @param busy занята ли нода сейчас
     * @param hurry показывать кнопку для [updateNow]
     * @param retry кнопка подписывается «Повторить»
     * @param tryAgain кнопка подписывается «Попробовать ещё раз»
     * @param whose список имён, связанных с обновлением
     */
    data class Item(
        val key: String,
        val title: String,
        val version: String,
        val notes: String? = null,
        val status: String? = null,
        val update: (() -> Unit)? = null,
        val downloaded: Boolean = true,
        val download: (() -> Unit)? = null,
        val progress: Int? = null,
        val waiting: Boolean = false,
        val openLog: (() -> Unit)? = null,
        val updateNow: (() -> Unit)? = null,
        val busy: (() -> Boolean)? = null,
        val hurry: Boolean = false,
        val retry: Boolean = false,
        val tryAgain: Boolean = false,
        val whose: (() -> List<String>)? = null,
        /**подпись кнопки для [updateNow]; по умолчанию [INTERRUPT]
         */
        val hurryLabel: String = INTERRUPT,
    ) {
        /**ключ для «Позже»: ключ и версия, так что новая версия снова видна
         */
        val laterKey: String get() = "$key:$version"

        val app: Boolean get() = key == APP

        /**нет ни обновления, ни скачивания — нажимать нечего
         */
        val going: Boolean get() = update == null && download == null

        /**подпись основной кнопки; null, если кнопки нет */
        val button: String? get() = when {
            // update wins over hurry; tryAgain wins over retry
            update != null -> when {
                tryAgain -> "Попробовать ещё раз"
                retry -> "Повторить"
                else -> "Обновить"
            }

            hurry && updateNow != null -> hurryLabel
            else -> null
        }
    }
    private val VERSION = Regex("^v?\\d+\\.\\d+(\\.\\d+)?")
    private val order = listOf(APP, NODE)
}
