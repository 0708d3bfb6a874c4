package com.zenmerex.app.ui.files

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.theme.monoStyle
import com.zenmerex.app.ui.video.VideoEngine
import com.zenmerex.app.ui.video.VideoHost
import java.io.File

private fun DisposableEffectScope.videoPageEffect(
    page: ViewerPage, engine: VideoEngine, handed: MutableState<Boolean>,
    held: Pair<String, AutoCloseable?>,
): DisposableEffectResult = onDispose { onDisposeVideoPage(page, engine, handed, held) }

// 视频页收成迷你窗口：标记已交接，把 page 与 held 的 lease 一并移交（清引用不 close），
// 由迷你窗口关闭时统一释放，然后关闭查看器。
private fun videoPageClose(
    page: ViewerPage, held: Pair<String, AutoCloseable?>, url: String,
    engine: VideoEngine, target: FileTarget, f: File, onClose: () -> Unit,
    handed: MutableState<Boolean>,
) {
    // Set before onClose so that the dispose path, which receives this flag, sees the hand-off.
    handed.value = true
    // Taken before page.lease is cleared. held is an immutable Pair, so its lease is only moved
    // into this list and the mini window closes it.
    val leases = listOfNotNull(page.lease, held.second)
    page.lease = null
    // 迷你窗口关闭时逐个释放 lease，忽略关闭时的异常。
    VideoHost.toMini(VideoHost.Mini(url, engine, target, f) {
        // Each close is caught on its own, so one failure still lets the later leases close.
        leases.forEach { runCatching { it.close() } }
    })
    onClose()
}

// 缩放回调的空实现，忽略缩放状态变化。
private fun onZoomIgnored(zoomed: Boolean) {
}

private fun zoomableLayer(turn: Int, z: MutableFloatState, o: MutableState<Offset>, l: GraphicsLayerScope) {
    l.scaleX = z.floatValue; l.scaleY = z.floatValue
    l.translationX = o.value.x; l.translationY = o.value.y
    // turn is applied directly as degrees.
    l.rotationZ = turn.toFloat()
}

// 宽高互换后的内容放回原框中心。
private fun turnedFitPlacement(p: Placeable, pw: Int, ph: Int, s: Placeable.PlacementScope) {
    // Offsets the swapped child so its center meets the frame's center. For example, with pw=1080
    // and ph=1920, the 1920×1080 child is placed at (-420, 420), which puts its center at (540,
    // 960).
    s.place(p, (pw - ph) / 2, (ph - pw) / 2)
}

private fun turnedFit(s: MeasureScope, m: Measurable, c: Constraints): MeasureResult {
    val pw = c.maxWidth; val ph = c.maxHeight
    // 按宽高互换后的尺寸量内容，旋转 90° 后正好铺满原框。
    val p = m.measure(Constraints.fixed(ph, pw))
    return s.layout(pw, ph) { turnedFitPlacement(p, pw, ph, this) }
}

@Composable
private fun textContentBody(markdown: Boolean, t: String) {
    if (markdown) ChatMarkdown(t, chatMarkdownColors(), modifier = Modifier.fillMaxWidth())
    else AppText(t, style = monoStyle, modifier = Modifier.horizontalScroll(rememberScrollState()))
}

@Composable private fun FlowRowScope.otherFileButtons(
    onOpen: () -> Unit, onSave: () -> Unit, onForward: (() -> Unit)?,
) {
    FilledTonalButton(onOpen) { AppText("打开") }
    FilledTonalButton(onSave) { AppText("保存到下载") }
    // 仅在提供转发回调时显示转发按钮。
    onForward?.let { FilledTonalButton(it) { AppText("转发") } }
}
