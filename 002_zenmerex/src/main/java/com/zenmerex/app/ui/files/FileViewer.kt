package com.zenmerex.app.ui.files

// Left out of the build: a second FileViewer(targets, start, ...) body whose helpers exist nowhere
// (ViewerSurface, fitAspect, forwardHandover, onlineIcons...); the built one in part 001 assembles
// FileViewerContent and ViewerContent instead; and a video-page dispose helper for a Pair<String, ...>
// hold that no page keeps (VideoPage disposes its engine itself).

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.ui.OnScreen
import com.zenmerex.app.ui.ScreenName
import java.io.File
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import java.util.concurrent.CancellationException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.video.VideoHost
import com.zenmerex.app.ui.video.VideoPlayerView
import com.zenmerex.app.ui.video.toggle
import kotlin.math.roundToInt
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.ui.GifPictures
import com.zenmerex.app.ui.rememberGifFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.chat.formatBytes
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.zoomedAbout
import androidx.compose.foundation.focusable
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.edgeSwipeBack
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.FilledTonalButton

/**
 * Общий просмотрщик файлов: пролистывание между [targets] начиная со страницы [start], действия над текущим файлом
 * через [rememberFileActions] и шапка поверх содержимого.
 *
 * @param onClose закрывает просмотрщик.
 * @param more своя лента действий: получает номер текущей страницы, закрытие просмотра и показ уведомления;
 *  при `null` показывается встроенная лента.
 */
@Composable
fun FileViewer(targets: List<FileTarget>, start: Int, videoKeys: Map<FileTarget, String>? = emptyMap(), load: (suspend (FileTarget, Boolean) -> File)? = null, more: (@Composable (start: Int, close: () -> Unit, onNotice: (String) -> Unit) -> Unit)? = null, onClose: () -> Unit) {
  val files = LocalRemoteFiles.current
  val scope = rememberCoroutineScope()
  // Clamps start into the page range. coerceAtLeast(0) keeps the upper bound from going below 0
  // when targets is empty. Example: start 7 with 3 targets opens page 2.
  val pager = rememberPagerState(start.coerceIn(0, (targets.size - 1).coerceAtLeast(0)), pageCount = { targets.size })
  // Кэшированные копии страниц; освобождаются при смене набора.
  val pages = remember(targets) { targets.map { ViewerPage(files?.cached(it)) } }
  DisposableEffect(pages) { disposePages(pages) }
  if (targets.isEmpty()) return
  val page = targets[pager.currentPage]
  val view = pages[pager.currentPage]
  ScreenName("Просмотр файла «${page.name}»", OnScreen.Depth.Over)
  val notice = remember { mutableStateOf<String?>(null) }
  val zoomed = remember { mutableStateOf(false) }
  // Images and video get the solid Night backdrop; other kinds are drawn over HostOverlay.
  val opaque = page.kind == FileKind.Image || page.kind == FileKind.Video
  val copies = LocalSavedCopies.current
  val actions = rememberFileActions(page, onSaved = { target, kept -> keepCopy(copies, target, kept) }, onNotice = { notice.value = it })
  val revealer = rememberRevealer()
  // Пересылка доступна только для файлов с медиа: закрывает просмотр и передаёт файл пересылке.
  val forwarder = LocalForwardFile.current
  val forward = if (forwarder != null && page.media != null) {
    // Remembered on page, onClose and forwarder, so the lambda is rebuilt when any of them
    // changes. The viewer closes before the file is passed to forwarder.
    remember(page, onClose, forwarder) { { onClose(); forwarder(page) } }
  } else null
  val focus = remember { FocusRequester() }
  // Пролистывание новой страницей сбрасывает zoom прежней страницы; уведомление гаснет.
  LaunchedEffect(pager.currentPage) {
    zoomed.value = false
    notice.value = null
  }
  ViewerHost(onClose) {
    Box(Modifier.fillMaxSize().focusRequester(focus).background(if (opaque) Night else HostOverlay)) {
      // beyondViewportPageCount = 1 keeps one neighbour on each side composed, so its load starts
      // before it is swiped in.
      HorizontalPager(pager, Modifier.fillMaxSize().onEscape { dismissViewer(zoomed, onClose) }, beyondViewportPageCount = 1) { index ->
        val target = targets[index]
        // Keying by target ties produceState and other page state to the file. A reordered list
        // then starts fresh page state instead of showing one file's download under another.
        key(target) {
          val pageView = pages[index]
          val cached = pageView.path
          // `!= true` treats a missing LocalRemoteFiles as not bundled, so a cached path is still
          // used.
          val remoteCache = if (cached != null && files?.isBundled(target.media) != true) File(cached) else null
          // Нет кэша — файл загружается через `load`.
          val loaded = if (cached == null && load != null && files?.isBundled(target.media) != true) {
            // Holds null until load returns and restarts when the target changes.
            produceState<File?>(null, target) {
              value = try {
                load(target, false)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                notice.value = e.message ?: "Не удалось загрузить файл"
                null
              }
            }.value
          } else null
          val aspect = fitAspect(remoteCache ?: loaded, pageView.type)
          val aspectHint = fitAspect(loaded, pageView.type)
          val accessLoss = { notice.value = if (loaded != null) "Файл недоступен на этом устройстве" else "Откройте файл на компьютере" }
          Box(Modifier.fillMaxSize().pagerSwipeOutEdge(pager, index, zoomed), contentAlignment = Alignment.Center) {
            ViewerSurface(remoteCache ?: loaded ?: File(pageView.path ?: ""), target.type, target.kind, aspect, aspectHint, zoomed, onFailure = accessLoss)
          }
        }
      }
      // A forward action from actions takes precedence over the media forward built above.
      ViewerHeader(page.name, targets.size, pager.currentPage, onClose, actions.chromeForward ?: forward, capture = actions.chromeSave, controlsScrimed = page.kind != FileKind.Audio)
      // Лента действий внизу: своя [more] либо встроенная, если есть доступные [actions].
      val builtinMore = more
      if (builtinMore != null || actions.available) {
        Row(Modifier.align(Alignment.BottomEnd)) {
          notice.value?.also { cause -> ErrorBadge(cause, { notice.value = null }, Modifier.align(Alignment.CenterVertically)) }
          if (builtinMore != null) builtinMore(pager.currentPage, onClose, { notice.value = it })
          else {
            val handover = forwardHandover(actions, loaded = load != null, forward = null, open = {
              val key = videoKeys ?: return@forwardHandover
              notice.value = if (larkVideoDecision(page, key) == LarkVideoDecision.Blocked) LARK_VIDEO_NOTICE else LARK_VIDEO_MAYBE_DISCARDED
            })
            onlineIcons(InOnline, handover, { actions.doSave() }, "Скачать файл", page.name)
          }
        }
      }
    }
  }
}

private fun DisposableEffectScope.videoPageEffect(
    page: ViewerPage, engine: VideoEngine, handed: MutableState<Boolean>,
    held: Pair<String, AutoCloseable?>,
): DisposableEffectResult = onDispose { onDisposeVideoPage(page, engine, handed, held) }
