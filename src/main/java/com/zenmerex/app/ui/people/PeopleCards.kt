package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface

/** The rounded shape of the cards on the People pages. */
internal val peopleCardShape = RoundedCornerShape(18.dp)

/** A card of the People pages: an optional grey [title] above a rounded card holding [content]. */
@Composable
fun PeopleCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier) {
        title?.let {
            AppText(
                it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        CardSurface(Modifier.fillMaxWidth(), peopleCardShape) { Column(content = content) }
    }
}

/** A card with a bold [title] and a grey [subtitle] over its [content], spaced as a form. */
@Composable
internal fun EditorCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp), peopleCardShape) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}

/**
 * A person row: avatar, [name] and [subtitle] (up to [maxLines] lines, in [subtitleColor]), then
 * [trailing]. The row is tappable when [onClick] is given.
 */
@Composable
fun PersonLine(
    name: String,
    personId: String,
    subtitle: String,
    size: Dp,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: (() -> Unit)? = null,
    maxLines: Int = 1,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(name, personId, size)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AppText(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            AppText(subtitle, color = subtitleColor, style = MaterialTheme.typography.bodySmall, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** The name as one card: first and last name on two lines. */
@Composable
internal fun NameCard(name: NameDraft) {
    PeopleCard {
        ProfileLine(name.first, { name.first = it }, "Имя")
        HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        ProfileLine(name.last, { name.last = it }, "Фамилия")
    }
}

/** One text line of a profile card: [prefix] before the text, [placeholder] while it is empty; [lowercase] keeps it lower case. */
@Composable
internal fun ProfileLine(value: String, onChange: (String) -> Unit, placeholder: String, prefix: String? = null, lowercase: Boolean = false) {
    val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        prefix?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style) }
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) AppText(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style)
            BasicTextField(
                value, { onChange(if (lowercase) it.lowercase() else it) }, Modifier.fillMaxWidth(),
                textStyle = style, singleLine = true, cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
    }
}
