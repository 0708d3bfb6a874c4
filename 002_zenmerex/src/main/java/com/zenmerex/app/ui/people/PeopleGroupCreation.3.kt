package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Hue

// Step indicator row and action button for group creation.
@Composable
private fun GroupCreationSteps(step: Int) {
    // The dots carry no text, so the row gets a one-based spoken label instead, e.g. step 0 reads
    // "Step 1 of 3".
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)
            .semantics { contentDescription = "Step ${step + 1} of 3" },
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Three dots for the zero-based step; only the matching dot is active, so a step outside
        // 0..2 highlights none. Example: widths 18+6+6 plus two 6dp gaps give a 42dp row.
        repeat(3) { index ->
            val active = index == step
            Box(
                Modifier
                    .width(if (active) 18.dp else 6.dp)
                    .height(6.dp)
                    .background(
                        color = if (active) Hue.Violet.color() else MaterialTheme.colorScheme.outlineVariant,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

@Composable
fun GroupCreationAction(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean,
    icon: ImageVector? = null,
    fullWidth: Boolean = false,
    busy: Boolean = false,
) {
    // Full-width actions use violet, matching the active step dot; inline ones use blue.
    val hue = if (fullWidth) Hue.Violet else Hue.Blue
    // CenterEnd places a non-full-width button at the trailing edge.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // While busy, the spinner replaces the button entirely, so onClick cannot fire no matter
        // what enabled says.
        if (busy) {
            CircularProgressIndicator(Modifier.size(26.dp))
        } else {
            com.zenmerex.app.ui.common.PillButton(
                title = title,
                onClick = onClick,
                modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                size = ButtonSize.Large,
                icon = icon,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(hue.deep, Color.White),
                elevated = true,
            )
        }
    }
}
