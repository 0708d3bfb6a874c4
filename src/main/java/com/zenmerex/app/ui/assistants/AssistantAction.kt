package com.zenmerex.app.ui.assistants

/** Destination chosen from the ⋮ overflow menu. */
enum class AssistantAction {
    Profile, Rename, Avatar, Memory, Settings, Assignments, Pin, Group, Context, Team, MemoryOverview,
}
