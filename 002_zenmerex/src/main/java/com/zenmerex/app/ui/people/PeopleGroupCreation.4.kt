package com.zenmerex.app.ui.people

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens

/** 分组选择卡片：非创建模式用 PeopleCard；创建模式为可选标题 + 卡面，深色主题下卡面带描边。 */
@Composable
internal fun PickerCard(
    title: String?,
    creation: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!creation) {
        // Return early so the creation-mode title and surface below are skipped; both paths keep
        // the same 12dp bottom spacing.
        PeopleCard(title, Modifier.padding(bottom = 12.dp), content)
        return
    }
    Column(Modifier.padding(bottom = 12.dp)) {
        // With a null title no label is drawn and the card starts at the top of the column.
        title?.let {
            AppText(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        val tokens = LocalAppTokens.current
        // A null LocalAppTokens value counts as light, so the card uses cardColor() and gets no
        // border.
        val dark = tokens?.dark == true
        val scheme = MaterialTheme.colorScheme
        CardSurface(
            Modifier
                .fillMaxWidth()
                .then(if (dark) Modifier.border(0.5.dp, scheme.outlineVariant, peopleCardShape) else Modifier),
            peopleCardShape,
            if (dark) scheme.surfaceContainerHigh else cardColor(),
        ) { content() }
    }
}

/** 卡片内列表项之间的浅色分隔线。 */
@Composable
internal fun GroupCreationRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 68.dp, end = 12.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
