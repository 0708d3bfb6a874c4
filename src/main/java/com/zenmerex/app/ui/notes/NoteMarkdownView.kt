/*
 * Renders a note's markdown text through ChatMarkdown, using custom components, note-specific
 * typography and padding, and two composition locals. Checkbox boxes report the source offset of
 * their `[` to onToggle. List bullets are drawn as accent dots. Paragraphs in checked items are
 * muted and struck through, and block quotes are muted. Image addresses are resolved to blob refs
 * from files. Links are routed in two layers: an inner handler sends note links to a router built
 * from the outer LocalUriHandler, which calls onOpenNote, and sends every other link to the
 * handler that SafeLinkHost provides.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.InlineImages
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.LocalInlineImages
import com.zenmerex.app.ui.chat.LocalMarkdownPartStart
import com.zenmerex.app.ui.chat.SafeLinkHost
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.chatMarkdownComponents
import com.zenmerex.app.ui.chat.chatMarkdownTypography
import com.zenmerex.app.ui.AppText
import com.mikepenz.markdown.compose.elements.MarkdownBlockQuote
import com.mikepenz.markdown.compose.elements.MarkdownListItems
import com.mikepenz.markdown.compose.elements.MarkdownParagraph
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownTypography
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

// Текст записи в markdown: чекбоксы переключаются через [onToggle], картинки
// из [files] рисует [picture], ссылки на заметки открывает [onOpenNote].
@Composable
fun NoteMarkdownView(
    text: String,
    files: List<PeopleFiles.Ref>,
    picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit,
    onToggle: ((Int) -> Unit)?,
    onOpenNote: (String) -> Unit,
    onOpenPicture: (PeopleFiles.Ref) -> Unit,
    modifier: Modifier = Modifier,
) {
    // accent and muted are read from the theme on each composition and are also remember keys for
    // components, so a theme change rebuilds the component lambdas that capture them.
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val typography = noteTypography()
    // Components are rebuilt only when accent, muted, or whether onToggle is null changes. Another
    // non-null onToggle does not rebuild them; the boxes call the latest one through currentToggle.
    val currentToggle by rememberUpdatedState(onToggle)
    val components = remember(accent, muted, onToggle != null) {
        chatMarkdownComponents(
            checkBox = { NoteCheckBox(it.content, it.node, currentToggle) },
            unorderedListItem = { block ->
                MarkdownListItems(
                    content = block.content,
                    node = block.node,
                    depth = block.getListDepth(),
                    markerModifier = { Modifier.padding(start = 6.dp, end = 10.dp) },
                    bullet = { _, _, _ ->
                        // Точка в цвет акцента.
                        Box(
                            modifier =
                                Modifier.padding(top = 10.dp)
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(accent),
                        )
                    },
                )
            },
            // Абзац пункта с отмеченным чекбоксом приглушается и зачёркивается.
            paragraph = { block ->
                val list = block.node.parent
                    ?.takeIf { it.type == MarkdownElementTypes.LIST_ITEM }
                val checked = list?.children
                    ?.getOrNull(1)
                    ?.takeIf { it.type == GFMTokenTypes.CHECK_BOX }
                    ?.getTextInNode(block.content)
                    ?.contains("[x]", ignoreCase = true) == true
                MarkdownParagraph(
                    content = block.content,
                    node = block.node,
                    style = if (checked) {
                        // checked is true only when the paragraph's parent is a LIST_ITEM whose
                        // second child is a CHECK_BOX token containing "[x]" in either case.
                        // Paragraphs outside list items, or in items without a box, keep the plain
                        // paragraph style.
                        block.typography.paragraph.copy(
                            color = muted,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    } else {
                        block.typography.paragraph
                    },
                )
            },
            // Цитата — приглушённым цветом.
            blockQuote = { block ->
                MarkdownBlockQuote(
                    content = block.content,
                    node = block.node,
                    style = block.typography.quote.copy(color = muted),
                )
            },
        )
    }
    // Refs are indexed by blob and rebuilt only when files changes. If two refs share a blob,
    // associateBy keeps the last one.
    val pictures = remember(files) { files.associateBy { it.blob } }
    val look = InlineImages.PageLook(16.dp) { caption ->
        AppText(
            text = caption,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Адрес картинки разбирается в блоб; неизвестный блоб не даёт картинки.
    val images = InlineImages(true, look) { address ->
        NoteMarkdown.blobOf(address)?.let { blob ->
            val ref = pictures[blob]
            // There is no picture when blobOf cannot parse the address, or when the blob is not in
            // files; both cases yield null.
            ref?.let {
                // The modifier handed in by InlinePicture is extended with a click that passes
                // this same ref to onOpenPicture.
                InlinePicture(
                    name = it.name,
                    width = it.width,
                    height = it.height,
                    content = { modifier ->
                        picture(
                            it,
                            modifier.clickable(
                                role = Role.Image,
                                onClickLabel = "На весь экран",
                            ) { onOpenPicture(it) },
                        )
                    },
                )
            }
        }
    }
    // raw is captured outside SafeLinkHost, so it is the handler in effect above this view, not
    // the one SafeLinkHost provides.
    val raw = LocalUriHandler.current
    // Ссылка на заметку открывается в приложении, остальные уходят исходному обработчику.
    val router = remember(raw) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Any uri that noteOf parses to a non-null value opens in the app. Everything else
                // falls through to the outer handler.
                val note = NoteMarkdown.noteOf(uri)
                if (note != null) onOpenNote(note) else raw.openUri(uri)
            }
        }
    }
    SafeLinkHost(text) {
        // Inside SafeLinkHost, LocalUriHandler is whatever that host provides, and it is read here
        // as safe.
        val safe = LocalUriHandler.current
        val handler = remember(safe) {
            object : UriHandler {
                override fun openUri(uri: String) {
                    // Note links skip safe and go to router, which parses the uri again and calls
                    // onOpenNote. All other links are handled by safe.
                    if (NoteMarkdown.noteOf(uri) != null) router.openUri(uri) else safe.openUri(uri)
                }
            }
        }
        // Both locals are provided around ChatMarkdown so that its inline images and link clicks
        // use the resolvers built above.
        CompositionLocalProvider(LocalInlineImages provides images, LocalUriHandler provides handler) {
            ChatMarkdown(
                content = text,
                colors = chatMarkdownColors(),
                typography = typography,
                modifier = modifier.fillMaxWidth(),
                components = components,
                padding = noteMarkdownPadding(),
                dimens = markdownDimens(
                    codeBackgroundCornerSize = 14.dp,
                    blockQuoteThickness = 3.dp,
                    tableCornerSize = 14.dp,
                ),
            )
        }
    }
}

/**
 * Builds the note typography from bodyLarge resized to NoteText.size and NoteText.line, and uses
 * that body for text, paragraphs, lists and quotes. Code, inline code and link styles are taken
 * from the chat typography with the primary color.
 */
