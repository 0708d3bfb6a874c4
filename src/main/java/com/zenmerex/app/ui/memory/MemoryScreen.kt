/*
 * Memory section of the app: a saveable string route chooses between the memory home, the shared
 * blocks page and the connectome map, and AnimatedContent moves between them with a depth
 * transition. An outside caller can set ask to jump straight to the map at a node, and the effect
 * clears that state once it has routed. System back and the pages' own back callbacks both go
 * through backFrom. Which page back returns to depends on whether the map's node id is a memory
 * block key. The home page stacks a hero entry to the map, a link to shared memory, the upcoming
 * sections and a hint, all under the page bar.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.ClearOfBars
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.HeroAction
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.depthTransition
import com.zenmerex.app.ui.shell.Space

// Sections announced on the memory home as coming later.
private val COMING = listOf(
    Coming("Как это было", "Дневник по месяцам, неделям и дням", Icons.Outlined.AutoStories),
    Coming("В этот день", "Что было неделю, месяц и год назад", Icons.Outlined.Today),
    Coming("Люди, места, вещи", "Всё, что ассистенты знают о каждом", Icons.Outlined.People),
    Coming("Что обо мне знают", "Ваши правила, решения и договорённости", Icons.Outlined.Shield),
)

/**
 * The memory surface: routes between the memory home, the blocks page and the connectome map.
 * A non-null value arriving in [ask] opens the map at that node and is then cleared.
 */
@Composable
fun MemoryScreen(client: HappierClient, prefs: AppPrefs, modifier: Modifier = Modifier, onDive: (id: String, versionId: Long) -> Unit, ask: MutableState<String?>? = null, onBack: (() -> Unit)? = null) {
    // The current route: "" is the home, BLOCKS the blocks page, MAP + node id the map.
    val surface = rememberSaveable { mutableStateOf("") }

    // Reading ask.value during composition keys the effect to each new request, so a new node id
    // restarts it.
    val asked = ask?.value
    LaunchedEffect(asked) {
        if (asked != null) {
            surface.value = MAP + asked
            // Clearing the request lets the same node id be asked for again later. The null write
            // restarts the effect, which then does nothing.
            ask?.value = null
        }
    }
    val at = surface.value

    // Back from a map opened on a memory block returns to the blocks page, otherwise to the home.
    fun backFrom(at: String): String =
        if (at.startsWith(MAP) && MemoryBlocks.isBlockKey(at.removePrefix(MAP))) BLOCKS else ""

    // Enabled only away from the home, and it uses the same backFrom rule as the map page's own
    // back callback.
    BackHandler(at.isNotEmpty()) { surface.value = backFrom(at) }

    // Entering a page or diving deeper into the map goes forward; everything else recedes.
    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        // Worked cases for the spec: "" to "blocks" goes forward because the initial route is
        // empty. "blocks" to "map:x" goes forward because the target is a map route. "map:x" to
        // "blocks" recedes, and any route to "" recedes because the target is empty.
        AnimatedContent(
            targetState = at,
            transitionSpec = { depthTransition(targetState.isNotEmpty() && (initialState.isEmpty() || targetState.startsWith(MAP))) },
            label = "memory",
        ) { dest ->
            when {
                // A bare "map:" gives an empty id and so passes null. The back target is computed
                // from dest, the route this content was composed for.
                dest.startsWith(MAP) -> ClearOfBars { ConnectomePage(client, prefs, { surface.value = backFrom(dest) }, onDive, dest.removePrefix(MAP).ifEmpty { null }) }
                // Opening a block's map puts its key after MAP, so backFrom later returns to this
                // page.
                dest == BLOCKS -> MemoryBlocksPage(client, { surface.value = "" }, { surface.value = MAP + it })
                else -> MemoryHome({ surface.value = MAP }, { surface.value = BLOCKS }, onBack)
            }
        }
    }
}

/**
 * A map route is this prefix followed by the node id, for example "map:abc". BLOCKS must not start
 * with it.
 */
private const val MAP = "map:"
private const val BLOCKS = "blocks"

@Composable
private fun MemoryHome(onConnectome: () -> Unit, onBlocks: () -> Unit, onBack: (() -> Unit)?) {
    // Shared by the scrolling column and the scrollbar so both follow one position.
    val scroll = rememberScrollState()
    UnderBars(Modifier.fillMaxSize().statusBarsPadding(), { PageBar(Space.Memory.label, onBack) }) {
        val bars = LocalBarInsets.current
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
                // Centred and capped at 760dp wide, with the top and bottom padding taken from the
                // bar insets so the content scrolls under the bars but starts and ends clear of
                // them.
                Column(
                    Modifier.align(Alignment.CenterHorizontally)
                        .widthIn(max = 760.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = bars.top, bottom = 24.dp + bars.bottom)
                        .navigationBarsPadding()
                ) {
                    HeroAction("Коннектом", "Карта памяти: люди, вещи и события — и связи между ними", Icons.Outlined.Hub, onConnectome)
                    Group {
                        NavRow("Общая память", "«Мой коннектом» — один на всех ваших ассистентов", Icons.Outlined.Public, onClick = onBlocks)
                    }
                    Group("Скоро") {
                        COMING.forEach { item -> NavRow(item.title, item.text, item.icon, onClick = {}) }
                    }
                    Hint(
                        "Память собирают ваши ассистенты из разговоров с вами. У каждого она своя, а общая — то, что вы сами туда отправили.",
                        Modifier.padding(top = 12.dp),
                    )
                }
            }
            // Padded with the same insets so the track spans only the area between the bars.
            VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = bars.top, bottom = bars.bottom))
        }
    }
}
