package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu

/** Icon-only title-bar button (muted when disabled). */
@Composable
private fun BarIcon(
  key: String,
  icon: ImageVector,
  label: String,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // `label` is both the tooltip text and the icon's content description.
  Tooltip(label) {
    // Normal, hover and pressed colours are all PillInactive and stateLayer is off, so the button
    // shows no hover or press feedback.
    TbShape(
      key = key,
      shape = "btn",
      color = PillInactive,
      hover = PillInactive,
      pressed = PillInactive,
      stateLayer = false,
      modifier = Modifier.size(TITLE_BAR_HEIGHT_DP.dp).semantics { uiTestTag = "bar-$key" },
      onClick = onClick,
    ) {
      // Centres the 16dp icon inside the square, bar-height button.
      Box(Modifier.fillMaxSize(), Alignment.Center) {
        Icon(
          imageVector = icon,
          contentDescription = label,
          modifier = Modifier.size(16.dp),
          tint =
            when {
              !enabled -> BarDisabled
              else -> BarIconInk
            },
        )
      }
    }
  }
}

/**
 * Toggling title-bar menu: a rounded pill holding the [title], highlighted while open, that opens a
 * dropdown with the given [items]. It starts open when [initiallyOpen] equals [title].
 */
@Composable
private fun Menu(
  title: String,
  initiallyOpen: String,
  items: @Composable MenuScope.(close: () -> Unit) -> Unit,
) {
  // remember has no key, so initiallyOpen is only read on first composition. Changing it later
  // neither opens nor closes a menu that is already shown.
  val openState = remember { mutableStateOf(initiallyOpen == title) }
  val open by openState
  Box {
    Box(
      Modifier.hitArea("menu-$title")
        .height(30.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(
          if (open) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent
        )
        .clickable { openState.value = !open }
        .padding(horizontal = 10.dp),
      contentAlignment = Alignment.Center,
    ) {
      AppText(
        title,
        style = MaterialTheme.typography.bodyMedium,
      )
    }

    // Sitting in the same outer Box as the pill, the dropdown is anchored to it. It shares
    // openState, so the highlight and expansion never disagree.
    DropdownMenu(
      expanded = open,
      onDismissRequest = { openState.value = false },
      modifier = Modifier.widthIn(min = 300.dp),
    ) {
      // Each item gets a close callback, so an action can dismiss the menu itself instead of
      // waiting for an outside click.
      MenuScope(this).items { openState.value = false }
    }
  }
}