@Composable
fun noteTypography(): MarkdownTypography {
    val primary = MaterialTheme.colorScheme.primary
    // Код и ссылки — как в чате; остальное — от тела заметки.
    val chat = chatMarkdownTypography(primary)
    val body =
        MaterialTheme.typography.bodyLarge.copy(fontSize = NoteText.size, lineHeight = NoteText.line)
    // Headings keep the body style but are bold, with a line height 6 sp above the font size. For
    // example, heading(24) gives 24 sp text on a 30 sp line. h4 through h6 all use 17.
    fun heading(size: Int): TextStyle =
        body.copy(
            fontSize = size.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (size + 6).sp,
        )
    return markdownTypography(
        h1 = heading(24),
        h2 = heading(22),
        h3 = heading(19),
        h4 = heading(17),
        h5 = heading(17),
        h6 = heading(17),
        text = body,
        code = chat.code,
        inlineCode = chat.inlineCode,
        quote = body,
        paragraph = body,
        ordered = body,
        bullet = body,
        list = body,
        textLink = chat.textLink,
    )
}

/**
 * Spacing for note blocks: 6 dp between blocks, 24 dp of list indent, 14 dp inside code blocks,
 * and a quote bar inset 1 dp from the start and 2 dp from the top and bottom.
 */
@Composable
private fun noteMarkdownPadding(): MarkdownPadding =
    markdownPadding(
        block = 6.dp,
        list = 2.dp,
        listItemTop = 2.dp,
        listItemBottom = 2.dp,
        listIndent = 24.dp,
        codeBlock = PaddingValues(14.dp),
        blockQuote = PaddingValues(start = 16.dp, end = 4.dp),
        blockQuoteText = PaddingValues(vertical = 2.dp),
        blockQuoteBar = PaddingValues.Absolute(1.dp, 2.dp, 0.dp, 2.dp),
    )

