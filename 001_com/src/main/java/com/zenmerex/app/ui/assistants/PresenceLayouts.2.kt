package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.floatingGlass

// Draws a glass pill with a line of presence text.

@Composable
fun PresenceSay(text: String, modifier: Modifier = Modifier) {
    // Modifier order matters here. The caller's modifier is applied outside, the fixed 176dp width
    // makes longer text wrap, and padding comes after floatingGlass so the text sits inset inside
    // the glass shape.
    AppText(
        text,
        color = MaterialTheme.colorScheme.onSurface,
        size = 13.5.sp, lineHeight = 18.sp, font = FontWeight.Medium,
        letterSpacing = 0.sp,
        modifier = modifier.width(176.dp).floatingGlass(RoundedCornerShape(18.dp),
            elevation = 8.dp)
            .padding(start = 13.dp, top = 9.dp, end = 13.dp, bottom = 10.dp)
    )
}
