package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.cardColor

// Decorative connection illustration: a framed card with a QR icon and a small
// scanner button overlapping its bottom-right corner.
@Composable
private fun ConnectPicture() {
    // clearAndSetSemantics with an empty block hides this whole subtree from accessibility
    // services, so the picture adds nothing to screen-reader focus and its icons need no
    // descriptions.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // 20dp larger than the 210x130 card in each direction, leaving room for the scanner shape
        // to hang past the card's bottom-right corner.
        Box(
            modifier = Modifier.size(width = 230.dp, height = 150.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The padding comes after the background, so the onSurface colour shows as a 6dp frame
            // around the inner card.
            Box(
                modifier = Modifier
                    .size(width = 210.dp, height = 130.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.onSurface)
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Content area is 198x118 minus 14dp padding, so 170x90; the 84dp icon fits its
                // height.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(9.dp))
                        .background(cardColor())
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Outlined.QrCode2,
                        contentDescription = null,
                        modifier = Modifier.size(84.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The third bar is shorter and uses the primary colour.
                        repeat(3) { row ->
                            Box(
                                modifier = Modifier
                                    .width(if (row == 2) 30.dp else 44.dp)
                                    .height(5.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (row == 2) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                    ),
                            )
                        }
                    }
                }
            }

            // Declared after the card, so it draws on top of it. graphicsLayer rotates only the
            // drawing, not the layout, and the clip and background come after it, so the rounded
            // shape tilts with the content.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(width = 56.dp, height = 98.dp)
                    .graphicsLayer { rotationZ = -8f }
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.QrCodeScanner,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
