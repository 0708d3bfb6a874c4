/*
 * Holds fixed pieces of composable UI (text labels, a warning icon, a provider info row and a
 * padded hint) as properties of one object, so each lambda is created once and can be passed as
 * slot content. The receiver type decides where each fits: RowScope lambdas go to row-scoped
 * slots, ColumnScope lambdas to column-scoped slots, and plain lambdas anywhere. None takes
 * parameters or reads state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.InfoRow

// Shared composable lambdas used by the assistant team settings screen.
internal object `ComposableSingletons$AssistantTeamSettingsKt` {
  //@formatter:off
  val `lambda$86853832`: @Composable RowScope.() -> Unit = @Composable {
    // The RowScope receiver restricts this lambda to row-scoped content slots, and the label is a
    // hard-coded string.
    AppText("Включить")
  }

  val `lambda$-1546940210`: @Composable () -> Unit = @Composable {
    // With contentDescription set to null, accessibility services announce nothing for this icon.
    Icon(
      imageVector = Icons.Outlined.WarningAmber,
      contentDescription = null
    )
  }

  val `lambda$1204005533`: @Composable (ColumnScope.() -> Unit) = @Composable {
    // The value is a constant, so the row shows the same provider whatever the settings hold.
    InfoRow(
      label = "Провайдер",
      value = "Claude"
    )
  }

  val `lambda$-1436485572`: @Composable (ColumnScope.() -> Unit) = @Composable {
    // padding(12.dp) adds 12dp on all four sides.
    Hint(
      text = "В клетке группы сторонние подключения пока недоступны.",
      modifier = Modifier.padding(12.dp)
    )
  }

  val `lambda$118490954`: @Composable RowScope.() -> Unit = @Composable {
    AppText("Отмена")
  }

  val `lambda$616361999`: @Composable () -> Unit = @Composable {
    AppText("Отвечать всем напрямую?")
  }

  //@formatter:on
  val `lambda$1837617759`: @Composable () -> Unit = @Composable {
    // Fixed example text with no inputs.
    AppText("Например: рабочий чат студии, здесь Маша и Никита; ты следишь за задачами и напоминаешь о сроках")
  }
}
