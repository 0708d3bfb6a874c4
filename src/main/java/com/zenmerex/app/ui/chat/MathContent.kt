/*
 * Pairs inline text content, keyed by string, with a set of characters whose rendering failed;
 * None holds neither.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.text.InlineTextContent

class MathContent(

    val inline: Map<String, InlineTextContent>,

    val failed: Set<Char>

) {

    companion object {

        val None = MathContent(emptyMap(), emptySet())

    }
}
