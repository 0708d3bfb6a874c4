/*
 * Holds six fixed composable lambdas, each built once when the object is first used and kept in a
 * private field, then handed out through an internal getter so every caller gets the same
 * instance. Five draw an outlined Material icon with a Russian content description for screen
 * readers: back, refresh, up, copy and mention; the sixth shows sample shell commands in the
 * monospace style.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.monoStyle

object ComposableSingletonsWorkspaceScreen {
    /**
     * `lambda-1` and `lambda-3` both draw the auto-mirrored back arrow, which flips in
     * right-to-left layouts; only their spoken descriptions differ.
     */
    private val `lambda-1`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Назад",
      )
    }

    private val `lambda-2`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = "Обновить",
      )
    }

    private val `lambda-3`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Вверх",
      )
    }

    private val `lambda-4`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "Копировать",
      )
    }

    private val `lambda-5`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.AlternateEmail,
        contentDescription = "Упомянуть в сообщении",
      )
    }

    private val `lambda-6`: @Composable () -> Unit = {
      AppText(
        text = "git status, ls, npm test…",
        style = monoStyle,
      )
    }

    /**
     * Each getter returns the stored field itself, never a new lambda.
     */
    internal val lambda1: @Composable () -> Unit
      get() = `lambda-1`

    internal val lambda2: @Composable () -> Unit
      get() = `lambda-2`

    internal val lambda3: @Composable () -> Unit
      get() = `lambda-3`

    internal val lambda4: @Composable () -> Unit
      get() = `lambda-4`

    internal val lambda5: @Composable () -> Unit
      get() = `lambda-5`

    internal val lambda6: @Composable () -> Unit
      get() = `lambda-6`
}
