/*
 * A plain enum of twenty-three owner values with no fields or behaviour; reordering them changes
 * their ordinal values.
 */
package com.zenmerex.app.core.contracts

enum class ActionOwner {
    Content,
    Media,
    Files,
    Links,
    Reply,
    Selection,
    Copy,
    Forward,
    Composer,
    Import,
    Dictation,
    VoiceMessage,
    Speech,
    Delivery,
    MessageChanges,
    ChatList,
    Navigation,
    Workspace,
    State,
    Read,
    Notifications,
    Recipients,
    Share
}
