/*
 * Holds ready-made Compose content, icons and text labels, for the floating assistant's buttons,
 * menus and lists. Each value is a stateless composable lambda created once when the object
 * initializes, so a caller that passes one into a slot gets the same lambda instance on every
 * recomposition. Labels and icons are separate values, and callers pair them. Colors and
 * typography come from MaterialTheme when the lambda is composed, so they follow the surrounding
 * theme.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * These are plain vals, not functions. Kotlin creates them all together the first time any member
 * is accessed, and none of them captures parameters or state.
 */
internal object ComposableSingletonsFloatingAssistantContent {
  /**
   * The error color is read from MaterialTheme at composition time, so a theme change recolors
   * this icon without rebuilding the object.
   */
  val endCallIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.CallEnd, contentDescription = "Закончить разговор", tint = MaterialTheme.colorScheme.error)
  }
  val micIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Mic, contentDescription = "Наговорить помощнику")
  }
  val openChatIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "Открыть окошко")
  }
  val assistantMenuIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.MoreVert, contentDescription = "Меню помощника")
  }
  /**
   * A null contentDescription makes screen readers skip the icon, which suits icons shown beside a
   * text label such as speakText. Icons with a description, like those above, are announced on
   * their own.
   */
  val chatBubbleIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
  }
  val speakText: @Composable () -> Unit = { 
      AppText("Наговорить")
  }
  val micIconWithoutDescription: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Mic, contentDescription = null)
  }
  /**
   * The same label text also appears in assistantSettingsTitle. They are separate lambdas, so
   * editing one leaves the other unchanged.
   */
  val assistantSettingsLabel: @Composable () -> Unit = { 
      AppText("Настройки помощника")
  }
  val settingsIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Settings, contentDescription = null)
  }
  val assistantActionsIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.MoreVert, contentDescription = "Действия помощника")
  }
  val speakEachReplyText: @Composable () -> Unit = { 
      AppText("Озвучивать каждый ответ")
  }
  val recordVoiceOverIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.RecordVoiceOver, contentDescription = null)
  }
  val volumeUpIcon: @Composable () -> Unit = { 
      Icon(Icons.AutoMirrored.Outlined.VolumeUp, contentDescription = null)
  }
  val assistantProfileText: @Composable () -> Unit = { 
      AppText("Профиль ассистента")
  }
  val accountCircleIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.AccountCircle, contentDescription = null)
  }
  val openInZenmeRexText: @Composable () -> Unit = { 
      AppText("Открыть в ZenmeRex")
  }
  val openInNewIcon: @Composable () -> Unit = { 
      Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null)
  }
  val assistantSettingsTitle: @Composable () -> Unit = { 
      AppText("Настройки помощника")
  }
  val settingsIconAlt: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Settings, contentDescription = null)
  }
  /**
   * The RowScope receiver means this can only be invoked from a Row-based slot, where Row-only
   * modifiers such as weight are available. A plain () -> Unit slot will not accept it.
   */
  val assistantListText: @Composable RowScope.() -> Unit = { 
      AppText("Список помощников")
  }
  val arrowBackIcon: @Composable () -> Unit = { 
      Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
  }
  val removeFromScreenText: @Composable () -> Unit = { 
      AppText("Убрать с экрана")
  }
  val visibilityOffIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.VisibilityOff, contentDescription = null)
  }
  val addIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Add, contentDescription = "Кто на экране")
  }
  /**
   * Unlike endCallIcon, this uses the Call glyph and the theme's primary color but keeps the same
   * description, so both icons sound identical to a screen reader.
   */
  val endCallIconPrimary: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Call, contentDescription = "Закончить разговор", tint = MaterialTheme.colorScheme.primary)
  }
  val speakByVoiceIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Call, contentDescription = "Поговорить голосом")
  }
  val openMainChatIcon: @Composable () -> Unit = { 
      Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "Открыть основной чат")
  }
  val closeCardIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Close, contentDescription = "Закрыть карточку")
  }
  /**
   * The LazyItemScope receiver restricts this to lazy list item content, for example as the block
   * of an item() call. The onSurfaceVariant color and bodySmall style set the hint apart from list
   * rows.
   */
  val hintText: @Composable LazyItemScope.() -> Unit = { 
      AppText(
        text = "Нажмите имя — откроется разговор. «На экран» — этот помощник будет на экране.",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
  }
  /**
   * This is the empty-list message for the same kind of lazy list. Its 16.dp padding is wider than
   * the hint's 12.dp.
   */
  val noAssistantsText: @Composable LazyItemScope.() -> Unit = { 
      AppText("Здесь пока нет ассистентов. Добавьте помощника в основном окне ZenmeRex.", modifier = Modifier.padding(16.dp))
  }
  val stopSpeechIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Stop, contentDescription = "Остановить озвучку")
  }
  /**
   * From here to the end, each text label is followed by its own icon. Together they form label
   * and icon pairs for the do-not-disturb choices: turn off, for an hour, until morning, and until
   * switched back on.
   */
  val disableDoNotDisturbText: @Composable () -> Unit = { 
      AppText("Выключить «Не беспокоить»")
  }
  val notificationsActiveIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.NotificationsActive, contentDescription = null)
  }
  val oneHourText: @Composable () -> Unit = { 
      AppText("На час")
  }
  val scheduleIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Schedule, contentDescription = null)
  }
  val untilMorningText: @Composable () -> Unit = { 
      AppText("До утра")
  }
  val bedtimeIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Bedtime, contentDescription = null)
  }
  val untilTurnedOnText: @Composable () -> Unit = { 
      AppText("Пока не включу")
  }
  val blockIcon: @Composable () -> Unit = { 
      Icon(Icons.Outlined.Block, contentDescription = null)
  }
}
