package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton

@Composable
private fun formattingBubbleContent(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
) {
    Column(Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops any item for which formattingItem returns null, so the row shows
            // only those entries.
            listOfNotNull(
                formattingItem("Вырезать", menu.cut),
                formattingItem("Копировать", menu.copy),
                formattingItem("Вставить", menu.paste),
                formattingItem("Всё", menu.selectAll),
            ).forEach { (label, action) ->
                TextButton(
                    onClick = action,
                    modifier = Modifier.height(38.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                ) {
                    formattingButtonLabel(label)
                }
            }
        }

        // The clipboard row is always shown; the formatting row appears only when formatting is
        // true.
        if (formatting) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each click handler is remembered with onFormat and action as keys, so every
                // button keeps the same lambda across recompositions and gets a new one only when
                // either key changes. The handler passes the transformation itself to onFormat,
                // which applies it to the field value.
                formattingActions.forEach { (label, icon, action) ->
                    IconButton(
                        onClick = remember(onFormat, action) {
                            {
                                onFormat(action)
                            }
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        formattingIconContent(icon, label)
                    }
                }
            }
        }
    }
}
