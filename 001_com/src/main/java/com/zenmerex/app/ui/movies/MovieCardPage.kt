package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PillShape
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.cardShadow

/** ⤴ Пилюля «Поделиться». */
@Composable
fun SharePill(modifier: Modifier = Modifier, onClick: () -> Unit) = PillButton(
    "Поделиться", onClick, modifier = modifier.cardShadow(shape = PillShape),
    variant = ButtonKind.Secondary, size = ButtonSize.Small, leadingIcon = Icons.Outlined.IosShare,
    colors = ButtonDefaults.buttonColors(
        containerColor = cardColor(), contentColor = MaterialTheme.colorScheme.onSurface,
    ),
)

/**
 * Throws NoSuchElementException if no shelf carries this status; if several do, the first in
 * declaration order wins.
 */
private fun shelfOf(status: MovieStatus): MovieShelf = MovieShelf.entries.first { it.status == status }

/**
 * Edit is always offered; reset appears unless the film is already on Watchlist; unrate only for
 * watched films that have a rating.
 */
@Composable
private fun FilmMenu(
    item: MovieItem,
    onEdit: () -> Unit,
    onReset: () -> Unit,
    onUnrate: () -> Unit,
) {
    // The open flag lives only while this menu stays in composition.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button.
    Box {
        IconButton(onClick = { open = true }) { Text("⋯", fontSize = 18.sp) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before running its callback.
            DropdownMenuItem(text = { Text("Изменить") }, onClick = { open = false; onEdit() })
            if (item.status != MovieStatus.Watchlist) {
                DropdownMenuItem(
                    text = { Text("Вернуть в «Хочу посмотреть»", color = Color(0xFF8A4E0C)) },
                    onClick = { open = false; onReset() },
                )
            }
            // A null rating has nothing to remove, so the item is hidden.
            if (item.status == MovieStatus.Watched && item.userRating != null) {
                DropdownMenuItem(
                    text = { Text("Снять оценку", color = Color(0xFF8A4E0C)) },
                    onClick = { open = false; onUnrate() },
                )
            }
        }
    }
}
