package com.zenmerex.app.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.update.UpdateNotices

/** The "in-use, interrupt?" gate, as one object a bar/strip holds.
 * Pressing an item may set [asking]; the caller then renders [Sheet] at the root. */
class UpdatePress {
    /**
     * Compose state, so setting it recomposes readers such as [Sheet]. Non-null means the sheet
     * shows.
     */
    internal var asking by mutableStateOf<UpdateNotices.Item?>(null)

    fun press(item: UpdateNotices.Item) {
        // Whatever UpdateNotices passes back is stored, so a non-null item opens the sheet.
        UpdateNotices.press(item) { asking = it }
    }

    /** Render once at the root: nothing when not asking, else the interrupt
     * bottom sheet. Whatever the user picks (or Later), [asking] clears. */
    @Composable
    fun Sheet() {
        // Returns without drawing while not asking, so calling this on every recomposition adds no
        // UI.
        val item = asking ?: return
        BusyUpdateSheet(
            title = if (item.app) "Обновить ZenmeRex сейчас?" else "Обновить «${item.title}» сейчас?",
            onWait = {
                asking = null
                item.update?.invoke()
            },
            onNow = {
                asking = null
                item.updateNow?.invoke()
            },
            onDismiss = { asking = null },
            who = item.whose?.invoke().orEmpty(),
        )
    }
}
