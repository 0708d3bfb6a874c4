/*
 * Defines top-level composable values holding fixed content for recording controls. Most draw one
 * Material icon, and one takes a RowScope receiver to show a text label. No value holds state, so
 * each use of a value gets the same lambda instance.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

/**
 * roundButtonIcon is read each time this content composes, so the icon follows its current value.
 */
val `lambda$300221889`: @Composable () -> Unit = @Composable {
  // A null description marks the icon as decorative, so accessibility services skip it.
  Icon(imageVector = roundButtonIcon, contentDescription = null)
}

val `lambda$106821308`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Outlined.Mic, contentDescription = null)
}

val `lambda$214661714`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Outlined.Close, contentDescription = "Отменить запись")
}

val `lambda$1814952420`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Outlined.Close, contentDescription = "Удалить запись")
}

val `lambda$-179264022`: @Composable RowScope.() -> Unit = @Composable {
  AppText("Пропустить")
}

/**
 * This has the same content as lambda$1814952420 but is a separate instance.
 */
val `lambda$-766905978`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Outlined.Close, contentDescription = "Удалить запись")
}

val `lambda$1371537627`: @Composable () -> Unit = @Composable {
  // The size modifier replaces the Material3 default icon size of 24.dp.
  Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть", modifier = Modifier.size(20.dp))
}
