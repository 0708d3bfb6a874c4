/*
 * Shows the connection map as a 3D web scene and keeps it in sync with Compose state. The theme
 * palette builds the page URL, so a theme change gives a new URL, a new scene and a fresh `ready`
 * flag. Messages from the scene either set `ready` or go to the caller's callbacks. The effects
 * below wait for `ready` and then send "connectome" calls, one effect per input, so each input is
 * pushed again whenever it or `ready` changes. Failure is reported through `onFailed` on an error
 * message, a "slow" message or the readiness timeout.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.ui.WebScene
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.fieldColor
import com.zenmerex.app.ui.rememberWebScene
import com.zenmerex.app.ui.webHex
import com.zenmerex.app.ui.webRgba
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Страховка запуска: если сцена не сообщила о готовности за это время — сдаёмся к списку. */
private const val READY_WAIT_MS = 15_000L

private fun webHex(c: androidx.compose.ui.graphics.Color) = c.webHex()
private fun webRgba(c: androidx.compose.ui.graphics.Color) = c.webRgba()
@Composable private fun color(k: Connectome.Kind) = k.color()

/** Палитра сцены: цвета темы в виде hex/rgba для веб-оболочки. */
@Composable
fun sceneTheme(): Map<String, String> {
    // The "field" and "plate" entries go through webRgba so their alpha survives; "plate" is the
    // background at 72% opacity.
    val c = MaterialTheme.colorScheme
    return mapOf(
        "bg" to webHex(c.background), "ink" to webHex(c.onSurface),
        "ink2" to webHex(c.onSurfaceVariant), "line" to webHex(c.outline),
        "card" to webHex(cardColor()), "field" to webRgba(fieldColor()),
        "accent" to webHex(c.primary), "onAccent" to webHex(c.onPrimary),
        "plate" to webRgba(c.background.copy(alpha = .72f)),
    )
}

/** Цвет каждого вида в hex для сцены. */
@Composable
fun kindColors(): Map<Connectome.Kind, String> =
    Connectome.Kind.entries.associateWith { webHex(com.zenmerex.app.ui.memory.color(it)) }

/**
 * Объёмная карта связей в веб-сцене. Возвращает false, если сцену создать не удалось —
 * тогда родитель показывает список.
 */
