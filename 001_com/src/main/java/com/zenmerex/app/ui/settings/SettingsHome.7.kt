package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.withTap

// Content of the profile card: a tappable row with the avatar, the account name, an account label,
// and an arrow when not compact, followed by the extra rows supplied by the caller.
@Composable
private fun ProfileCardContent(
    client: HappierClient,
    name: String,
    compact: Boolean,
    onOpen: () -> Unit,
    rows: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.padding(vertical = 6.dp)) {
        // Avatar next to the text column; the badge sits under the text.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = withTap(onOpen), role = Role.Button)
                .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MeAvatar(client, if (compact) 44.dp else 56.dp)
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column only the width left after the avatar and arrow, so
            // long names ellipsize instead of pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                AppText(
                    name,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = if (compact) 16.sp else 19.sp),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    "Аккаунт и устройства",
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // Badge and arrow are left out in compact mode, which keeps the row short
                // alongside the smaller avatar and padding.
                if (!compact) MyBadge(client, Modifier.padding(top = 4.dp))
            }
            if (!compact) {
                // No content description: the arrow is decorative and the row already carries the
                // button role. The auto-mirrored icon flips in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }
        // The caller's rows sit outside the clickable Row, so tapping them never triggers onOpen.
        rows()
    }
}
