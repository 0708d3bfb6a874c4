package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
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
            produceState<File?>(null, target) { value = load(target, false) }.value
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
