package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.FormatStrikethrough
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Title
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.Delivery

/**
 * Each entry is a button label, its icon and a transform applied to the current TextFieldValue,
 * which returns the edited value.
 */
private val formattingActions: List<Triple<String, ImageVector, (TextFieldValue) -> TextFieldValue>> =
    listOf(
        Triple("Жирный", Icons.Outlined.FormatBold, ::boldToken),
        Triple("Курсив", Icons.Outlined.FormatItalic, ::italicToken),
        Triple("Зачёркнутый", Icons.Outlined.FormatStrikethrough, ::strikeToken),
        Triple("Код", Icons.Outlined.Code, ::codeToken),
        Triple("Заголовок", Icons.Outlined.Title, ::headingToken),
        Triple("Цитата", Icons.Outlined.FormatQuote, ::quoteToken),
        Triple("Таблица", Icons.Outlined.TableChart, ::tableToken),
    )

private val RowButton = 44.dp
private const val QueueFontScale = 1.3f

/**
 * No else branch: each mapping compiles only while it covers every Delivery value, so a new value
 * must be added here and in the three functions below.
 */
internal fun deliveryLabel(d: Delivery): String = when (d) {
    Delivery.Send -> "Отправить"
    Delivery.Steer -> "Дополнить сейчас"
    Delivery.Interrupt -> "Перебить и отправить"
    Delivery.Queue -> "Поставить в очередь"
}

/** Queue-chip number: shown verbatim, except counts above 99 render as "99+". */
internal fun queueCount(n: Int): String = if (n > 99) "99+" else n.toString()
/**
 * Compact variants of deliveryLabel. Send keeps the same text in both.
 */
internal fun deliveryShortLabel(d: Delivery): String = when (d) {
    Delivery.Send -> "Отправить"
    Delivery.Steer -> "Дополнить"
    Delivery.Interrupt -> "Перебить"
    Delivery.Queue -> "В очередь"
}

/**
 * Send and Steer share the Bolt icon, so only the label tells them apart.
 */
internal fun deliveryIcon(d: Delivery): ImageVector = when (d) {
    Delivery.Send, Delivery.Steer -> Icons.Outlined.Bolt
    Delivery.Interrupt -> Icons.Outlined.SwapHoriz
    Delivery.Queue -> Icons.AutoMirrored.Outlined.PlaylistAdd
}

internal fun deliveryHint(d: Delivery): String = when (d) {
    Delivery.Send -> ""
    Delivery.Steer ->
        "Указание уйдёт в текущий ход; если агент не может принять его сейчас — " +
            "встанет в очередь"
    Delivery.Interrupt -> "Текущий ход будет прерван, затем агент получит это сообщение"
    Delivery.Queue -> "Сообщение подождёт окончания хода; до доставки его можно изменить"
}
