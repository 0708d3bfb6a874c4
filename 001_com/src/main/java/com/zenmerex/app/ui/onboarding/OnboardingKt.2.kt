package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.pageColor

@Composable
private fun Dots(at: Int, count: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until count) {
            // The current dot widens to 22dp. Dots up to and including it use the primary colour.
            // If at is outside 0 until count, every dot stays 8dp.
            val w by animateDpAsState(if (i == at) 22.dp else 8.dp, spring(stiffness = 400f), label = "dot")
            Box(Modifier.width(w).height(8.dp).background(
                if (i <= at) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                CircleShape))
        }
    }
}

@Composable
private fun DemoShot(
    description: String,
    cropped: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val pageBg = pageColor()
    // Clearing child semantics makes screen readers announce only this one description, not each
    // piece of demo content.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clearAndSetSemantics { contentDescription = "Demo of $description" },
    ) {
        CardSurface(Modifier.fillMaxWidth()) {
            Column { content() }
        }
        // Fades the bottom 56dp into the page colour so the cut-off card blends into the
        // background.
        if (cropped) {
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(56.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, pageBg))),
            )
        }
        // Drawn last, so this overlay sits above the card and receives touches first, which keeps
        // the demo content from reacting to taps.
        Box(
            Modifier.matchParentSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    // Waits for pointer events in a loop that never exits; it ends only when the
                    // overlay leaves composition.
                    while (true) awaitPointerEvent()
                }
            },
        )
    }
}
