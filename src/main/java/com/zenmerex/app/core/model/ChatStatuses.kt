package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssistantSleep
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.AssistantLinks
import kotlinx.serialization.json.JsonObject

/**
 * Derives the chats-list status light from on-hand data.
 *
 * Open permission requests and undecided peer holds are evaluated first. Without
 * them the order is: Asleep, Working, Failed, Paused, Background, Ready, Offline,
 * and otherwise the idle base view.
 */
object ChatStatuses {

  /**
   * An assistant's assignment as the list reads it: WHICH assistant is answering for
   * the chat, and whether it answers for the owner.
   */
  data class Assignment(val assistantId: String, val answersForOwner: Boolean)

  fun of(
      s: SessionInfo,
      machine: MachineInfo?,
      assignment: Assignment?,
      now: Long,
  ): StatusView {
    val base = StatusView(
        status = ChatStatus.Idle,
        assignedBy = assignment?.assistantId,
        queued = s.pendingCount.coerceAtLeast(0),
    )
    val pending = s.permissionRequests
    /**
     * Holds that already carry a decision do not block.
     */
    val blocked = PeerHolds.pending(s.agentState).any { it.decision == null }
    if (pending.isEmpty() && !blocked) {
      val asleep = AssistantSleep.of(s, now)
      if (asleep != null) {
        return base.copy(status = ChatStatus.Asleep, wakeAt = asleep.wakeAt)
      }
      if (s.isWorking()) {
        return base.copy(status = ChatStatus.Working)
      }
      // An assigned session that is untracked counts as unseen too.
      val seen = s.unread || assignment != null && s.untracked
      val usage = s.usageLimitIssue
      // A usage-limit issue outranks a runtime failure, so a paused chat never shows as Failed.
      if (usage == null && (s.currentRuntimeIssue != null || s.latestTurnStatus == "failed")) {
        return base.copy(status = ChatStatus.Failed, lit = seen)
      }
      if (usage != null) {
        return base.copy(
            status = ChatStatus.Paused,
            pausedUntil = usage["usageLimit"]["resetAtMs"].long,
        )
      }
      val background = s.backgroundTasks.takeIf { it > 0 }
      if (background != null) {
        // An assigned chat keeps its unseen light off while background tasks run.
        return base.copy(
            status = ChatStatus.Background,
            lit = seen && assignment == null,
            background = background,
        )
      }
      if (seen) {
        return base.copy(status = ChatStatus.Ready, lit = assignment == null)
      }
      if (machine != null && (machine.revoked || MachineLink.offlineSince(machine, now) != null)) {
        return base.copy(status = ChatStatus.Offline)
      }
      return base
    }
    // An assistant answering for the owner keeps fresh requests to itself; anything
    // older than the grace period (or without a creation time) goes to the person.
    val forPerson = if (assignment != null && !blocked && assignment.answersForOwner) {
      // Example: a request created 60_000 ms ago stays with the assistant, but one from 120_000 ms
      // ago, or with createdAt 0, goes to the person.
      pending.any { request ->
        !(request.createdAt > 0L && now - request.createdAt < ASSISTANT_GRACE_MS)
      }
    } else {
      // An undecided peer hold, or no assistant answering for the owner, always hands the requests
      // to the person.
      true
    }
    return if (forPerson) {
      base.copy(
          status = ChatStatus.NeedsYou,
          lit = true,
          asksPermission = pending.any { !it.isQuestion },
      )
    } else {
      base.copy(status = ChatStatus.Working, waitsForAssistant = true)
    }
  }

  /** How long a fresh request stays with an assistant that answers for the owner. */
  val ASSISTANT_GRACE_MS: Long = 90_000L

  /**
   * The assignment of [s]: the parent from its link row, or else from its metadata,
   * and whether that parent's assistant answers for the owner per [settings].
   */
  fun assignmentOf(
      s: SessionInfo,
      links: Map<String, AssistantLinks.Link>,
      sessions: Map<String, SessionInfo>,
      settings: JsonObject?,
  ): Assignment? {
    // Assistant sessions are never assigned to another assistant.
    if (Assistants.isAssistant(s)) return null
    val parent = links[s.id]?.parentId
        ?: AssistantLinks.assignedBy(s.metadata)
        ?: return null
    // A parent session not in [sessions] gives no key, so answersForOwner is false.
    val key = sessions[parent]?.let(Assistants::avatarKey)
    return Assignment(
        parent,
        answersForOwner = key != null && Assistants.answersForOwner(settings, key),
    )
  }

  /**
   * Strongest status in a group, first match on the priority order:
   * a folder or workspace names its most urgent child and nothing else.
   */
  fun strongest(views: Collection<StatusView>): StatusView? {
    // Asleep, Paused, Offline, Idle and unlit Ready never win, so a group made only of those
    // yields null.
    return views.firstOrNull { it.status == ChatStatus.NeedsYou }
        ?: views.firstOrNull { it.status == ChatStatus.Failed }
        ?: views.firstOrNull { it.status == ChatStatus.Working }
        ?: views.firstOrNull { it.status == ChatStatus.Background }
        ?: views.firstOrNull { it.status == ChatStatus.Ready && it.lit }
  }
}