@Composable
fun Connectome3dView(
    spheres: List<Connectome3d.Sphere>,
    kinds: Set<Connectome.Kind>,
    opened: Set<String>,
    select: Pair<String, String>?,
    focus: String?,
    onSelected: () -> Unit,
    onFocused: () -> Unit,
    onSphere: (String) -> Unit,
    onChoose: (Connectome3d.Sphere, String) -> Unit,
    onClear: () -> Unit,
    clear: Int,
    onFailed: (String) -> Unit,
    modifier: Modifier = Modifier,
    onTheme: (sphere: String, id: String, name: String) -> Unit = { _, _, _ -> },
    mark: Map<String, Set<String>>? = null,
    /** Подсветка поиска; передаётся в сцену как есть. */
    lens: JsonElement? = JsonNull,
    /** Острова сферы, присланные сценой. */
    onIslands: (sphere: String, ids: List<String>) -> Unit = { _, _ -> },
    /** Положительное значение просит сцену снять указатель, не трогая выделение. */
    clearPick: Int = 0,
): Boolean {
    val theme = sceneTheme()
    val kindHex = kindColors()
    val back = MaterialTheme.colorScheme.background
    // The URL is keyed on the theme map, so any palette change rebuilds the page.
    val url = remember(theme) { Connectome3d.pageUrl(theme) }
    // Keyed on url, so a rebuilt page starts not ready until it sends "onReady" again.
    var ready by remember(url) { mutableStateOf(false) }

    // A null scene makes the function return false before any effect is registered.
    val view = rememberWebScene(url, back, cursor = null, onMessage = { method, p ->
        when (method) {
            "onReady" -> ready = true
            "onError" -> onFailed(
                "Объёмная карта здесь не открылась: ${p["message"].getStr() ?: "нет WebGL"}. " +
                    "Показан список.")
            "slow" -> {
                // Сцена на этом устройстве слишком медленная — переходим к списку.
                AppLog.w("Connectome3d", "slow: $p")
                onFailed("Объёмная карта идёт на этом устройстве медленно — показан список.")
            }
            "sphere" -> p["key"].getStr()?.let(onSphere)
            "select" -> {
                // A selection naming a sphere key absent from the current `spheres` list is
                // dropped silently.
                val sphere = spheres.find { it.key == p["sphere"].getStr() }
                val id = p["id"].getStr()
                if (sphere != null && id != null) onChoose(sphere, id)
            }
            "theme" -> {
                // Both sphere and id are required, while a missing name becomes an empty string.
                val s = p["sphere"].getStr(); val id = p["id"].getStr()
                if (s != null && id != null) onTheme(s, id, p["name"].getStr().orEmpty())
            }
            "islands" -> p["sphere"].getStr()?.let { s ->
                onIslands(s, (p["ids"].getArr() ?: emptyList()).mapNotNull { it.getStr() })
            }
            "deselect" -> onClear()
            "stalled" -> AppLog.w("Connectome3d", "stalled: $p")
        }
    }) ?: return false

    // Если сцена не сообщила о готовности вовремя — показываем список.
    LaunchedEffect(url) {
        // This restarts whenever url changes, so each new page gets its own full 15 000 ms.
        delay(READY_WAIT_MS)
        if (!ready) onFailed("Объёмная карта здесь не открылась. Показан список.")
    }

    // Граф грузится заново при каждой смене данных.
    LaunchedEffect(ready, spheres, kinds, opened, kindHex) {
        // The whole scene payload is rebuilt and resent on any change to spheres, kinds, opened or
        // kindHex.
        if (ready) view.run(WebScene.call(
            "connectome", "load", Connectome3d.scene(spheres, kinds, opened, kindHex)))
    }
    LaunchedEffect(ready, select) {
        // A pending selection that arrives before ready is kept, and the effect reruns once ready
        // turns true.
        val (sphere, id) = select ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        view.run(WebScene.call("connectome", "select", JsonPrimitive(sphere), JsonPrimitive(id)))
        // This runs only after the call is sent, so the caller learns that the selection reached
        // the scene.
        onSelected()
    }
    LaunchedEffect(ready, focus) {
        val key = focus ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        // При выборе фокус в сцену не шлём — только отмечаем его обработанным.
        if (select != null) { onFocused(); return@LaunchedEffect }
        view.run(WebScene.call("connectome", "focus", JsonPrimitive(key)))
        onFocused()
    }

    // Разметка: сфера → id отмеченных тем.
    LaunchedEffect(ready, mark) {
        if (!ready) return@LaunchedEffect
        // A null map sends JsonNull. For example, mapOf("s" to setOf("a", "b")) becomes
        // {"s":["a","b"]}.
        view.run(WebScene.call("connectome", "mark", mark?.let { JsonObject(it.mapValues { (_, v) ->
            JsonArray(v.map { id -> JsonPrimitive(id) })
        }) } ?: JsonNull))
    }

    LaunchedEffect(ready, lens) {
        // The parameter defaults to JsonNull, but an explicit null is also normalised to JsonNull
        // here.
        if (ready) view.run(WebScene.call("connectome", "lens", lens ?: JsonNull))
    }

    LaunchedEffect(ready, clearPick) {
        // Works like a counter: 0 sends nothing, and each new positive value, such as 1 then 2,
        // sends one pick with two nulls.
        if (ready && clearPick > 0) view.run(WebScene.call(
            "connectome", "pick", JsonNull, JsonNull))
    }
    // Снятие выделения по просьбе родителя.
    LaunchedEffect(ready, clear) {
        // Follows the same counter rule as clearPick: every change to a positive value sends one
        // deselect.
        if (ready && clear > 0) view.run(WebScene.call("connectome", "deselect"))
    }
    view.Content(modifier)
    // true only means the scene was created; a later failure still arrives through onFailed.
    return true
}
