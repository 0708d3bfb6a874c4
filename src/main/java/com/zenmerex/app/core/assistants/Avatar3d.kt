package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.ui.WebScene
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/**
 * Контракт страницы «3D-аватар»: URL страницы, скрипты управления
 * и разбор состояния, которое страница отдаёт обратно.
 */
object Avatar3d {
    const val PAGE = "avatar3d"

    /** Модель по умолчанию. */
    const val MODEL = "models/coral.glb"

    /** URL страницы с моделью и (опц.) фоном. */
    fun pageUrl(model: String, bg: String? = null, page: String? = null): String =
        WebScene.pageUrl(PAGE, listOf("model" to model, "bg" to bg, "page" to page))

    /** Скрипт проигрывания клипа (эмоции) на странице. */
    fun playScript(clip: String): String = WebScene.call("avatar", "play", JsonPrimitive(clip))

    /** Скрипт слежения взглядом (look(null,null) — отпустить). */
    fun lookScript(dx: Float?, dy: Float?): String =
        if (dx == null || dy == null) "window.avatar&&window.avatar.look(null,null)" else "window.avatar&&window.avatar.look(${dx.roundToInt()},${dy.roundToInt()})"

    /**
     * The "window.avatar&&" guard turns the call into a no-op while the page has not yet defined
     * window.avatar, the same as in lookScript.
     */
    const val RESET_SCRIPT = "window.avatar&&window.avatar.reset()"

    /**
     * info stays null whenever gl is null, even if frames and size are known. For example, gl
     * "2.0", frames 120 and size "800x600" give "WebGL: 2.0 · кадров 120 · 800x600".
     */
    data class State(
        val clips: List<String>,
        val current: String?,
        val idle: String?,
        val idleOn: Boolean,
        val gl: String? = null,
        val frames: Long = 0,
        val size: String? = null,
        val looks: Boolean = false,
    ) {
        /** Диагностическая строка (WebGL, кадры, размер); null, если WebGL неизвестен. */
        val info: String?
            get() = gl?.let { listOfNotNull("WebGL: $it", "кадров $frames", size).joinToString(" · ") }
    }

    /** Разбор состояния страницы: { clips:[...], current, idle, idleOn, gl, frames, size, looks }. */
    fun parseState(e: JsonElement?): State {
        // A missing "clips" array gives an empty list, and entries that are not strings are
        // dropped instead of failing the parse.
        val clips = (get(e, "clips")?.getArr() ?: emptyList()).mapNotNull { it.getStr() }
        // Every field is optional: absent booleans become false, frames becomes 0 and strings
        // become null, so a partial state object still yields a State.
        return State(
            clips = clips,
            current = get(e, "current")?.getStr(),
            idle = get(e, "idle")?.getStr(),
            idleOn = get(e, "idleOn")?.getBool() ?: false,
            gl = get(e, "gl")?.getStr(),
            frames = get(e, "frames")?.getLong() ?: 0,
            size = get(e, "size")?.getStr(),
            looks = get(e, "looks")?.getBool() ?: false,
        )
    }

    /** Человеческое имя клипа для чипа (фолбэк — само имя анимации). */
    fun clipTitle(name: String): String = when (name.lowercase()) {
        "happy" -> "Радость"
        "surprised" -> "Удивление"
        "sad" -> "Грусть"
        "idle" -> "Дыхание"
        "care" -> "Забота"
        "caring" -> "Забота"
        "blink" -> "Моргание"
        "breath", "breathing", "idle_breath" -> "Дыхание"
        "joy" -> "Радость"
        "surprise" -> "Удивление"
        "thinking", "think" -> "Задумчивость"
        "neutral" -> "Нейтральная"
        "sadness" -> "Грусть"
        else -> name.replace('_', ' ')
    }
}
