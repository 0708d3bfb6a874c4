package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceScale
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.ui.chat.ChatController
import java.awt.Dimension
import javax.swing.SwingUtilities
import javax.swing.Timer

class FloatingAssistantWindow(
  private val prefs: AppPrefs,
  /** Is this assistant still chosen? */
  private val current: () -> Boolean,
  private val unlocked: () -> Boolean,
  private val onOpenChat: (String) -> Unit,
  private val onUnlock: () -> Unit,
  private val onUse: (Boolean) -> Unit,
) : AutoCloseable {
  // Previews are shown when notifications allow them, or when nothing is pending in the chat.
  private val state = FloatingAssistantState { c: ChatController ->
    categoryNotify(prefs, NotifyCategory.Assistants).preview ||
      c.attachments.value.isEmpty() && c.replyTo.value == null
  }

  private var disposed = false

  private val dragHold = FloatingDragHold()

  private var arrangedBox: Dimension? = null

  private val face: ComposeWindow

  private val card: ComposeWindow

  private var bubble: ComposeWindow? = null

  private val timer: Timer?

  private var faceMenu: ComposeWindow? = null

  private fun openChat(id: String) {
    // A chat opens only while this assistant is still chosen and unlocked; otherwise the unlock
    // flow runs instead and the window stays as it is.
    if (!current() || !unlocked()) {
      onUnlock()
      return
    }

    state.collapse()
    refresh()
    onOpenChat(id)
  }

  private fun arrange(size: Float, w: Int, h: Int) {
    SwingUtilities.invokeLater {
      val box = Dimension(
        FloatingAssistantPlacement.scaled(w, size),
        FloatingAssistantPlacement.scaled(h, size),
      )
      // This runs later on the Swing thread, so the window may be closed by then. An unchanged box
      // skips the refresh, and an expanded window keeps its layout.
      if (!disposed && arrangedBox != box) {
        arrangedBox = box
        if (!state.expanded) refresh()
      }
    }
  }

  private fun zoom(up: Boolean) {
    prefs.setPresenceScale(PresenceScale.zoom(prefs.presenceScale(), up))
  }

  @Composable
  private fun content(size: Float) {
    FloatingAssistantFace(
      state = state,
      onClick = { open() },
      onRightClick = { open(expanded = true) },
      onDrag = { startDrag(it) },
      onDragTo = { drag() },
      onDragEnd = { endDrag() },
      onToggle = { toggle() },
      inputPresenting = if (facePresented) inputCounter else null,
      counterTop = buttonsAbove,
      pomodoro = pomodoro?.pomodoro?.state,
      onOpenChat = { openChat(it) },
      restLayout = if (docked) PresenceLayout.Face else restLayout,
      vertical = vertical,
      named = named,
      onSize = { w, h -> arrange(size, w, h) },
      onMenu = { openFaceMenu() },
      zoom = { zoom(it) },
      typingStartedMs = if (facePresented) typing else null,
      line = line,
      counterBefore = buttonsBefore,
      placing = docked,
    )
  }

  override fun close() {
    // Closing a second time does nothing.
    if (disposed) return
    state.talks.carry(this, null)
    state.dispose()
    facePresented = false
    // This is set before the windows are disposed, so size callbacks already queued with
    // invokeLater see it and stop.
    disposed = true
    dragHold.cancel()
    timer?.stop()
    bubble?.dispose()
    faceMenu?.dispose()
    face.dispose()
    card.dispose()
    // This is reported last, after the timer and every window are released.
    onUse(false)
  }

  companion object
}
