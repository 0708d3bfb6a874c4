/*
 * Holds fixed composable lambdas that draw preset text blocks inside a column, plus one that draws
 * nothing; because they live in an object, every caller shares the same lambda instances.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.TextBlock

// Singleton lambdas container
object `ComposableSingletons$ComputersPagesKt` {
  /**
   * The ColumnScope receiver means this can only be passed where column content is expected.
   */
  internal val noComputersText: @Composable ColumnScope.() -> Unit = @Composable {
    TextBlock(text = "Компьютеров пока нет. Поставьте ZenmeRex на компьютер и войдите в тот же аккаунт.")
  }

  internal val notInAccountText: @Composable ColumnScope.() -> Unit = @Composable {
    TextBlock(text = "Компьютер больше не в аккаунте")
  }

  /**
   * Renders nothing when invoked.
   */
  internal val emptyLambda: @Composable () -> Unit = @Composable { }

  internal val noRecordsText: @Composable ColumnScope.() -> Unit = @Composable {
    TextBlock(text = "Показаний пока нет")
  }
}
