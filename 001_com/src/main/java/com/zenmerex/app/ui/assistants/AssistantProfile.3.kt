package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextSkeleton

/**
 * null renders the same as an empty list.
 */
@Composable
private fun aboutParagraphs(about: List<String>?) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        (about ?: emptyList()).forEach { p ->
            // Short lines without a final period or bullet are shown as headings.
            val isHeading = p.length < 40 && !p.endsWith(".") && !p.startsWith("· ")
            AppText(
                text = p,
                color = if (isHeading) portraitText else portraitQuiet,
                fontSize = 15.sp,
                fontWeight = if (isHeading) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * about has three states: null means still loading and shows a skeleton, an empty list shows the
 * placeholder line, and a non-empty list shows its paragraphs.
 */
@Composable
private fun ColumnScope.aboutSection(
    about: List<String>?,
    clipboard: ClipboardManager,
    onEditAbout: (() -> Unit)?,
    copied: MutableState<Boolean>,
) {
    // Heading row: title with the copy and inline-edit affordances.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(text = "Описание", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = portraitText, modifier = Modifier.weight(1f))
        // Copy is enabled only for a non-empty list, so null and empty both disable it; paragraphs
        // are joined by a blank line, e.g. ["A", "B"] copies as "A\n\nB".
        IconButton(
            onClick = { clipboard.setText(AnnotatedString((about ?: emptyList()).joinToString("\n\n"))); copied.value = true },
            modifier = Modifier.size(48.dp), enabled = about?.isNotEmpty() == true) { CopiedIcon(copied) }
        // The edit button appears only when a callback is given.
        if (onEditAbout != null) IconButton(
            onClick = onEditAbout, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Filled.Edit, "Редактировать описание")
        }
    }

    if (about == null) {
        TextSkeleton("Описание загружается", modifier = Modifier.padding(top = 8.dp))
    }
    // Always composed; for null or an empty list it renders no lines, leaving the skeleton or
    // placeholder alone.
    SelectionContainer { aboutParagraphs(about) }
    if (about?.isEmpty() == true) {
        AppText(
            "Описание не написано.",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 14.sp,
            color = portraitQuiet,
        )
    }
}
