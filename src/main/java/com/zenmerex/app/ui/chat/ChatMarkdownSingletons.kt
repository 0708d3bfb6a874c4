package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence

/**
 * Component-override singletons for the chat markdown renderer, held at object level so the same
 * lambda instances are reused.
 */
internal object ChatMarkdownSingletons {

    /** Fenced ``` block: shows the fence's original source via [codeSource], falling back to the parsed code. */
    val codeFence: @Composable (MarkdownComponentModel) -> Unit = { model ->
        MarkdownCodeFence(model.content, model.node, model.typography.code) { code, language, style ->
            val source = codeSource(model.content, model.node) ?: code
            // Only the text is swapped: language and style still come from the parsed fence, so
            // they stay the parser's even when the source text is shown.
            CopyableCode(code = source, language = language, style = style)
        }
    }

    /** Indented code block: same treatment. */
    val codeBlock: @Composable (MarkdownComponentModel) -> Unit = { model ->
        MarkdownCodeBlock(model.content, model.node, model.typography.code) { code, language, style ->
            val source = codeSource(model.content, model.node) ?: code
            // A null from codeSource keeps the parsed code, so a failed source lookup still leaves
            // the block something to show.
            CopyableCode(code = source, language = language, style = style)
        }
    }

    /** GFM table rendered by [ChatTable]. */
    val table: @Composable (MarkdownComponentModel) -> Unit = { model ->
        ChatTable(model.content, model.node, model.typography.text)
    }
}