// Чекбокс пункта списка; нажатие передаёт в onToggle смещение `[` в исходном тексте записи.
@Composable
private fun NoteCheckBox(content: String, node: ASTNode, onToggle: ((Int) -> Unit)?) {
    // The box counts as checked when its node text contains "[x]" in either case. The same test is
    // used by the paragraph component, so the box and its text agree.
    val checked = node.getTextInNode(content).contains("[x]", ignoreCase = true)
    // start is where this rendered part begins in the whole note text. It is added to the node
    // offset so that the reported offset points into the full record rather than into this part.
    val start = LocalMarkdownPartStart.current
    val accent = MaterialTheme.colorScheme.primary
    // The offset is computed only on click. When start or onToggle is null, no click action is
    // built and the box is read-only.
    val toggleHere = remember(content, node, start, onToggle) {
        if (start != null && onToggle != null) {
            fun() {
                // indexOf returns -1 if the node text has no `[`, and coerceAtLeast(0) then falls
                // back to the node start. For example, with start 40, startOffset 12 and node text
                // " [ ]", scanned is 1, so onToggle receives 53.
                val scanned = node.getTextInNode(content).indexOf('[')
                onToggle(start + node.startOffset + scanned.coerceAtLeast(0))
            }
        } else {
            null
        }
    }
    Box(
        modifier = Modifier
            .padding(top = 3.dp, end = 10.dp)
            .size(20.dp)
            .clip(RoundedCornerShape(6.dp))
            .then(
                if (checked) {
                    // A checked box is filled with the accent color; an unchecked box gets a 1.6
                    // dp outline border with the same 6 dp corners.
                    Modifier.background(accent)
                } else {
                    Modifier.border(1.6.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp))
                },
            )
            .then(
                if (toggleHere != null) {
                    // The box is clickable with the Checkbox role only when a toggle action
                    // exists; otherwise the modifier chain is left unchanged.
                    Modifier.clickable(role = Role.Checkbox, onClick = toggleHere)
                } else {
                    Modifier
                },
            )
            .semantics {
                // The box always has a fixed label, and its state text follows checked, so screen
                // readers announce the state even when the box is read-only.
                contentDescription = "Флажок"
                stateDescription = if (checked) "Отмечено" else "Не отмечено"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The check mark is drawn only over the accent fill and is tinted onPrimary so that it
        // contrasts with it.
        if (checked) {
            Icon(
                Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/** How deep this block's list is nested: the number of list items around its node (0 at the top). */
private fun MarkdownComponentModel.getListDepth(): Int {
    var depth = 0
    var p = node.parent
    while (p != null) {
        // Only LIST_ITEM ancestors count, not list nodes themselves. A list inside an item that is
        // itself inside another item gets depth 2.
        if (p.type == MarkdownElementTypes.LIST_ITEM) depth++
        p = p.parent
    }
    return depth
}
