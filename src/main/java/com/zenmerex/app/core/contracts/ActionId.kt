/*
 * Enumerates the app's named actions, each tagged with the ActionOwner passed to its constructor,
 * so finding an action's owner is one field read. The divider comments group constants by area,
 * but the owner field, not the grouping, decides routing, and a few constants sit under a heading
 * whose owner they do not use. Several actions share one owner, while Content, Links, Reply,
 * Selection, Forward, Dictation, VoiceMessage, Speech, State, Recipients and Share each own a
 * single action. Inserting a constant shifts the ordinal of every later one.
 */
package com.zenmerex.app.core.contracts

enum class ActionId(val owner: ActionOwner) {
    // ── Content ──────────────────────────────────────────────────────
    ResolveContent(ActionOwner.Content),
    // ── Media bytes ──────────────────────────────────────────────────
    MaterializeAttachment(ActionOwner.Media),
    /**
     * Shares the Media owner with MaterializeAttachment.
     */
    Thumbnail(ActionOwner.Media),
    // ── Files ────────────────────────────────────────────────────────
    OpenAttachment(ActionOwner.Files),
    /**
     * Save, save-as, reveal, copy and share all resolve to Files, like OpenAttachment.
     */
    SaveAttachment(ActionOwner.Files),
    SaveAttachmentAs(ActionOwner.Files),
    RevealAttachment(ActionOwner.Files),
    CopyAttachment(ActionOwner.Files),
    ShareAttachment(ActionOwner.Files),
    // ── Links ────────────────────────────────────────────────────────
    OpenLink(ActionOwner.Links),
    // ── Reply ────────────────────────────────────────────────────────
    Reply(ActionOwner.Reply),
    // ── Selection ────────────────────────────────────────────────────
    SelectMessages(ActionOwner.Selection),
    // ── Copy ─────────────────────────────────────────────────────────
    CopyReadable(ActionOwner.Copy),
    /**
     * Both copy formats go to the Copy owner.
     */
    CopyMarkdown(ActionOwner.Copy),
    // ── Forward ──────────────────────────────────────────────────────
    ForwardMessages(ActionOwner.Forward),
    // ── Composer ─────────────────────────────────────────────────────
    EditDraft(ActionOwner.Composer),
    RemoveDraftAttachment(ActionOwner.Composer),
    // ── Import ───────────────────────────────────────────────────────
    PickPhoto(ActionOwner.Import),
    /**
     * Each way of bringing an attachment in, by picker, camera, paste or drop, routes to Import.
     */
    PickFile(ActionOwner.Import),
    TakePhoto(ActionOwner.Import),
    PasteAttachments(ActionOwner.Import),
    DropAttachments(ActionOwner.Import),
    // ── Dictation ────────────────────────────────────────────────────
    Dictate(ActionOwner.Dictation),
    // ── Voice Message ────────────────────────────────────────────────
    RecordVoiceMessage(ActionOwner.VoiceMessage),
    // ── Speech ───────────────────────────────────────────────────────
    Speak(ActionOwner.Speech),
    // ── Delivery ─────────────────────────────────────────────────────
    Send(ActionOwner.Delivery),
    /**
     * Retry, cancel and schedule share the Delivery owner with Send.
     */
    RetrySend(ActionOwner.Delivery),
    CancelSend(ActionOwner.Delivery),
    ScheduleSend(ActionOwner.Delivery),
    /**
     * Reacting is owned by Delivery rather than MessageChanges.
     */
    React(ActionOwner.Delivery),
    // ── Message Changes ──────────────────────────────────────────────
    EditMessage(ActionOwner.MessageChanges),
    /**
     * Both delete variants go to MessageChanges, alongside EditMessage.
     */
    DeleteForMe(ActionOwner.MessageChanges),
    DeleteForEveryone(ActionOwner.MessageChanges),
    // ── ChatList ─────────────────────────────────────────────────────
    PinChat(ActionOwner.ChatList),
    MuteChat(ActionOwner.ChatList),
    ArchiveChat(ActionOwner.ChatList),
    RenameChat(ActionOwner.ChatList),
    OrganizeChats(ActionOwner.ChatList),
    /**
     * Listed with chat-list actions, but owned by Read, the same owner as MarkRead.
     */
    MarkUnread(ActionOwner.Read),
    DeleteChat(ActionOwner.ChatList),
    /**
     * Blocking a person is owned by ChatList.
     */
    BlockPerson(ActionOwner.ChatList),
    // ── Navigation ───────────────────────────────────────────────────
    OpenChat(ActionOwner.Navigation),
    OpenSource(ActionOwner.Navigation),
    OpenProfile(ActionOwner.Navigation),
    OpenSettings(ActionOwner.Navigation),
    OpenSearch(ActionOwner.Navigation),
    OpenFolder(ActionOwner.Navigation),
    /**
     * Opening the terminal is treated as navigation.
     */
    OpenTerminal(ActionOwner.Navigation),
    /**
     * Back and forward history moves are both Navigation actions.
     */
    GoBack(ActionOwner.Navigation),
    GoForward(ActionOwner.Navigation),
    // ── Workspace ────────────────────────────────────────────────────
    OpenPane(ActionOwner.Workspace),
    OpenTab(ActionOwner.Workspace),
    OpenWindow(ActionOwner.Workspace),
    MovePane(ActionOwner.Workspace),
    MoveTab(ActionOwner.Workspace),
    ClosePane(ActionOwner.Workspace),
    /**
     * Sits with the workspace actions but is the only action owned by State.
     */
    RestoreChatState(ActionOwner.State),
    // ── Read ─────────────────────────────────────────────────────────
    MarkRead(ActionOwner.Read),
    // ── Notifications ────────────────────────────────────────────────
    ShowNotification(ActionOwner.Notifications),
    /**
     * Shares the Notifications owner with ShowNotification.
     */
    DismissNotification(ActionOwner.Notifications),
    // ── Recipients ───────────────────────────────────────────────────
    PickRecipient(ActionOwner.Recipients),
    // ── Share ────────────────────────────────────────────────────────
    ReceiveShare(ActionOwner.Share)
}
