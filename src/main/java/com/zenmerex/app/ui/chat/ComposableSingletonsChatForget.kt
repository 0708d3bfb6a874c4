/*
 * Holds fixed Compose content for the chat forget and trash screens: button labels, a search
 * placeholder and icon, a dialog title and two explanatory notes. Each piece is stored once as a
 * val, so every caller gets the same lambda instance on each recomposition. The receiver type
 * decides where a piece fits: RowScope ones go in button content slots, LazyItemScope ones go in
 * lazy list items, and plain ones go in slots such as placeholders, icons or titles.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice

// Shared composable lambdas used by the chat forget and trash screens.
internal object ComposableSingletonsChatForget {
  val backLabel: @Composable RowScope.() -> Unit = {
    AppText("Назад")
  }

  val moveToTrashLabel: @Composable RowScope.() -> Unit = {
    AppText("В корзину")
  }

  val nextLabel: @Composable RowScope.() -> Unit = {
    AppText("Далее")
  }

  /**
   * This shows the same text as cancelDeleteLabel but is a separate instance, so either can be
   * changed on its own.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
  }

  /**
   * Small grey note saying that old records the model saved on the assistant's computer may remain
   * there. It points the user to the assistant settings, Context → Journal.
   */
  val leftoverRecordsNote: @Composable LazyItemScope.() -> Unit = {
    AppText(
      "На компьютере ассистента могут остаться старые записи этого разговора, которые нейросеть сохранила у себя сама: ZenmeRex удаляет там только то, что точно относится к этому чату. Если он увидит, что что-то осталось, это будет в настройках ассистента: «Контекст» → «Журнал».",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }

  val selectAllLabel: @Composable RowScope.() -> Unit = {
    AppText("Выбрать все")
  }

  val deselectAllLabel: @Composable RowScope.() -> Unit = {
    AppText("Снять все")
  }

  val searchTrashPlaceholder: @Composable () -> Unit = {
    AppText("Найти в корзине")
  }

  /**
   * The null contentDescription marks the icon as decorative, so screen readers skip it.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
  }

  /**
   * Full-width notice saying that only messages, not memories, can be restored for this deletion.
   */
  val lostMemoriesNotice: @Composable LazyItemScope.() -> Unit = {
    Notice(
      "Воспоминания этого удаления не сохранились: их стёрла прежняя версия программы на компьютере ассистента. Вернуть можно только сообщения.",
      modifier = Modifier.fillMaxWidth(),
    )
  }

  val checkAgainLabel: @Composable RowScope.() -> Unit = {
    AppText("Проверить снова")
  }

  val deleteForeverLabel: @Composable RowScope.() -> Unit = {
    AppText("Удалить навсегда")
  }

  val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
  }

  val deleteForeverTitle: @Composable () -> Unit = {
    AppText("Удалить навсегда?")
  }

  /**
   * An 18dp back arrow, a 6dp gap, then the "Trash" text.
   */
  val trashButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    AppText("Корзина")
  }
}
