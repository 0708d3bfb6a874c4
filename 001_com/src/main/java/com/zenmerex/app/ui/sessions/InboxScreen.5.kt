package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.ui.chat.runtimeIssueTitle
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.StatusMark
import com.zenmerex.app.ui.TextButton
import kotlinx.serialization.json.JsonObject

// The workspace's Inbox and section. Needs your reply: the session is asking for input,
// and replying resolves it. Replies come up inline so work that's waiting never sits hidden
// under a filter; clearing the last one carries you straight to the next.
@Composable
private fun InboxNeedsYouSection(
    sessions: List<SessionInfo>,
    openPendingInboundCards: List<ChatCard>,
    preferredPermissionReplyMode: PermissionReplyMode,
    onOpenSession: (String) -> Unit,
    onReplyPermissionCard: (ChatFloatingCard, ChatCardAction) -> Unit
) {
    // The section disappears only when there are no sessions and no pending replies; either one
    // alone keeps it on screen.
    val hasReplies = openPendingInboundCards.isNotEmpty()
    if (sessions.isEmpty() && !hasReplies) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ZenmeRexTheme.colors.surface),
        contentAlignment = Alignment.Center
    ) {
        // The column fills the width up to PageWidth; on wider screens the surrounding Box centres
        // it, while the background still spans the full width.
        Column(
            modifier = Modifier
                .widthIn(max = PageWidth)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The badge counts sessions and reply cards together, so 2 sessions and 1 card show 3.
            SectionHeader(
                title = "NEEDS YOU",
                count = sessions.size + openPendingInboundCards.size,
                color = ZenmeRexTheme.colors.warning
            )
            for (session in sessions) {
                SessionPreviewRow(
                    session = session,
                    onClick = { onOpenSession(session.id) }
                )
            }
            // Each reply row hands back its own card along with the chosen action, so the caller
            // knows which card is being resolved.
            for (card in openPendingInboundCards) {
                PendingInboundCardRow(card) { action ->
                    onReplyPermissionCard(card, action)
                }
            }
        }
    }
}

// A long-running action's plan, for review. The agent will edit and run commands once
// you approve; NewSessionSheet has the full version of why plans shape how much
// checking it'll want.
@Composable
private fun ApprovePlanBanner(toolName: String?, onApprove: () -> Unit, onCancel: () -> Unit) {
    // Horizontal safe-drawing insets are applied before the inner padding, so the text and buttons
    // stay clear of cutouts while the tinted background reaches both edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ZenmeRexTheme.colors.accent.copy(alpha = 0.14f))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank toolName gives "Plan ready."; "shell" gives "Plan ready (shell).". The
        // weight gives the text whatever width the two buttons leave.
        Text(
            text = "Plan ready" + if (toolName.isNullOrBlank()) "." else " ($toolName).",
            modifier = Modifier.weight(1f),
            style = MonoStyle(weight = FontWeight.SemiBold),
            color = ZenmeRexTheme.colors.text
        )
        TextButton(onClick = onCancel, textColor = ZenmeRexTheme.colors.textDim) { Text("Cancel") }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onApprove,
            shape = RoundedCornerShape(12.dp),
            minHeight = 44.dp,
            containerColor = ZenmeRexTheme.colors.accent.copy(alpha = 0.25f),
            contentColor = ZenmeRexTheme.colors.accent
        ) { Text("Approve & Run", fontWeight = FontWeight.SemiBold) }
    }
}

// A failed session: its runtime issue as the subtitle, a failed status mark, and hide/open actions.
@Composable
private fun FailureRow(
    session: SessionInfo,
    settings: JsonObject,
    onOpen: () -> Unit,
    onHide: () -> Unit
) {
    val issue = session.currentRuntimeIssue
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight holds the failed status mark at the end of the row, whatever the
            // subtitle's length.
            Box(Modifier.weight(1f)) {
                SessionLine(session, issue.runtimeIssueTitle(), settings)
            }
            StatusMark(StatusView(ChatStatus.Failed))
        }
        // The actions sit at the end of the row, with Investigate as the filled primary button.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onHide) { Text("Hide") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onOpen) { Text("Investigate") }
        }
    }
}
