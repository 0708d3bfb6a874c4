/*
 * Supplies composable lambdas that render Markdown code blocks, code fences and tables in chat.
 * Each lambda reads the content, node and typography from the MarkdownComponentModel it is called
 * with.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence

internal object ComposableSingletonsChatMarkdownKt {
    // Markdown component overrides used for chat messages.
    var codeBlock: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownCodeBlock(it.content, it.node, it.typography.code) { code, language, style ->
            CopyableCode(codeSource(it.content, it.node) ?: code, language, style)
        }
    }

    var codeFence: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownCodeFence(it.content, it.node, it.typography.code) { code, language, style ->
            CopyableCode(codeSource(it.content, it.node) ?: code, language, style)
        }
    }

    var table: @Composable (MarkdownComponentModel) -> Unit = {
        ChatTable(it.content, it.node, it.typography.text)
    }
}
