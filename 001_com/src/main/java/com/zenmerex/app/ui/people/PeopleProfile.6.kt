package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button of the link dialog: closes the dialog and starts linking.
 */
@Composable
private fun PersonProfilePageLambda40(
    scope: CoroutineScope,
    client: HappierClient,
    personId: String,
    claim: MutableState<String>,
    confirmLink: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    // The callback is rebuilt only when scope, client, personId or claim changes; confirmLink,
    // busy and error stay as they were when it was last built.
    val lambdaResult = remember(scope, client, personId, claim) {
        {
            // The dialog is hidden before linking starts, so it closes whatever the linking
            // outcome.
            PersonProfilePageLambda25(confirmLink, false)
            PersonProfilePageLink(scope, busy, error, client, personId, claim)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda200149560ZenmeRex_shared(),
    )
}

/**
 * Dismiss button of the link dialog.
 */
@Composable
private fun PersonProfilePageLambda41(confirmLink: MutableState<Boolean>) {
    // Built once and never rebuilt, so this keeps the confirmLink state passed on first
    // composition.
    val lambdaResult = remember {
        {
            PersonProfilePageLambda25(confirmLink, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda748689782ZenmeRex_shared(),
    )
}

/**
 * Title of the link dialog.
 */
@Composable
private fun PersonProfilePageLambda42(name: String) {
    AppText(
        text = (name + " — ваш ассистент?"),
    )
}

// Closes the delete dialog and removes the chat session.
private fun confirmDeleteChat(
    confirmDelete: MutableState<Boolean>,
    client: HappierClient,
    sessionId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onGone: () -> Unit
) {
    // The dialog is hidden before the work is started, so it closes whether or not the call
    // succeeds.
    PersonProfilePageLambda14(confirmDelete, false)
    // The block is built at click time from the current client and sessionId, then handed to
    // PersonProfilePageRun with busy, error and onGone.
    PersonProfilePageRun(scope, busy, error, onGone, personProfilePageBlock13(client, sessionId))
}

/**
 * Confirm button of the delete dialog.
 */
@Composable
private fun PersonProfilePageLambda44(
    scope: CoroutineScope,
    onGone: () -> Unit,
    client: HappierClient,
    sessionId: String,
    confirmDelete: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Keyed on every value the delete reads except the three states, which stay as last captured.
    val lambdaResult = remember(scope, onGone, client, sessionId) {
        {
            confirmDeleteChat(confirmDelete, client, sessionId, scope, busy, error, onGone)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda2015637049ZenmeRex_shared(),
    )
}

/**
 * Dismiss button of the delete dialog.
 */
@Composable
private fun PersonProfilePageLambda45(confirmDelete: MutableState<Boolean>) {
    val lambdaResult = remember {
        {
            PersonProfilePageLambda14(confirmDelete, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda_1730790025ZenmeRex_shared(),
    )
}

/**
 * Text of the delete dialog.
 */
@Composable
private fun PersonProfilePageLambda46(name: String) {
    AppText(
        text = ("Чат уберётся только у вас, у " + name + " он останется. Новое сообщение вернёт его."),
    )
}

// Closes the block dialog and blocks the person.
private fun confirmBlockPerson(
    confirmBlock: MutableState<Boolean>,
    client: HappierClient,
    personId: String,
    name: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onGone: () -> Unit
) {
    PersonProfilePageLambda11(confirmBlock, false)
    PersonProfilePageRun(scope, busy, error, onGone, personProfilePageBlock17(client, personId, name))
}

/**
 * Confirm button of the block dialog.
 */
@Composable
private fun PersonProfilePageLambda48(
    scope: CoroutineScope,
    onGone: () -> Unit,
    client: HappierClient,
    personId: String,
    name: String,
    confirmBlock: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    // name is a key because it is passed into the block call, so a renamed person gets a fresh
    // callback.
    val lambdaResult = remember(scope, onGone, client, personId, name) {
        {
            confirmBlockPerson(confirmBlock, client, personId, name, scope, busy, error, onGone)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda_463842758ZenmeRex_shared(),
    )
}

/**
 * Dismiss button of the block dialog.
 */
@Composable
private fun PersonProfilePageLambda49(confirmBlock: MutableState<Boolean>) {
    val lambdaResult = remember {
        {
            PersonProfilePageLambda11(confirmBlock, false)
        }
    }
    TextButton(
        onClick = lambdaResult,
        content = lambda84697464ZenmeRex_shared(),
    )
}

/**
 * Title of the block dialog.
 */
@Composable
private fun PersonProfilePageLambda50(name: String) {
    AppText(
        text = ("Заблокировать " + name + "?"),
    )
}
