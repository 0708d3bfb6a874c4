/*
 * Shows a scrollable list of poems taken once from PoemIndex.all, under a fixed header with a back
 * action. Each poem is drawn by PoemRow as a tappable title with an arrow. Tapping a row reveals
 * the poem's text under its title. The page keeps the id of the single open poem in one state
 * value and passes each row its expanded flag and a toggle callback. Rows read the table theme and
 * colours from composition locals, so both must be provided above this page.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.UnderBars
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.luminance
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.games.BoardLook
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.ui.games.GamePiece
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.ui.PageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.tapClickable
import androidx.compose.material.icons.outlined.Info
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.outlined.RestartAlt
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import androidx.compose.runtime.CompositionLocalProvider
import com.zenmerex.app.ui.PictureTile
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import com.zenmerex.app.ui.fieldColor
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.games.LocalBoardDress
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Стишки + хранимые стишки. */
@Composable
private fun PoemsPage(onBack: () -> Unit) {
    // Read once while the page stays in composition. Later changes to PoemIndex.all are not picked
    // up until it is re-entered.
    val poems = remember { PoemIndex.all }

    // The outer column paints the MaterialTheme background and keeps the header and list clear of
    // the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
    ) {
        // The table colours are read here. Their background paints the scrolling area drawn over
        // the outer MaterialTheme background.
        val p = LocalTableOnColors.current
        // The header sits outside the scrolling column, so it stays in place while the list
        // scrolls under it.
        ButtonsHeader("Стишки", onBack)
        // The vertical scroll wraps both the empty message and the poem list, so a long expanded
        // poem can be scrolled to its end.
        Column(
            Modifier
                .fillMaxSize()
                .background(p.background)
                .verticalScroll(rememberScrollState())
        ) {


            // The check runs on the snapshot held by remember.
            if (poems.isEmpty()) {
                // The empty message uses the MaterialTheme colour, not the table colours in p.
                Text("Пока нет стишков", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Leaves only the inner column, so the empty message replaces the list and the
                // expand state is never created.
                return@Column
            }

            // Holding a single id lets only one poem be open at a time. Tapping the open one sets
            // it back to null. Poems sharing an id would open and close together.
            var expandedId by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
            // The 12dp inset adds to each row's own 14dp horizontal padding, so a title starts
            // 26dp from the edge of the list.
            Column(Modifier.padding(horizontal = 12.dp)) {
                // Dividers go only between rows, because index 0 gets none. Three poems therefore
                // get two dividers.
                poems.forEachIndexed { i, poem ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    // Each row's flag is derived again on every recomposition. With poems "a" and
                    // "b" and "a" open, tapping "b" sets expandedId to "b", so "a" closes in the
                    // same pass.
                    PoemRow(
                        poem = poem,
                        expanded = expandedId == poem.id,
                        onClick = {
                            expandedId = if (expandedId == poem.id) null else poem.id
                        },
                    )
                }
            }
        }
    }
}

/**
 * The whole column is clickable, including the expanded text below the title. Tapping anywhere on
 * an open poem therefore collapses it through the caller's toggle.
 */
@Composable
private fun PoemRow(poem: Poem, expanded: Boolean, onClick: () -> Unit) {
    // The theme supplies the sized text styles for both the title and the body.
    val theme = LocalTableTheme.current
    // Only the body text takes its colour from these table colours. The title and the arrow use
    // MaterialTheme colours.
    val c = LocalTableOnColors.current
    // The clickable modifier comes before the padding, so the 14dp and 11dp padded margin is part
    // of the touch area.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp)
    ) {
        // The title and the arrow share one row, centred vertically on each other.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weight lets the title take the remaining width and ellipsize, keeping the arrow
            // visible.
            Text(
                poem.title,
                style = theme.textStyle(15f, fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // This fixed 8dp gap keeps an ellipsized title from touching the arrow.
            Spacer(Modifier.width(8.dp))
            // The arrow points up while the row is open and down while it is closed. Its null
            // content description gives it no spoken label of its own.
            Icon(
                if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp),
            )
        }
        // The text is added only while expanded, so a closed row is just its title line.
        if (expanded) {
            // An 8dp gap separates the title row from the body text.
            Spacer(Modifier.height(8.dp))
            // The body has no line limit, so the whole poem shows and the row grows to fit it.
            // Long text is reached through the page's scroll.
            Text(
                poem.text,
                style = theme.textStyle(13.5f),
                color = c.text2,
            )
        }
    }
}

