package com.zenmerex.app.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.cardShadow
import com.zenmerex.app.ui.PillShape
import com.zenmerex.app.ui.PageBar

@Composable
fun NotePage(
    store: PlansStore,
    chatId: String?,
    planChatId: String?,
    planId: String,
    home: HomeColorScheme,
    actions: NoteActions,
    onBack: () -> Unit,
    onOpenChat: (String?) -> Unit,
) {
    // Looked up on every recomposition, so a note removed from the store turns plan null on the
    // next pass.
    val plan = store.plans.firstOrNull { it.id == planId }
    // Registered before the null check so back still closes the page while the gone-note effect
    // runs.
    BackHandler(onBack = onBack)
    if (plan == null) {
        // The note is gone (e.g. deleted): close the page.
        LaunchedEffect(plan) { onBack() }
        return
    }
    val folder = plan.folder
    var bottomSheet by remember { mutableStateOf<NoteBottomSheet?>(null) }
    // Kept across recreation for this planId. It stays -1 until appendAt gives a position.
    var addPos by rememberSaveable(planId) { mutableIntStateOf(-1) }
    // Lambdas created once (finishEdit, the sheets, the finished callback) read this instead of
    // the captured plan, so they see the note as the store last emitted it.
    val latest by rememberUpdatedState(plan)
    // True once this open page has been converted to a task.
    var toTask by remember(planId) { mutableStateOf(false) }
    // Inline note editing lives on the page itself (not a dialog): tapping the title
    // or "Править" turns it into an editable field in place. The draft is applied when
    // the user finishes — "Готово" or the bar back.
    var editing by remember(planId) { mutableStateOf(false) }
    var title by remember(planId) { mutableStateOf(plan.title) }
    // Built once per planId from the plan at open time, so later store updates to title, body or
    // tags don't overwrite text typed in the draft.
    val draft = remember(planId) { NoteDraft(plan.title, plan.body, plan.tags) }
    // The snapshot the in-flight edit started from; null when nothing opened/added yet.
    var baseline by remember(planId) { mutableStateOf<NoteDraft?>(null) }
    var added by remember(planId) { mutableStateOf(false) }
    // Not keyed on planId, unlike the edit state, so it survives a planId change while this page
    // stays composed.
    var finished by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // The folder the converted-to-task tasks live in (wherever the note sat) — where the
    // "В задачи" button hands off to.
    var taskFolder by remember { mutableStateOf(plan.folder) }

    // The note as the page currently shows it, with the in-flight edit applied.
    fun current(): PlanItem? = shownPlan(title, draft, planId, folder, latest, baseline, added)

    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Finish editing (bar back, title done): apply the draft, drop the focus and hide the IME.
    val finishEdit: () -> Unit = {
        if (editing) {
            // "В задачи" leaves the confirmation sheet up, so skip re-applying the
            // draft to the note it just converted out of.
            if (!finished) {
                // The plan lookup is re-read on every recomposition, so this folder is the same
                // value as the folder used by "Готово".
                applyEdit(title, draft, baseline, added, planId, plan.folder, actions, live = latest)
            }
            editing = false
        }
        clearFocus(focusManager)
        hideKeyboard(keyboard)
    }
    // System back applies the draft the same way as the bar back.
    BackHandler { finishEdit(); onBack() }

    Scaffold(
        // Handle the keyboard ourselves with Modifier.imePadding() instead of letting
        // Scaffold subtract it from the content padding.
        contentWindowInsets = WindowInsets(0.dp),
        containerColor = home.background,
        bottomBar = { PageBottomBar(home, { bottomSheet = it }) },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().background(home.background)
                .padding(bottom = inner.calculateBottomPadding())
                .imePadding()
        ) {
            // Apply the draft first so leaving the page through the bar doesn't drop an unfinished
            // edit.
            PageBar(home, onBack = { finishEdit(); onBack() }) {
                val shown = current()
                // The bar actions stay visible while editing even if the note has left the store.
                // Buttons that need the note are disabled in that case.
                if (shown != null || editing) {
                    if (!editing && shown != null) {
                        val pinned = shown.pinned
                        CircleButton(
                            Icons.Outlined.PushPin,
                            if (pinned) "Открепить" else "Закрепить сверху",
                            { actions.setPinned(planId, folder, !pinned) },
                            selected = pinned,
                        )
                    }
                    Box {
                        CircleButton(
                            Icons.Outlined.MoreVert,
                            "Действия с заметкой",
                            { menu = true },
                            enabled = shown != null,
                        )
                        DropdownMenu(menu, { menu = false }) {
                            // current() is read again here so the menu acts on the note as shown
                            // when it opens. onToTask sets finished, which both shows
                            // FinishedSheet and stops later edit finishes from re-applying the
                            // draft.
                            NoteMenuItems(
                                current(), planId, folder, actions,
                                onDismiss = { menu = false },
                                onToTask = {
                                    toTask = true
                                    finished = true
                                },
                            )
                        }
                    }
                    if (editing) {
                        PillButton(
                            "Готово",
                            {
                                clearFocus(focusManager)
                                hideKeyboard(keyboard)
                                // This is skipped after "В задачи" so the draft isn't written back
                                // into a note already converted.
                                if (!finished) {
                                    applyEdit(title, draft, baseline, added, planId, folder, actions, live = latest)
                                }
                                editing = false
                            },
                            Modifier.heightIn(min = 40.dp),
                            size = ButtonSize.Small,
                            icon = Icons.Outlined.Check,
                            enabled = shown != null,
                        )
                    } else {
                        PillButton(
                            "Править",
                            { editing = true },
                            Modifier.heightIn(min = 40.dp).cardShadow(PillShape),
                            size = ButtonSize.Small,
                            icon = Icons.Outlined.Edit,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = cardColor(),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                        )
                    }
                }
            }
            // A note without a block doc renders with no blocks, not an error.
            BlocksBody(
                store.blockDocs[planId]?.blocks ?: emptyList(),
                plan.tags, home, blockCallbacks(planId, actions),
                editing = editing, draft = draft,
                onTitleDone = finishEdit,
                keyboard = keyboard,
            )
        }
    }

    // This runs once per planId, not per recomposition. Only a writable note with no block doc
    // gets a starting block position.
    LaunchedEffect(planId) {
        if (actions.isReadOnly()) {
            unlockEdit(planId, editing, false, actions, focusManager, keyboard)
        }
        // An empty note gets a block to type into.
        if (!actions.isReadOnly() && hasNoBlockDoc(latest)) addPos = appendAt(plan)
    }

    // Adding a block opens its type picker as a sheet over the page.
    // "В задачи" pushes the note into agent chat to plan, or straight into tasks.
    val addSheet = rememberAddNoteBlockSheet(
        planId, latest, onCreated = { addPos = appendAt(plan) },
        onPlanIt = { text ->
            clearFocus(focusManager)
            hideKeyboard(keyboard)
            onOpenChat(planChatId)
            actions.sendMessage(chatId, "Расставь по полочкам, вот мои заметки:\n\n$text")
        },
        onTasksReady = { folder, tasks ->
            taskFolder = folder
            // Stay on the page; the converted notes are marked as bootstrapped in the store.
            toTask = true
            actions.markBootstrapped(
                planId, tasks.size,
                setOf(planId, "$planId:body") + tasks.map { "+new:${it.title}" },
            )
        },
        // This page's own notes → tasks.
        onTasks = { title, text, items ->
            val folder = plan.folder
            val parent = plan.id
            taskFolder = folder
            toTask = true
            actions.convertToTasks(folder, title, text, parent)
            // Build the grouped mirror client-side, then mark the source converted.
            val (n, docs) = inheritedTaskGroups(store, folder, title, text, parent, items)
            if (docs.isNotEmpty()) actions.seedLocalGroups(folder, docs)
            actions.markBootstrapped(
                planId, n,
                docKeys(docs) + setOf(planId, "$planId:body") +
                    (1..n).map { "+new:$folder:$title:$it" },
            )
        },
        onToChat = { onOpenChat(planChatId) },
        onInheritTitled = { text, items ->
            addPos = appendAt(plan)
            actions.inheritTitled(planId, plan.folder, text, items)
        },
    )

    // The menu acts on the page's own problem.
    val problemSheet = rememberProblemSheet(chatId, latest, store, actions)

    // Each host decides its own visibility from bottomSheet, and every dismiss resets it to null,
    // so at most one of these sheets matches at a time.
    ColumnScopedBottomSheetHost(
        { bottomSheet = null }, { bottomSheet == NoteBottomSheet.Add },
        { bs, hide -> addSheet(bs, hide) },
    )

    ColumnScopedBottomSheetHost(
        { bottomSheet = null }, { bottomSheet?.type == BottomSheetType.PlanAction },
        { bs, hide -> problemSheet(NoteProblem(planId, latest), bs, hide) },
    )

    ColumnScopedBottomSheetHost(
        { bottomSheet = null }, { bottomSheet?.type == BottomSheetType.Attach },
        { bs, hide ->
            AttachSheet(plan, actions, {
                // The attach sheet is hidden before switching the state to Add, so the block-type
                // picker replaces it instead of stacking on it.
                hide()
                bottomSheet = NoteBottomSheet.Add
            }, bs, hide)
        },
    )

    ColumnScopedBottomSheetHost(
        { bottomSheet = null }, { bottomSheet?.type == BottomSheetType.EditText },
        { bs, hide ->
            val e = (bottomSheet?.item as? ItemKey.Working)?.v?.editText
            if (e != null) EditTextSheet(e.blocks, e.target, planId, store, home, actions,
                bs, hide)
        },
    )

    // This is shown while finished is set, and both of its outcomes clear the flag.
    if (finished) {
        FinishedSheet(
            store, latest, taskFolder, home,
            {
                // The flag is cleared before opening the checklist so the sheet doesn't reappear
                // over it.
                finished = false
                // Open via the ticked state so the freshly-built list reads as done.
                actions.openChecklist(tickedChecklistPlan(latest(store)))
            },
            { finished = false },
            actions.blockActions(planId),
        )
    }
}
