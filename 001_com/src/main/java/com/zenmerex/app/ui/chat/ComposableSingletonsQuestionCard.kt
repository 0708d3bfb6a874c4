package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/** Label of the skip button on a question card. */
object `ComposableSingletons$QuestionCardKt` {

    /**
     * Stored once here, so each recomposition reuses this same lambda instance.
     */
    internal val `lambda$-1089155833`: @Composable RowScope.() -> Unit =
        { AppText(text = "Пропустить") }
}
