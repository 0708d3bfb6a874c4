package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.edgeSwipeBack
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard
import com.zenmerex.app.ui.assistants.TeamJoin
import com.zenmerex.app.ui.assistants.TeamProfileEditor
import com.zenmerex.app.ui.common.pageColor
import kotlinx.coroutines.CoroutineScope

// Содержимое страницы новой группы: рамка, а в ней редактор профиля команды, страница названия
// группы или выбор участников — смотря на каком шаге черновик; на широком экране ниже — шаги.
@Composable
private fun newGroupPageContent(
    wide: Boolean, client: HappierClient, friends: GroupFriends, heading: String,
    onCreated: (String) -> Unit, onBack: () -> Unit, assistantsOnly: Boolean,
    draft: NewGroupDraft, confirmClose: MutableState<Boolean>, scope: CoroutineScope,
) {
    // На широком экране — окно фиксированной высоты; иначе страница на весь экран с отступами
    // системных панелей и клавиатуры и возвратом свайпом от края.
    val frameMod = Modifier.testTag("group-creation-frame")
        .fillMaxWidth()
        .then(
            if (wide) Modifier.height(690.dp)
            else Modifier.fillMaxSize().background(pageColor()).statusBarsPadding().navigationBarsPadding()
                .sheetImePadding().tapAwayHidesKeyboard()
                .edgeSwipeBack { newGroupPageBack(draft, onBack, onCreated, confirmClose) }
        )

    Column(modifier = frameMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Крестик закрытия — только в окне на широком экране и пока группа не создаётся
        // и фото не готовится.
        val close: (() -> Unit)? = if (wide && !draft.busy && !draft.photoPreparing) ({ newGroupPageClose(draft, onCreated, onBack, confirmClose) }) else null
        // Editor and members are read into locals so the when branches can smart-cast them to
        // non-null; the draft's properties are mutable and reassigned, so Kotlin would not
        // smart-cast them in place.
        val editor = draft.editor
        val members = draft.members
        // weight(1f) lets the box take all height left in the column, keeping the steps row pinned
        // below it on a wide screen.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The editor is checked first, so an open profile editor covers the name page even
            // when members are set; clearing it via onChooseOther falls back to the name page or
            // the picker.
            when {
            // Этап профиля команды: профиль своего ассистента с уже выбранными участниками.
            editor != null -> {
                val own = editor.own
                // Peer ids narrow any saved profile to the currently chosen friends; with no saved
                // profile for this session id, initial stays null.
                val peers = editor.peers.map { it.id }.toSet()
                TeamProfileEditor(
                    client, own.assistant, null, "в новой группе",
                    TeamJoin(editor.peers, editor.willWait) { profile -> newGroupPageProfilePicked(draft, own, profile) },
                    onChooseOther = { draft.editor = null },
                    initial = draft.profiles[own.assistant.session.id]?.let { forChosenFriends(it, peers) },
                    page = draft.b3Page,
                ) { ready, submit ->
                    NewGroupEditorFooter(own, draft, onCreated, onBack, close, confirmClose, ready, submit)
                }
            }
            // Этап названия группы: по подтверждению группа создаётся.
            members != null -> GroupNamePage(
                client, draft, members, heading, friends, wide,
                { newGroupPageBack(draft, onBack, onCreated, confirmClose) },
                close,
                { newGroupPageCreate(members, draft, scope, client, onCreated, assistantsOnly) },
                onCreated,
            )
            // Этап выбора участников.
            else -> MembersPickerPage(
                client, heading, friends, emptySet(),
                { newGroupPageBack(draft, onBack, onCreated, confirmClose) },
                false,
                failed = friends.failed,
                onNext = { selected, invites, removed, profiles, comments ->
                    newGroupPagePicked(draft, selected, invites, removed, profiles, comments)
                },
                assistantsOnly = assistantsOnly,
                selection = draft,
                onClose = close,
            )
            }
        }
        // The step keys on members alone: 0 while none are picked, 1 once they are, whichever
        // stage is showing.
        if (wide) GroupCreationSteps(step = if (draft.members == null) 0 else 1)
    }
}
