package com.zenmerex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.WebView2Files
import com.zenmerex.desktop.WebView2Mode
import com.zenmerex.desktop.WebView2Panel
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import org.jetbrains.skia.Image

/**
 * Сцена на Desktop: страницу рисует WebView2 в Swing-панели ([WebView2Panel]).
 * Пока над сценой лежат слои ([SceneCovers]), панель убирается в сторону,
 * а на её месте показывается снятый с неё кадр.
 */
class DesktopWebSceneView internal constructor(
    url: String,
    private val background: Color,
    private val onMessage: State<(String, JsonElement?) -> Unit>,
    /** Папка со своими файлами страницы; без неё — файлы сцен [WebScene.FILES]. */
    resources: (() -> File)? = null,
) : WebSceneView {

    override val pointer: ScenePointer = ScenePointer.Mouse

    /**
     * The tag uses the first path segment of the scene asset, or "?" when the URL has none.
     */
    private val logTag = "WebScene/" + (WebScene.assetFor(url)?.substringBefore('/') ?: "?")

    @Volatile private var lastLook: Pair<Int, Int>? = null

    private val panel = WebView2Panel(
        folder = resources ?: { WebView2Files.folder("", WebScene.FILES, File(DesktopPaths.cacheDir, "webscene")) },
        host = java.net.URI(url).host ?: "scene.zenmerex.invalid",
        base = url,
        background = java.awt.Color(background.toArgb()),
        onMessage = ::received,
        onError = { SwingUtilities.invokeLater { onMessage.value("onError", jsonOf("message" to it)) } },
    )

    /** Панель убрана в сторону, вместо неё — снятый кадр или фон. */
    private var aside by mutableStateOf(false)

    /** Снятый с панели кадр, который показываем, пока панель убрана. */
    private var picture by mutableStateOf<ImageBitmap?>(null)

    /** Когда попросили у панели кадр; 0 — не просили. */
    private var askedAt = 0L

    private var asideTicks = 0

    /** Скрипты, отправленные до первого кадра, — чтобы повторить их после перезапуска. */
    private val journal = mutableListOf<String>()
    @Volatile private var drew = false

    /** Панель перезапущена безопасным способом; журнал повторяем после onReady. */
    @Volatile private var restarted = false

    /** Страница зависла, когда панель работала в обычном режиме. */
    @Volatile private var stalledAsIs = false

    /** Следующий шаг после зависания, отложенный, пока сцена убрана или не видна. */
    private var pending: Pair<Int, String?>? = null

    private var shown = true

    @Composable
    override fun Content(modifier: Modifier) {
        Box(modifier = modifier.clipToBounds()) {
            Box(modifier = Modifier.fillMaxSize().outOfTheWay(aside)) {
                SwingPanel(
                    modifier = Modifier.fillMaxSize(),
                    factory = { panel },
                    background = background,
                )
            }
            if (aside) {
                picture?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                    // кадра нет — закрываем место фоном
                    ?: Box(Modifier.fillMaxSize().background(background))
            }
        }
    }

    override fun run(script: String) {
        // пока ничего не нарисовано — запомним, чтобы повторить после
        // безопасного перезапуска
        if (!drew) synchronized(journal) { journal.add(script) }
        panel.execute(script)
    }

    private fun received(msg: String) {
        val (type, data) = WebScene.parseMessage(msg) ?: return
        when (type) {
            "drawn" -> {
                drew = true
                synchronized(journal) { journal.clear() }
                // пишем, если кадр пришёл не сразу или в безопасном режиме
                val after = data["after"].getLong() ?: 0
                if (after > 0 || panel.safe) AppLog.i(logTag, "drawn: $msg · ${if (panel.safe) "the safe way" else "as is"}")
                // после зависания в обычном режиме нарисовалось в безопасном — запоминаем
                if (panel.safe && stalledAsIs) WebView2Mode.learn()
                return
            }
            "onError" -> AppLog.w(logTag, "page: $msg")
            "onReady" -> {
                // страница загрузилась заново — взгляд отправим ещё раз
                lastLook = null
                // после перезапуска повторяем журнал
                if (restarted) {
                    restarted = false
                    // The journal is copied under the lock and replayed outside it. The replayed
                    // onReady is not passed to onMessage.
                    val asked = synchronized(journal) { journal.toList() }
                    AppLog.i(logTag, "started again the safe way: ${asked.size} calls told again")
                    asked.forEach { panel.execute(it) }
                    return
                }
            }
            "stalled" -> {
                // Stall handling runs on the Swing event thread, the same thread the capture
                // callback uses to change aside.
                SwingUtilities.invokeLater {
                    // A missing step counts as 1, so the first stall only wakes the panel.
                    stalled(msg, (data["step"].getLong() ?: 1).toInt(), data["visible"].getStr())
                }
                return
            }
        }
        // Only messages that did not return above reach onMessage. "drawn" and "stalled" are never
        // forwarded.
        SwingUtilities.invokeLater { onMessage.value(type, data) }
    }

    private fun stalled(msg: String, step: Int, visible: String?) {
        val hidden = aside || !shown
        AppLog.w(logTag, "stalled: $msg · ${if (panel.safe) "the safe way" else "as is"}, " +
            "put away by the app: $hidden, layers over it: ${SceneCovers.count}")
        // Once the page has drawn, later stalls need no recovery.
        if (drew) return
        if (hidden) {
            // сцена убрана — следующий шаг сделаем, когда её снова покажут
            pending = step to visible
            return
        }
        nextStep(step, visible)
    }

    /** Первый шаг — будим панель; дальше — перезапуск безопасным способом;
     *  если и в нём окно считается скрытым — сообщаем об ошибке. */
    private fun nextStep(step: Int, visible: String?) = when {
        // Steps escalate: wake first, then one safe restart, then an error only if the safe panel
        // still sees the window as hidden.
        step <= 1 -> panel.wake()
        !panel.safe -> {
            stalledAsIs = true
            restarted = true
            panel.restart(safe = true)
        }
        visible == "hidden" -> onMessage.value(
            "onError",
            jsonOf("message" to "Рендер не стартовал: Windows считает окно карты скрытым, кадров нет"),
        )
        else -> {}
    }

    /**
     * Пока над сценой есть слои и окно приложения активно, просим у панели
     * кадр и убираем её в сторону; без ответа за 400 мс убираем без кадра.
     * Когда слоёв нет — возвращаем панель.
     */
    private fun followCovers(page: Boolean) {
        val us = SwingUtilities.getWindowAncestor(panel)
        val app = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // With no active window, the current state is kept: the scene stays put away if it already
        // is or a capture is pending. Otherwise the scene counts as covered only when our window,
        // or a window owned by it, is active.
        val here = if (app == null) aside || askedAt != 0L else us != null && (app === us || app.owner === us)
        val inside = SceneCovers.count > 0 && here
        when {
            inside && !aside && askedAt == 0L -> {
                askedAt = System.currentTimeMillis()
                val at = askedAt
                panel.capture { png ->
                    val frame = png?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
                    SwingUtilities.invokeLater {
                        // A stale capture is dropped: a newer request or a reset has changed
                        // askedAt since this one started.
                        if (askedAt != at) return@invokeLater
                        askedAt = 0L
                        // Covers may have gone, or the scene may have been put away, while the
                        // capture was running.
                        if (SceneCovers.count > 0 && !aside) {
                            picture = frame
                            stepAside(true)
                        }
                    }
                }
            }
            // Fallback when the capture has not answered within 400 ms: the panel is put away with
            // only the background shown.
            inside && !aside && System.currentTimeMillis() - askedAt > 400 -> {
                askedAt = 0L
                picture = null
                stepAside(true)
            }
            !inside && (aside || askedAt != 0L) -> {
                askedAt = 0L
                stepAside(false)
                picture = null
                // окно видно — возвращаем страницу
                if (page) panel.showPage(true)
            }
        }
    }

    private fun stepAside(on: Boolean) {
        aside = on
        if (!on) {
            asideTicks = 0
            panel.stepAside(false)
        }
    }

    /**
     * Каждые 33 мс следит за слоями, видимостью окна и курсором; [cursor]
     * строит скрипт по смещению курсора от центра панели.
     */
    suspend fun watch(cursor: ((left: Int, top: Int) -> String)?) {
        while (true) {
            delay(33)
            val window = SwingUtilities.getWindowAncestor(panel)
            // Windows that are not Frames count as not minimised.
            val open = panel.isShowing && (window as? Frame)?.let { (it.extendedState and Frame.ICONIFIED) == 0 } ?: true
            followCovers(open)
            // на второй тик после ухода в сторону прячем и саму панель
            if (aside && asideTicks < 2 && ++asideTicks == 2) {
                panel.stepAside(true)
                panel.showPage(false)
            }
            if (open != shown) {
                shown = open
                // While the scene is put away, the page is shown again only when followCovers
                // brings the panel back.
                if (!aside) panel.showPage(open)
            }
            if (!open || aside) continue
            pending?.let { (step, visible) ->
                pending = null
                // The page may have drawn while the step was waiting.
                if (!drew) nextStep(step, visible)
            }
            panel.keepClipped()
            cursor ?: continue
            val at = MouseInfo.getPointerInfo()?.location ?: continue
            // locationOnScreen throws when the panel is not on screen, so that tick is skipped.
            val spot = runCatching { panel.locationOnScreen }.getOrNull() ?: continue
            // Offset from the panel centre. For example, a panel at screen x 100 that is 400 wide,
            // with the cursor at x 350, gives 350 - (100 + 200) = 50.
            val look = at.x - (spot.x + panel.width / 2) to at.y - (spot.y + panel.height / 2)
            // A script is sent only when the offset changes. lastLook is reset on onReady, so a
            // reloaded page gets the offset again.
            if (look == lastLook) continue
            lastLook = look
            panel.execute(cursor(look.first, look.second))
        }
    }
}
