package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hint

// Shared composable lambdas (labels, icons and list headers) used by the notes screen.
object `ComposableSingletons$NotesScreenKt` {

  /**
   * Each lambda is an object val, so it is created once and the same instance is passed on every
   * recomposition.
   */
  internal val `lambda$327833872`: @Composable () -> Unit = {
    AppText("Новая заметка")
  }

  /**
   * A null contentDescription makes accessibility services skip the icon, so any spoken name must
   * come from nearby text.
   */
  internal val `lambda$1240671533`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = null)
  }

  internal val `lambda$_1337863851`: @Composable () -> Unit = {
    AppText("Новая папка")
  }

  internal val `lambda$553901362`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = null)
  }

  internal val `lambda$_528204295`: @Composable () -> Unit = {
    AppText("Положить файл")
  }

  internal val `lambda$535459542`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.UploadFile, contentDescription = null)
  }

  internal val `lambda$386986773`: @Composable () -> Unit = {
    AppText("Переименовать")
  }

  internal val `lambda$_2016215310`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
  }

  /**
   * The label and its icon (64) both use the theme's error color, which marks folder deletion as
   * destructive.
   */
  internal val `lambda$_198932290`: @Composable () -> Unit = {
    AppText("Удалить папку", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1016271195`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$_1776780936`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
  }

  /**
   * The lambdas below take a LazyItemScope receiver, so they can only be used as item content of a
   * lazy list. This one shows the loading hint "Загружаю заметки…".
   */
  internal val `lambda$1279350131`: @Composable LazyItemScope.() -> Unit = {
    Hint(text = "Загружаю заметки…", modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp))
  }

  internal val `lambda$_1524372680`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle(text = "Папки", modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
  }

  /**
   * A 14dp top gap separates this group from the rows above. The folders header uses only 6dp.
   */
  internal val `lambda$1940945623`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle(text = "Закреплённые", modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
  }

  internal val `lambda$_1279863941`: @Composable LazyItemScope.() -> Unit = {
    GroupTitle(text = "Остальные", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
  }

  internal val `lambda$1198546002`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }
}
